package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's LinearLayoutManager (no registry here serves the support
 * library): the vertical list's position queries, answered by the RecyclerView it is set on.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}

	public int findFirstCompletelyVisibleItemPosition() {
		return recyclerView != null ? recyclerView.firstCompletelyVisibleRow() : RecyclerView.NO_POSITION;
	}

	/**
	 * Always puts the row at the top; the library scrolls only as far as needed to show it.
	 */
	public void scrollToPosition(int position) {
		if (recyclerView != null) {
			recyclerView.scrollToRow(position);
		}
	}
}
