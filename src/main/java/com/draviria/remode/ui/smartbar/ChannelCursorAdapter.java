/*
 * Fills smart-bar channel rows from a channel cursor and sends a row's list number to the remote
 * controller when the row is tapped. newView keeps a ViewHolder in each row's tag. bindView shows
 * a cached logo, or shows the channel id as text while a LogoLoadTask decodes the logo blob in the
 * background and caches it. Each logo view's tag holds its pending task, so rebinding a recycled
 * row cancels the old task. Column indices are reread for each new cursor before rows bind to it.
 */
package com.draviria.remode.ui.smartbar;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.phone.R;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.util.BackgroundTask;
import com.draviria.remode.util.BitmapLruCache;

public class ChannelCursorAdapter extends CursorAdapter {
	/**
	 * Indices into the current cursor; getColumnIndex gives -1 for a missing column, and a null
	 * cursor leaves them unchanged.
	 */
	private int idColumn;
	private int logoColumn;
	private int channelIdColumn;
	private int listNumberColumn;

	private final BitmapLruCache imageCache;
	private Context context;
	private RemoteController remoteController;

	static class ViewHolder {
		ImageView logoView;
		TextView nameView;
	}

	public ChannelCursorAdapter(Context context, Cursor c, BitmapLruCache cache) {
		super(context, c);
		imageCache = cache;
		this.context = context;
		readColumnIndices(c);
	}

	private void readColumnIndices(Cursor c) {
		if (c != null) {
			idColumn = c.getColumnIndex("_id");
			logoColumn = c.getColumnIndex("channel_logo");
			channelIdColumn = c.getColumnIndex("channel_id");
			listNumberColumn = c.getColumnIndex("channel_list_number");
		}
	}

	public void setRemoteController(RemoteController remoteController) {
		this.remoteController = remoteController;
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		// The row id keys the logo cache, so a logo decoded once is reused on every later bind.
		final long id = cursor.getInt(idColumn);

		// A recycled row may still have a decode running for the channel it showed before.
		final LogoLoadTask imageTask = (LogoLoadTask) holder.logoView.getTag();
		if (imageTask != null) {
			imageTask.cancel(false);
		}

		final Bitmap bitmap = imageCache.getBitmap(id);
		if (bitmap != null) {
			holder.logoView.setVisibility(View.VISIBLE);
			holder.logoView.setImageBitmap(bitmap);
			holder.nameView.setVisibility(View.INVISIBLE);
		} else {
			final byte[] logoBytes = cursor.getBlob(logoColumn);
			if (logoBytes != null) {
				// The channel id stands in until the logo is decoded, and stays if it can't be.
				holder.logoView.setVisibility(View.INVISIBLE);
				holder.nameView.setVisibility(View.VISIBLE);
				holder.nameView.setText(cursor.getString(channelIdColumn));
				LogoLoadTask logoLoadTask = new LogoLoadTask(holder.logoView, holder.nameView, id);
				holder.logoView.setTag(logoLoadTask);
				logoLoadTask.executeOnExecutor(BackgroundTask.DEFAULT_EXECUTOR, new byte[][] { logoBytes });
			} else {
				holder.logoView.setVisibility(View.INVISIBLE);
				holder.nameView.setVisibility(View.VISIBLE);
				holder.nameView.setText(cursor.getString(channelIdColumn));
			}
		}

		// The cursor is shared and moves on as other rows bind, so the click listener keeps this
		// row's position and moves back to it before reading the list number. setRemoteController
		// must have been called before any click.
		final int position = cursor.getPosition();
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cursor.moveToPosition(position);
				AnalyticsTracker.logSmartBar();
				remoteController.sendChannel(ChannelCursorAdapter.this.context, cursor.getString(listNumberColumn));
			}
		});
	}

	@Override
	public void changeCursor(Cursor cursor) {
		// Indices are read before super.changeCursor so they already match the new cursor when its
		// rows bind.
		readColumnIndices(cursor);
		super.changeCursor(cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(context);
		View v = li.inflate(R.layout.smart_action_bar_channel_item, null);

		ViewHolder holder = new ViewHolder();
		holder.nameView = (TextView) v.findViewById(R.id.channel_name);
		holder.logoView = (ImageView) v.findViewById(R.id.channel_logo);
		v.setTag(holder);
		return v;
	}

	public class LogoLoadTask extends BackgroundTask<byte[], Void, Bitmap> {

		private final ImageView logoView;
		private final View placeholderView;
		private final long channelId;

		public LogoLoadTask(ImageView logoView, View placeholderView, long channelId) {
			super();

			this.logoView = logoView;
			this.placeholderView = placeholderView;
			this.channelId = channelId;
		}

		@Override
		protected Bitmap doInBackground(byte[]... args) {
			byte[] logoBytes = args[0];
			Bitmap bitmap = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
			// The cache takes no null, which a logo that is no image decodes to.
			if (bitmap != null) {
				imageCache.put(channelId, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPreExecute() {
			logoView.setTag(this);
		}

		@Override
		protected void onPostExecute(Bitmap decodedBitmap) {
			// Only the task still tagged on the view may fill it; a view rebound for another
			// channel holds a different tag, and clearing the tag marks the load done.
			if (logoView.getTag() == this && decodedBitmap != null) {
				logoView.setVisibility(View.VISIBLE);
				placeholderView.setVisibility(View.INVISIBLE);
				logoView.setImageBitmap(decodedBitmap);
				logoView.setTag(null);
			}
		}
	}

}
