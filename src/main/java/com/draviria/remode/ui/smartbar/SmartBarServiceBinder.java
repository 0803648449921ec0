/*
 * Implements SmartBarControl by binding to a smart-bar service at construction and forwarding each
 * call to it. The service reference arrives asynchronously in onServiceConnected and is cleared on
 * disconnect. Until it arrives, every call does nothing and isBarOpen returns false.
 */
package com.draviria.remode.ui.smartbar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class SmartBarServiceBinder implements SmartBarControl {

	private SmartActionBarService service;
	private final Context context;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((SmartActionBarService.LocalBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public SmartBarServiceBinder(Context context, Class<?> service) {
		this.context = context;
		bindService(service);
	}

	@Override
	public void showBar() {
		if (service != null) {
			service.showBar();
		}
	}

	void bindService(Class<?> service) {
		// BIND_AUTO_CREATE creates the service if it is not already running.
		context.bindService(new Intent(context, service), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void setBarOpen(boolean open) {
		if (service != null) {
			// setBarOpen maps to the service's setBarEnabled.
			service.setBarEnabled(open);
		}
	}

	@Override
	public void hideBar() {
		if (service != null) {
			service.hideBar();
		}
	}

	@Override
	public boolean isBarOpen() {
		return service != null ? service.isBarShowing() : false;
	}
}
