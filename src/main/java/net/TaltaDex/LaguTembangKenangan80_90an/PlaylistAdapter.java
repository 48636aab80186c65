/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from the caller's layout id, and its
 * android.R.id.text1 and text2 views get the track's title and description. The adapter keeps no
 * copy of the tracks and reads the playlist on every bind, so after the playlist changes the owner
 * must call setPlaylist or a notify method. Row taps and long presses are turned into adapter
 * positions and handed to the two listeners, either of which may be null.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per track, title and description, with the current track activated. A tap goes
 * to the ItemClickListener; a long press opens the context menu that the ItemMenuListener builds.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemMenuListener menuListener;
	private final int rowLayoutId;
	/**
	 * May be null: the adapter then shows no rows, and getItem answers null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener,
			Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is rebound, because no finer change is known here.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false: the RecyclerView adds the row itself, and the parent is passed
		// only so the row's layout params apply.
		return new TrackHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Rows are recycled, so every bind sets both the description's visibility (a null or empty
		// description hides it) and the activated state.
		holder.description.setVisibility(item.description != null && item.description.length() > 0
				? View.VISIBLE : View.GONE);
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class TrackHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(android.R.id.text1);
			description = (TextView) row.findViewById(android.R.id.text2);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			if (clickListener != null) {
				// getAdapterPosition gives NO_POSITION (-1) while the row is being removed or
				// rebound, and that value is passed on unchanged.
				clickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (menuListener != null) {
				menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
