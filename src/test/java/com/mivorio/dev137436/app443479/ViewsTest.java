/*
 * Checks the app's custom views and Glide setup under Robolectric's native graphics, so drawing
 * into a Bitmap gives real pixels to compare. It covers tinting from attributes and state, scrim
 * painting over the inset bands, and how a web view hands its drags to a parent through nested
 * scrolling. It also checks where the divider decoration places its offsets and lines, and that
 * the Glide module asks for full colour. Views are built straight from an attribute set or laid
 * out by hand with measure and layout, with no layout file.
 */
package com.mivorio.dev137436.app443479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.databinding.ObservableInt;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * A plain activity gives the views a context and theme.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Assumes the view's filter is a PorterDuffColorFilter; any other filter makes the cast throw.
     */
    private static int tint(TintableImageView view) {
        return ((PorterDuffColorFilter) view.getColorFilter()).getColor();
    }

    @Test
    public void aTintableImageViewTintsFromItsAttributeAndFollowsItsState() {
        // The attribute names a colour state list, so the tint depends on whether the view is
        // enabled.
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_light").build());
        int enabled = tint(view);
        view.setEnabled(false);
        assertTrue("a stateful tint changes with the state", tint(view) != enabled);

        // Binding a plain int replaces the state list with one fixed colour.
        TintableImageView.bindTint(view, new ObservableInt(Color.RED));
        assertEquals(Color.RED, tint(view));
    }

    @Test
    public void theScrimPaintsTheInsetBands() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff0000ff").build());
        // Insets of 10 at the top and 20 at the bottom give bands over y 0–10 and 80–100 of the
        // 100-high layout, so y 5 and y 90 fall inside them and y 50 does not.
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        assertEquals(Color.BLUE, bitmap.getPixel(50, 5));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
        assertEquals(Color.BLUE, bitmap.getPixel(50, 90));
    }

    /** A parent that takes vertical nested scrolls and consumes half of each pre-scroll. */
    private static final class ScrollingParent extends FrameLayout {
        final List<String> calls = new ArrayList<>();

        ScrollingParent(Activity activity) {
            super(activity);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            calls.add("start " + axes);
            return true;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            calls.add("pre " + dy);
            // Integer division rounds toward zero, so a pre-scroll of -40 consumes -20.
            consumed[1] = dy / 2;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            calls.add("scroll " + dyConsumed + " " + dyUnconsumed);
        }

        @Override
        public void onStopNestedScroll(View target) {
            calls.add("stop");
        }
    }

    @Test
    public void aWebViewOffersItsDragsToTheParent() {
        ScrollingParent parent = new ScrollingParent(activity);
        NestedScrollWebView web = new NestedScrollWebView(activity, null);
        parent.addView(web);

        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 140, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 140, 0));

        assertEquals(List.of("start " + View.SCROLL_AXIS_VERTICAL, "pre -40", "scroll 0 -20", "stop"), parent.calls);
    }

    /**
     * Every row asks for a divider, so the decoration's own rules alone decide where gaps and
     * lines go.
     */
    private static final class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
        Row(View view) {
            super(view);
        }

        @Override
        public boolean shouldShowDivider() {
            return true;
        }
    }

    /** A list of three rows 50 high that each ask for a divider. */
    private RecyclerView dividedList() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            @Override
            public int getItemCount() {
                return 3;
            }

            @Override
            public Row onCreateViewHolder(ViewGroup parent, int viewType) {
                // Rows are blank views; their minimum height of 50 sets their size, so binding has
                // nothing to do.
                View view = new View(parent.getContext());
                view.setMinimumHeight(50);
                return new Row(view);
            }

            @Override
            public void onBindViewHolder(Row holder, int position) {
            }
        });
        return list;
    }

    /**
     * Draws a new decoration on its own into a 200 by 300 bitmap, without the rows, so any
     * non-transparent pixel comes from a divider.
     */
    private Bitmap drawn(int orientation, RecyclerView list) {
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        new SelectiveDividerItemDecoration(activity, null, orientation).onDraw(new Canvas(bitmap), list, new RecyclerView.State());
        return bitmap;
    }

    @Test
    public void theDividerDecorationSpacesTheEndsAndTheDividedRows() {
        RecyclerView list = dividedList();
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        int spacing = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int divider = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight();
        Rect[] offsets = new Rect[3];

        for (int i = 0; i < 3; i++) {
            offsets[i] = new Rect();
            // Offsets are taken before any layout, from the rows' positions alone.
            decoration.getItemOffsets(offsets[i], list.getAdapter().getView(i, null, list), list, new RecyclerView.State());
        }

        // The first row gets nothing. The middle row gets a spacing on each side of its divider,
        // and the last row gets one spacing above its divider plus one below itself to end the
        // list.
        assertEquals(new Rect(0, 0, 0, 0), offsets[0]);
        assertEquals(new Rect(0, 2 * spacing + divider, 0, 0), offsets[1]);
        assertEquals(new Rect(0, spacing + divider, 0, spacing), offsets[2]);
    }

    @Test
    public void theDividerIsDrawnInTheGapBeforeItsRow() {
        RecyclerView list = dividedList();
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 300);
        // Laid out vertically, the second row starts at top; its divider must end at top - 1 and
        // leave top itself undrawn.
        int top = list.getChildAt(1).getTop();
        Bitmap vertical = drawn(LinearLayoutManager.VERTICAL, list);
        assertTrue(Color.alpha(vertical.getPixel(100, top - 1)) > 0);
        assertEquals(Color.TRANSPARENT, vertical.getPixel(100, top));

        // Side by side: each row 30 wide after a gap of 10.
        for (int i = 0; i < 3; i++) {
            // The rows cover x 10–40, 50–80 and 90–120, so the second row's divider must end at x
            // 49, just before it starts at 50.
            list.getChildAt(i).layout(10 + 40 * i, 0, 40 + 40 * i, 50);
        }
        Bitmap horizontal = drawn(LinearLayoutManager.HORIZONTAL, list);
        assertTrue(Color.alpha(horizontal.getPixel(49, 25)) > 0);
        assertEquals(Color.TRANSPARENT, horizontal.getPixel(50, 25));
    }

    @Test
    public void theGlideModuleAsksForFullColour() {
        final List<DecodeFormat> asked = new ArrayList<>();
        // The override records each format asked for and still passes it on, so the builder keeps
        // working.
        GlideBuilder builder = new GlideBuilder(activity) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                asked.add(format);
                return super.setDecodeFormat(format);
            }
        };
        new GlideConfiguration().applyOptions(activity, builder);

        // Exactly one call is expected, asking for ARGB_8888.
        assertEquals(List.of(DecodeFormat.PREFER_ARGB_8888), asked);
    }
}
