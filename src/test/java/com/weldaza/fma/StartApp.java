/*
 * Builds SplashActivity against a StubServer and follows start-up by hand. Robolectric only
 * records started Intents, so each recorded Intent is built and set up as the new current screen.
 * The loop stops once three seconds pass with no new Intent. The last screen, plus a dialog if one
 * is showing, is then drawn into a 480x800 bitmap and saved as a PNG.
 */
package com.weldaza.fma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.stubserver.StubServer;
import com.weldaza.fma.views.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command of the README (not one of the tests): starts the stand-in server, launches
 * the app's first screen against it, follows start-up from screen to screen until it settles,
 * then prints the name of the screen reached and writes its picture to target/start-screen.png.
 * -Dfma.owner=one-gym (or no-gyms, api-user-disabled) picks another owner of the data file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Integer.getInteger returns the default 0 when fma.port is unset or isn't a number.
		StubServer server = StubServer.start(Integer.getInteger("fma.port", 0));
		if (System.getProperty("fma.owner") != null) {
			server.setOwner(System.getProperty("fma.owner"));
		}
		System.setProperty(ApplicationConstants.SERVER_URL_PROPERTY, server.getBaseUrl());
		try {
			// The device has Play services, as most do.
			FmaTestCase.installPlayServices(RuntimeEnvironment.getApplication());
			Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
			// The deadline moves three seconds on every time a screen starts, so the loop ends
			// only after a quiet three seconds.
			long settled = System.currentTimeMillis() + 3000;
			while (System.currentTimeMillis() < settled) {
				shadowOf(Looper.getMainLooper()).idle();
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next != null) {
					// asSubclass throws ClassCastException if the named class isn't an Activity.
					Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName())
							.asSubclass(Activity.class);
					activity = Robolectric.buildActivity(screen, next).setup().get();
					settled = System.currentTimeMillis() + 3000;
				}
				Thread.sleep(20);
			}
			String name = activity.getClass().getSimpleName();
			// Only the latest dialog is looked at; an older dialog that is still showing is
			// ignored.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				name += " with a dialog";
			}
			File picture = new File("target/start-screen.png");
			picture.getParentFile().mkdirs();
			View decor = activity.getWindow().getDecorView();
			// Measured and laid out by hand at exactly the bitmap's size, so that the drawing
			// fills the 480x800 picture.
			decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			if (dialog != null && dialog.isShowing()) {
				View dialogView = dialog.getWindow().getDecorView();
				// The dialog is 440 wide and at most 800 tall. Shifting it 20 right and half the
				// spare height down centres it: a 300-high dialog is drawn at y = 250.
				dialogView.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
				dialogView.layout(0, 0, 440, dialogView.getMeasuredHeight());
				Canvas canvas = new Canvas(bitmap);
				canvas.translate(20, (800 - dialogView.getMeasuredHeight()) / 2f);
				dialogView.draw(canvas);
			}
			FileOutputStream out = new FileOutputStream(picture);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screen reached: " + name + " (picture: " + picture.getAbsolutePath() + ")");
		} finally {
			// In finally, so the server stops even when building a screen or writing the picture
			// throws.
			server.stop();
		}
	}
}
