/*
 * Main-thread handler that turns a pattern-learning reply into an IrSignal for the registered
 * callback. Only what == 1 is handled, and other codes are ignored. arg1 of 0 means success, with
 * HtcIrData stored under "Result" in the bundle. Any other arg1 is reported as a failure.
 */
package com.draviria.remode.config;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draviria.remode.infrared.callback.ConfigCallback;
import com.htc.htcircontrol.HtcIrData;

public class IrHandler extends Handler {

	private ConfigCallback listener;

	@Override
	public void handleMessage(Message msg) {
		int error = msg.arg1;
		int what = msg.what;
		if (what == 1) {
			if (error == 0) {
				Bundle plData = msg.getData();
				HtcIrData protocolData = (HtcIrData) plData.getSerializable("Result");
				if (this.listener != null) {
					IrSignal signal = new IrSignal(protocolData);
					this.listener.onPatternLoaded(signal);
				}
			} else if (this.listener != null) {
				this.listener.onPatternLoadFailed();
			}
		}
	}

}
