/*
 * Stand-in for the Crouton library (de.keyboardsurfer.android.widget.crouton): a Crouton's
 * configuration, here only how long it stays on screen. Written from the app's callers.
 * The served de.keyboardsurfer.android.widget:crouton-library lacks the Style.CHEPM that the app uses.
 */
package de.keyboardsurfer.android.widget.crouton;

public class Configuration {

	/** 3 秒 */
	public static final Configuration DEFAULT = new Builder().setDuration(3000).build();

	final int durationInMilliseconds;

	private Configuration(Builder builder) {
		durationInMilliseconds = builder.duration;
	}

	public static class Builder {
		private int duration = 3000;

		/** 毫秒；-1 表示一直显示 */
		public Builder setDuration(int duration) {
			this.duration = duration;
			return this;
		}

		public Configuration build() {
			return new Configuration(this);
		}
	}
}
