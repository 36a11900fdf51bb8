/*
 * Stand-in for the Crouton library (de.keyboardsurfer.android.widget.crouton): a line of text in
 * a coloured band, shown in a given ViewGroup of the activity (or on top of its content) for the
 * duration of its configuration (the default one unless set), then removed. Written from the app's callers.
 * The served de.keyboardsurfer.android.widget:crouton-library lacks the Style.CHEPM that the app uses.
 */
package de.keyboardsurfer.android.widget.crouton;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class Crouton {

	private static final Handler HANDLER = new Handler(Looper.getMainLooper());
	/** 正在显示的 Crouton */
	private static final List<Crouton> SHOWING = new ArrayList<Crouton>();

	private final Activity activity;
	private final CharSequence text;
	private final Style style;
	private final int viewGroupResId;
	private TextView view;
	private Configuration configuration = Configuration.DEFAULT;

	private final Runnable hide = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	private Crouton(Activity activity, CharSequence text, Style style, int viewGroupResId) {
		this.activity = activity;
		this.text = text;
		this.style = style;
		this.viewGroupResId = viewGroupResId;
	}

	public static Crouton makeText(Activity activity, CharSequence text, Style style) {
		return new Crouton(activity, text, style, 0);
	}

	public static Crouton makeText(Activity activity, CharSequence text, Style style, int viewGroupResId) {
		return new Crouton(activity, text, style, viewGroupResId);
	}

	public Crouton setConfiguration(Configuration configuration) {
		this.configuration = configuration;
		return this;
	}

	public void show() {
		float density = activity.getResources().getDisplayMetrics().density;
		view = new TextView(activity);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		view.setGravity(Gravity.CENTER);
		int pad = (int) (10 * density);
		view.setPadding(pad, pad, pad, pad);
		view.setBackgroundColor(style.backgroundColorValue);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		View group = viewGroupResId != 0 ? activity.findViewById(viewGroupResId) : null;
		if (group instanceof ViewGroup) {
			((ViewGroup) group).addView(view, params);
		} else {
			activity.addContentView(view, params); // 显示在 Activity 内容之上
		}
		SHOWING.add(this);
		int duration = configuration.durationInMilliseconds;
		if (duration >= 0) {
			HANDLER.postDelayed(hide, duration);
		}
	}

	private void hide() {
		HANDLER.removeCallbacks(hide);
		SHOWING.remove(this);
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/** 移除所有 Crouton */
	public static void cancelAllCroutons() {
		for (Crouton crouton : new ArrayList<Crouton>(SHOWING)) {
			crouton.hide();
		}
	}
}
