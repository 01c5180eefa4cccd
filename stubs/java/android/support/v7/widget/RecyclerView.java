// Stand-in for the support library's RecyclerView: a platform ListView that shows its adapter's
// rows, creating a holder once per row view and binding it again whenever the view is recycled.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {
    public static final int NO_POSITION = -1;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The flag is ignored here; the library uses it to skip relayout on adapter changes.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layout.recyclerView = this;
    }

    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    public ViewHolder getChildViewHolder(View child) {
        return (ViewHolder) child.getTag();
    }

    public int getChildLayoutPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder != null ? holder.position : NO_POSITION;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public AbsListView.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height);
    }

    public static class LayoutParams extends AbsListView.LayoutParams {
        /**
         * The ListView never reads these margins, unlike the library, whose layout params honor
         * them.
         */
        public int leftMargin;
        public int topMargin;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    public static class State {
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    /**
     * This view never calls these hooks, so decorations neither offset nor draw anything, unlike
     * the library.
     */
    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public final int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            VH holder = convertView != null ? (VH) convertView.getTag() : null;
            if (holder == null) {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                holder.itemView.setTag(holder);
            }
            holder.position = position;
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
