package velrovo.huiyixiangce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import device.MediaStoreProvider;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaStore;

/**
 * Not a test: the README's start command runs it. It plays the host's part under Robolectric (the
 * device's media store holding the photos of -Dphotos=DIR, its thumbnailer and media player),
 * starts the manifest's launcher activity and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Sets up the device's part: an empty media store, a thumbnailer and media info for tracks. */
	static void device() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Bitmap thumb = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		thumb.eraseColor(Color.rgb(70, 130, 180));
		ShadowMediaStore.setStubBitmapForThumbnails(thumb);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/** Puts a photo file into the media store as the device's scanner would; returns its ID. */
	static String addPhoto(File file) {
		ContentValues row = new ContentValues();
		row.put("_display_name", file.getName());
		row.put("_data", file.getAbsolutePath());
		row.put("_size", file.length());
		row.put("mime_type", file.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
		return RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row).getLastPathSegment();
	}

	/**
	 * Lets the app's worker threads run and their posts to the main thread land until done; the
	 * main thread's clock, which drives animations, goes 50 ms on every 10 ms.
	 */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		if (!done.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/** Waits for the app's worker threads to dismiss their progress dialogs. */
	static void settle() throws InterruptedException {
		until(() -> ShadowDialog.getShownDialogs().stream()
				.noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	@Test
	public void start() throws Exception {
		device();
		String photos = System.getProperty("photos", "");
		File[] files = photos.isEmpty() ? new File[0] : new File(photos).listFiles();
		for (File f : files != null ? files : new File[0])
			if (f.getName().toLowerCase().matches(".*\\.(jpe?g|png)"))
				System.out.println("photo " + addPhoto(f) + ": " + f.getName());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class)).setup().get();
		System.out.println("started " + info.activityInfo.name);
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
	}

	private static void print(View view, String indent) {
		String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
