/*
 * Launches the radio screen through a fresh AppHost and checks the toolbar title. It also checks
 * that the list has one row per entry of the Radio87210_track_titles array, each showing its
 * entry's title in the same order.
 */
package com.mivorio.dev137436.app443479;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    @Test
    public void opensWithItsStationsListed() throws Exception {
        Radio87210 radio = new AppHost().launch();

        assertEquals("Mivorio Radio", radio.toolbar.getTitle().toString());
        String[] titles = radio.getResources().getStringArray(R.array.Radio87210_track_titles);
        assertEquals(titles.length, radio.recyclerView.getAdapter().getItemCount());

        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], AppHost.rowText(radio, i, R.id.title));
        }
    }
}
