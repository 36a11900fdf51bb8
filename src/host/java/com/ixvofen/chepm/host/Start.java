/*
 * The start of the app on this machine, where Robolectric is its host: it does the host's part and no more.
 * It starts the backend stand-in (stubs/server), grants the manifest's permissions as an install does,
 * opens the launcher activity Main with its application AppContext, lets the main looper run the start-up
 * calls against the server and runs each service the app starts, then prints the texts the screen shows
 * and writes a screenshot to target/start.png (Robolectric's native graphics mode).
 */
package com.ixvofen.chepm.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixvofen.chepm.AppRunner;
import com.ixvofen.chepm.Host;
import com.ixvofen.chepm.Main;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void open() throws Exception {
		Host.install();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Host.wait(3000);
		View root = controller.get().getWindow().getDecorView();
		System.out.println("---- the screen's texts ----");
		for (String text : Host.texts(root)) {
			System.out.println(text);
		}
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("---- screenshot: target/start.png ----");
	}
}
