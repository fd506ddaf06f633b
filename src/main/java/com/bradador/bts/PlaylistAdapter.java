package com.bradador.bts;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, in playlist order: a row's position is the track's index. A row
 * shows the title (the uri when there is none) and the description, and the current track's row
 * is activated and shows the player's state. The screen gives the row layout; it has the views
 * R.id.row_title, row_description and row_state, any of which may be left out.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface ItemClickListener {
		/** A row was tapped; position may be RecyclerView.NO_POSITION. */
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		/** A row was long-pressed: fill its context menu. position may be RecyclerView.NO_POSITION. */
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title, description, state;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (TextView) row.findViewById(R.id.row_state);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, @LayoutRes int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		if (holder.title != null) {
			holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
		}
		if (holder.description != null) {
			holder.description.setText(item.description);
			holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		}
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		if (holder.state != null) {
			int state = current && playlist.playerState != null ? stateText(playlist.playerState) : 0;
			holder.state.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
			if (state != 0) {
				holder.state.setText(state);
			}
		}
	}

	/** The words for a player state, 0 for none. */
	private static int stateText(AudioService.PlayerState state) {
		switch (state) {
			case Preparing:
				return R.string.audio_row_preparing;
			case Playing:
				return R.string.audio_row_playing;
			case Paused:
				return R.string.audio_row_paused;
			default:
				return 0;
		}
	}
}
