// Stand-in for the support library's LinearLayoutManager over the RecyclerView stand-in's list.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                // Checks only vertical bounds without padding, where the library follows
                // orientation and padding.
                if (child.getTop() >= 0 && child.getBottom() <= recyclerView.getHeight()) {
                    return recyclerView.getFirstVisiblePosition() + i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
