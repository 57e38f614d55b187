/*
 * Turns a Playlist into RecyclerView rows. onCreateViewHolder inflates a row once and wires tap
 * and long-press handlers that look up the holder's position only when the event fires, so a
 * recycled holder reports the row it shows now. onBindViewHolder fills the two text views and
 * restyles the row from playlist.isCurrentIndex and playlist.playbackState. It resets every style
 * it sets, so no state leaks between recycled rows. A null playlist counts as empty, and
 * setPlaylist swaps the list and rebinds all rows.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: one row per track with its title and description. The current
 * track's row is highlighted and shows a play or pause mark while the list plays or is paused.
 * A tap calls the click listener with the row's position; a long press opens the context menu the
 * menu listener builds for that position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * Receives the holder's adapter position at tap time; RecyclerView reports NO_POSITION (-1)
	 * while a row's position is being updated or after the row was removed, and that value is
	 * passed on unchanged.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * The row layout must contain android.R.id.text1 and android.R.id.text2, because binding calls
	 * setText on both.
	 */
	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(android.R.id.text1);
			description = (TextView) row.findViewById(android.R.id.text2);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Resolved once, from the theme's colorControlHighlight; it is 0, fully transparent, when the
	 * theme has none.
	 */
	private final int currentRowColor;
	/**
	 * May be null; getItem and getItemCount then behave as for an empty list, so onBindViewHolder
	 * is not reached.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
		currentRowColor = ThemeUtils.getColorFromAttr(context, android.R.attr.colorControlHighlight);
	}

	/** The track at the position, or null. */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	/** Shows another list. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
		final RowHolder holder = new RowHolder(row);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read when the tap happens, not when the holder is made, because
				// one holder is reused for many positions.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : null);
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		holder.description.setVisibility(description != null && description.length() > 0
				? View.VISIBLE : View.GONE);

		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		// Non-current rows are set back to transparent and normal weight on every bind, because a
		// recycled holder may still carry the highlight of the row it showed before.
		holder.itemView.setBackgroundColor(current ? currentRowColor : Color.TRANSPARENT);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// 0 means no mark. The current row shows a mark only while Playing or Paused; any other
		// state leaves it bare.
		int mark = 0;
		if (current && playlist.playbackState == AudioService.PlaybackState.Playing) {
			mark = android.R.drawable.ic_media_play;
		} else if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
			mark = android.R.drawable.ic_media_pause;
		}
		Drawable markIcon = null;
		if (mark != 0) {
			// mutate gives this row its own drawable state, so the tint does not change other
			// users of the same system icon.
			markIcon = context.getDrawable(mark).mutate();
			// The tint is the title's text colour, so the mark matches the text beside it.
			markIcon.setTint(holder.title.getCurrentTextColor());
		}
		// A null start drawable clears any mark that a recycled holder still shows. Relative
		// bounds put the mark before the text, which is on the right in right-to-left layouts.
		holder.title.setCompoundDrawablesRelativeWithIntrinsicBounds(markIcon, null, null, null);
	}
}
