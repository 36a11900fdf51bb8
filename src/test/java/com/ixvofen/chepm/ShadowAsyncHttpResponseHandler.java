package com.ixvofen.chepm;

import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host part for loopj's responses. loopj 1.4.4 posts a response to a Handler that holds its response handler
 * only weakly; on a device the always-running main looper takes the message at once, while under Robolectric
 * it waits for the run to idle the looper, and a garbage collection in between drops the response. This posts
 * the same message to the same looper with the response handler held until it is delivered.
 */
@Implements(value = AsyncHttpResponseHandler.class, isInAndroidSdk = false)
public class ShadowAsyncHttpResponseHandler {
	@RealObject
	private AsyncHttpResponseHandler real;

	@Implementation
	protected void sendMessage(final Message msg) {
		Handler handler = ReflectionHelpers.getField(real, "handler");
		if (handler == null || real.getUseSynchronousMode()) {
			deliver(msg);
			return;
		}
		new Handler(handler.getLooper()).post(new Runnable() {
			@Override
			public void run() {
				deliver(msg);
			}
		});
	}

	private void deliver(Message msg) {
		ReflectionHelpers.callInstanceMethod(real, "handleMessage", ClassParameter.from(Message.class, msg));
	}
}
