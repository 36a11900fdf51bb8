/*
 * Stand-in for the Crouton library (de.keyboardsurfer.android.widget.crouton): a Crouton's look,
 * here its background colour. ALERT, CONFIRM and the app's own CHEPM style. Written from the
 * app's callers.
 * The served de.keyboardsurfer.android.widget:crouton-library lacks the Style.CHEPM that the app uses.
 */
package de.keyboardsurfer.android.widget.crouton;

public class Style {

	private static final int holoRedLight = 0xffff4444;
	private static final int holoGreenLight = 0xff99cc00;
	public static final int holoBlueLight = 0xff33b5e5;
	/** 车品的橙色（res/values/colors.xml 的 orange） */
	private static final int chepmOrange = 0xffff8800;

	public static final Style ALERT = new Builder().setBackgroundColorValue(holoRedLight).build();
	public static final Style CONFIRM = new Builder().setBackgroundColorValue(holoGreenLight).build();
	public static final Style CHEPM = new Builder().setBackgroundColorValue(chepmOrange).build();

	final int backgroundColorValue;

	private Style(Builder builder) {
		backgroundColorValue = builder.backgroundColorValue;
	}

	public static class Builder {
		private int backgroundColorValue = holoBlueLight;

		public Builder setBackgroundColorValue(int backgroundColorValue) {
			this.backgroundColorValue = backgroundColorValue;
			return this;
		}

		public Style build() {
			return new Style(this);
		}
	}
}
