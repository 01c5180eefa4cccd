// Stand-in for the support library's AppCompatActivity: the platform Activity with the support
// names the app calls, handing each on to the platform's own action bar, fragments and loaders.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    private LoaderManager loaderManager;

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar != null ? new ActionBar(bar) : null;
    }

    public LoaderManager getSupportLoaderManager() {
        if (loaderManager == null) {
            loaderManager = new LoaderManager();
        }
        return loaderManager;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
