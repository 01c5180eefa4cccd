/*
 * Drives the podcast preferences screen through a Robolectric ActivityController and checks that
 * the default play mode row shows the value stored under DEFAULT_PLAY_MODE. The helpers read row 0
 * of the fragment's ListView by building that row from the adapter, so its text is whatever the
 * adapter binds at the moment of the call. One test picks a mode through the list dialog. The
 * other writes the preference while the screen is paused and expects the row to change only on
 * resume.
 */
package com.mivorio.dev137436.app443479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class);

    private ListView list() {
        return (ListView) controller.get().getFragmentManager().findFragmentById(R.id.podcast_pref_content).getView();
    }

    private String row(int id) {
        // Passing a null convertView to getView builds a fresh row on every call.
        return ((TextView) list().getAdapter().getView(0, null, list()).findViewById(id)).getText().toString();
    }

    @Test
    public void choosingAPlayModeSavesItAndShowsIt() {
        PodcastPreferences screen = controller.setup().get();

        assertEquals("Preferences", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Default play mode", row(android.R.id.text1));
        assertEquals("Stream", row(android.R.id.text2));

        list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
        // Dialog item 1 is Download, which is stored as "DOWNLOAD". Idling the main looper lets
        // the choice be handled before the checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();

        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(screen).getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Download", row(android.R.id.text2));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

        // Pressing home must finish the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aModeSavedWhileAwayShowsOnResumeAndNothingSavedIsStream() {
        PodcastPreferences screen = controller.setup().get();
        // With nothing stored, the default play mode is STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        controller.pause();
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // While the screen is paused the row still reads Stream, which shows the summary is read
        // again only on resume.
        assertEquals("Stream", row(android.R.id.text2));
        controller.resume();
        assertEquals("Download", row(android.R.id.text2));
    }
}
