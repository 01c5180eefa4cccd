// Stand-in for the support library's ViewCompat: the nested scrolling axis constant.
package android.support.v4.view;

public class ViewCompat {
    public static final int SCROLL_AXIS_VERTICAL = android.view.View.SCROLL_AXIS_VERTICAL;
}
