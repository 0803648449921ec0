/*
 * Runs the floating smart bar as a service: onCreate inflates the bar, routes its volume, channel,
 * info and child-safety buttons to the remote connection, and fills the channel list from the
 * channel provider. The connection, barView and actionBar fields come from SmartActionBarService.
 * The smart button slides the panel closed with this service as the listener. When the slide ends,
 * the service opens the main activity and stops itself, and onDestroy closes the channel cursor.
 */
package com.draviria.remode.ui.smartbar;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.phone.R;
import com.draviria.remode.provider.ChannelProvider;
import com.draviria.remode.ui.TVRemoteActivity;
import com.draviria.remode.ui.views.RepeatImageButton;
import com.draviria.remode.ui.views.RepeatTouchFinishedListener;
import com.draviria.remode.util.BitmapLruCache;
import com.draviria.remode.util.ChildSafety;

public class SmartActionBarServiceImpl extends SmartActionBarService implements View.OnClickListener, Animation.AnimationListener,
		RepeatTouchFinishedListener {
	private ListView channelListView;
	private Cursor channelCursor;

	@Override
	public void onRepeatTouchFinished() {
		// After a held channel button is released, channel info is requested with a delay, but
		// only when the switch-channel setting is on; it defaults to off.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.settings_key_switch_chanel), false)) {
			connection.sendInfoDelayed();
		}
	}

	@Override
	protected PendingIntent createContentIntent() {
		// FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent, replacing its extras.
		return PendingIntent.getActivity(this, 0, new Intent(this, TVRemoteActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	protected void onBarShown() {
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Called when the smart button's close slide ends. NEW_TASK is required to start an
		// activity from a Service. CLEAR_TOP clears anything stacked above an existing instance.
		Intent intent = new Intent(this, TVRemoteActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		stopSelf();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onClick(View v) {
		// Every click is logged, including ids that no case handles.
		AnalyticsTracker.logSmartBar();
		switch (v.getId()) {
		case R.id.vol_up:
			connection.sendVolumeUp();
			break;
		case R.id.vol_down:
			connection.sendVolumeDown();
			break;
		case R.id.vol_mute:
			connection.sendMute();
			break;
		case R.id.channel_up:
			connection.sendChannelUp(null);
			break;
		case R.id.channel_down:
			connection.sendChannelDown(null);
			break;
		case R.id.channel_info:
			connection.sendInfo();
			break;
		case R.id.action_bar_smart_button:
			// close does nothing unless the panel is open; otherwise onAnimationEnd here never
			// runs and no activity starts.
			actionBar.close(this);
			break;
		case R.id.child_safety:
			sendChildSafetyPin();
			break;
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();

		barView = LayoutInflater.from(this).inflate(R.layout.smart_action_bar, null);
		actionBar = (SmartActionBarLayout) barView.findViewById(R.id.action_bar_main_panel);
		barView.setDrawingCacheEnabled(true);

		barView.findViewById(R.id.action_bar_smart_button).setOnClickListener(this);
		barView.findViewById(R.id.vol_up).setOnClickListener(this);
		barView.findViewById(R.id.vol_down).setOnClickListener(this);
		barView.findViewById(R.id.vol_mute).setOnClickListener(this);
		barView.findViewById(R.id.channel_info).setOnClickListener(this);
		barView.findViewById(R.id.child_safety).setOnClickListener(this);
		final RepeatImageButton channelUpButton = (RepeatImageButton) barView.findViewById(R.id.channel_up);
		channelUpButton.setOnClickListener(this);
		channelUpButton.setOnRepeatTouchFinishedListener(this);
		final RepeatImageButton channelDownButton = (RepeatImageButton) barView.findViewById(R.id.channel_down);
		channelDownButton.setOnClickListener(this);
		channelDownButton.setOnRepeatTouchFinishedListener(this);

		channelListView = (ListView) barView.findViewById(R.id.action_bar_channel_list_view);
		final BitmapLruCache cache = ((RemoteApplication) getApplicationContext()).getMemoryCache();
		// The adapter starts without a cursor; changeCursor then reads the column indices from the
		// query result, ordered by channel_order.
		final ChannelCursorAdapter adapter = new ChannelCursorAdapter(this, null, cache);
		channelCursor = getContentResolver().query(ChannelProvider.contentUri, null, null, null, "channel_order");
		// A null query result leaves the list empty.
		if (channelCursor != null) {
			adapter.changeCursor(channelCursor);
		}
		// Set before any row can be tapped, since each row's click sends through this controller.
		adapter.setRemoteController(connection);
		channelListView.setAdapter(adapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursor opened in onCreate is owned here and closed with the service.
		if (channelCursor != null) {
			channelCursor.close();
		}
	}
	
	
	private void sendChildSafetyPin() {
		// Nothing is sent without a stored PIN; the pre-enter and post-enter flags are passed
		// along with it.
		if (ChildSafety.hasPinCode(this)) {
			String pinCode = ChildSafety.getPinCode(this);
			boolean preEnter = ChildSafety.isPreEnter(this);
			boolean postEnter = ChildSafety.isPostEnter(this);
			connection.sendNumber(pinCode,  preEnter, postEnter);
		}
	}

}
