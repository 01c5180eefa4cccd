package com.mivorio.dev137436.app443479;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base screen: onCreate lets the subclass set its content, then makes the layout's toolbar the
 * action bar and hands the toolbar's colours to onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Answers whether a screen has a parent to go up to: one is listed in its parent class names.
     */
    public static class ParentHelper {
        public boolean isReachable(MivorioActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            return parents != null && parents.length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null) {
                    actionBar.show();
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Hands the toolbar's colours on once the subclass has built its views. A toolbar without a
     * plain colour background counts as white, which tells the subclass to keep its own colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int bodyColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.WHITE;
            onToolbarSwatchReady(bodyColor, Color.WHITE);
        }
    }

    protected final void setToolbarTitle(int titleResId) {
        setTitle(titleResId);

        if (toolbar != null) {
            toolbar.setTitle(titleResId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int bodyColor, int textColor);
}
