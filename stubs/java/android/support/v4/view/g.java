// Stand-in for the support library's MenuItemCompat (shrunk name g): b starts an indeterminate
// spinner in place of a menu item's icon, a stops it.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    public static void b(MenuItem item) {
        ProgressBar spinner = new ProgressBar(ActivityThread.currentApplication());
        spinner.setIndeterminate(true);
        item.setActionView(spinner);
    }
}
