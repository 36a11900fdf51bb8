/*
 * Wraps a broadcast receiver for screen-on and screen-off actions and forwards them to one
 * listener. requestScreenStateUpdate stores the listener and registers the receiver, and
 * stopScreenStateUpdate unregisters it. Calls must pair up: stopping without a prior start makes
 * Context.unregisterReceiver throw IllegalArgumentException.
 */
package com.ixvofen.chepm.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听屏幕的开与关
 */
public class ScreenObserver {
	private final Context context;
	/**
	 * Only set by requestScreenStateUpdate, which is also the only place the receiver is
	 * registered, so the receiver never runs before it is set.
	 */
	private ScreenStateListener listener;
	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				listener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				listener.onScreenOff();
			}
		}
	};

	public ScreenObserver(Context context) {
		this.context = context;
	}

	/**
	 * 开始监听
	 */
	public void requestScreenStateUpdate(ScreenStateListener listener) {
		// A later call replaces the listener the receiver forwards to.
		this.listener = listener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(screenReceiver, filter);
	}

	/**
	 * 停止监听
	 */
	public void stopScreenStateUpdate() {
		context.unregisterReceiver(screenReceiver);
	}

	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();
	}
}
