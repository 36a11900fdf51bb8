/*
 * Stand-in for android-gif-drawable (pl.droidsonroids.gif.GifDrawable): the image is decoded with
 * Android's own BitmapFactory into a still drawable (the first frame of a GIF); bytes that do not
 * decode throw IOException. Written from the app's callers.
 * The served pl.droidsonroids.gif:android-gif-drawable decodes in native code built for Android, which the JVM can't load.
 */
package pl.droidsonroids.gif;

import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

public class GifDrawable extends BitmapDrawable {

	public GifDrawable(byte[] bytes) throws IOException {
		super(null, decode(bytes));
	}

	private static Bitmap decode(byte[] bytes) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bitmap == null) {
			throw new IOException("not a decodable image");
		}
		return bitmap;
	}
}
