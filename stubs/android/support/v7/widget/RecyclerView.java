package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's RecyclerView (no registry here serves the support library):
 * a vertical list that holds one row view per adapter item as its children, in item order, lays
 * them out top to bottom and scrolls them by dragging. Rows are not recycled.
 */
public class RecyclerView extends ViewGroup {
	public static final int NO_POSITION = -1;

	private Adapter adapter;
	private LayoutManager layoutManager;
	private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
	private int contentHeight;
	private int pendingScrollPosition = NO_POSITION;
	private final int touchSlop;
	private float lastY;
	private boolean dragging;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.recyclerView = null;
		}
		for (ViewHolder holder : holders) {
			holder.position = NO_POSITION;
		}
		holders.clear();
		removeAllViews();
		this.adapter = adapter;
		if (adapter != null) {
			adapter.recyclerView = this;
		}
		bindRows();
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		// A null manager throws here; the library accepts null.
		layoutManager.recyclerView = this;
		requestLayout();
	}

	/** Every row is measured anyway, so the hint changes nothing here. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	/** Makes one row per item (adding or dropping rows as the count changed) and binds them all. */
	@SuppressWarnings("unchecked")
	void bindRows() {
		int count = adapter != null ? adapter.getItemCount() : 0;
		while (holders.size() > count) {
			ViewHolder holder = holders.remove(holders.size() - 1);
			holder.position = NO_POSITION;
			removeView(holder.itemView);
		}
		while (holders.size() < count) {
			// View type is always 0, since this stub has no getItemViewType, unlike the library.
			ViewHolder holder = adapter.onCreateViewHolder(this, 0);
			holders.add(holder);
			addView(holder.itemView);
		}
		for (int i = 0; i < count; i++) {
			ViewHolder holder = holders.get(i);
			holder.position = i;
			adapter.onBindViewHolder(holder, i);
		}
		requestLayout();
		invalidate();
	}

	/** Scrolls the row at the position to the top, now or after the next layout. */
	void scrollToRow(int position) {
		pendingScrollPosition = position;
		requestLayout();
	}

	/** The first row that is wholly inside the visible area, or NO_POSITION. */
	int firstCompletelyVisibleRow() {
		int top = getScrollY() + getPaddingTop();
		int bottom = getScrollY() + getHeight() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0) {
				return i;
			}
		}
		return NO_POSITION;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = getPaddingTop() + getPaddingBottom();
		int width = 0;
		int rowHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			measureChild(row, widthMeasureSpec, rowHeightSpec);
			height += row.getMeasuredHeight();
			width = Math.max(width, row.getMeasuredWidth());
		}
		width += getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			row.layout(getPaddingLeft(), y, getPaddingLeft() + row.getMeasuredWidth(),
					y + row.getMeasuredHeight());
			y += row.getMeasuredHeight();
		}
		contentHeight = y + getPaddingBottom();
		int scrollY = getScrollY();
		if (pendingScrollPosition != NO_POSITION && pendingScrollPosition < getChildCount()) {
			scrollY = getChildAt(pendingScrollPosition).getTop() - getPaddingTop();
		}
		pendingScrollPosition = NO_POSITION;
		scrollTo(0, clampScroll(scrollY));
	}

	private int clampScroll(int scrollY) {
		return Math.max(0, Math.min(scrollY, contentHeight - getHeight()));
	}

	/** Takes the gesture from the rows once it moves beyond the touch slop. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getY() - lastY) > touchSlop) {
				dragging = true;
				lastY = event.getY();
			}
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			float y = event.getY();
			if (!dragging && Math.abs(y - lastY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				scrollTo(0, clampScroll(getScrollY() + (int) (lastY - y)));
				lastY = y;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Makes and binds the row views of a list. */
	public abstract static class Adapter<VH extends ViewHolder> {
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		/** Re-binds every row of the list showing this adapter. */
		public final void notifyDataSetChanged() {
			if (recyclerView != null) {
				// Binds at once, where the library waits for its next layout pass.
				recyclerView.bindRows();
			}
		}
	}

	/** A row view and the item position it shows. */
	public abstract static class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		/** The position of the item this row shows, or NO_POSITION once it shows none. */
		public final int getAdapterPosition() {
			return position;
		}
	}

	/** Answers where the rows are and scrolls to them; the list lays its rows out itself. */
	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}
}
