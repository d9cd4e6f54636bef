/*
 * Tests an album's photo screens: albumWindow's thumbnail gallery and image switcher, the
 * selectphoto screen reached through its add and delete buttons, and the background threads these
 * screens own. Before each test, a 640x480 red JPEG and a 320x240 green PNG are written to the
 * cache directory and registered with StartApp.addPhoto, whose returned ids are what albums store.
 * Albums are opened as a user opens them, through MainActivity's open dialog. selectphoto's result
 * is handed back to albumWindow by hand with receiveResult, since the runner only records started
 * activities.
 */
package velrovo.huiyixiangce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velrovo.huiyixiangce.StartApp.until;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	private String red, green;

	@After
	public void settle() throws Exception {
		StartApp.settle();
	}

	@Before
	public void device() throws Exception {
		StartApp.device();
		red = StartApp.addPhoto(photo("red.jpg", Color.RED, 640, 480));
		green = StartApp.addPhoto(photo("green.png", Color.GREEN, 320, 240));
	}

	/**
	 * Writes a solid-colour bitmap as PNG when the name ends in .png and otherwise as JPEG at
	 * quality 90, so file sizes and decoded colours depend on the format.
	 */
	static File photo(String name, int color, int w, int h) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Opens the album as a user does: MainActivity's open button, then the album's row. */
	static albumWindow openAlbum(String name) throws Exception {
		return openAlbumScreen(name).get();
	}

	/**
	 * Taps the row whose name matches, rebuilds albumWindow from the Intent MainActivity recorded,
	 * then waits for the gallery adapter so callers get a loaded album.
	 */
	static ActivityController<albumWindow> openAlbumScreen(String name) throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.button_log).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog2_listView);
		until(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
		for (int i = 0; i < list.getChildCount(); i++)
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.dialog2_nameview)).getText().toString()))
				list.performItemClick(list.getChildAt(i), i, i);
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<albumWindow> album = Robolectric.buildActivity(albumWindow.class, intent).setup();
		Gallery gallery = (Gallery) album.get().findViewById(R.id.mygallery);
		until(() -> gallery.getAdapter() != null);
		return album;
	}

	/**
	 * Reads the photo ids stored for an album, in cursor order.
	 */
	static List<String> ids(String album) {
		myDBHelper db = new myDBHelper(RuntimeEnvironment.getApplication());
		db.myopen();
		List<String> ids = new ArrayList<String>();
		Cursor cs = db.myselect(album);
		while (cs.moveToNext())
			ids.add(cs.getString(0));
		cs.close();
		db.myclose();
		return ids;
	}

	/**
	 * Waits until every gallery item is laid out and has a drawable, then returns their bitmaps in
	 * position order.
	 */
	private static List<Bitmap> thumbnails(Gallery gallery) throws Exception {
		until(() -> gallery.getChildCount() == gallery.getAdapter().getCount());
		List<Bitmap> shown = new ArrayList<Bitmap>();
		for (int i = 0; i < gallery.getChildCount(); i++) {
			ImageView item = (ImageView) gallery.getChildAt(i);
			until(() -> item.getDrawable() != null);
			shown.add(((BitmapDrawable) item.getDrawable()).getBitmap());
		}
		return shown;
	}

	@Test
	public void albumShowsNameAndRoundedThumbnailsAndDropsVanishedPhotos() throws Exception {
		// "999" names no registered photo: the gallery shows only the two that exist, and the
		// stored ids lose 999 as well.
		AlbumsTest.makeAlbum("trip", red, "999", green);
		albumWindow album = openAlbum("trip");
		assertEquals("trip", ((TextView) album.findViewById(R.id.textView_albumnname)).getText().toString());
		View screen = album.getWindow().getDecorView();
		// Every toolbar view must have a width and lie fully inside the window horizontally.
		for (int id : new int[] { R.id.button_home, R.id.button_new, R.id.button_delete, R.id.button_music,
				R.id.textView_albumnname, R.id.button_display, R.id.button_help, R.id.button_fanhui }) {
			View view = album.findViewById(id);
			int[] at = new int[2];
			view.getLocationInWindow(at);
			assertTrue(view.getWidth() > 0 && at[0] >= 0 && at[0] + view.getWidth() <= screen.getWidth());
		}
		List<Bitmap> shown = thumbnails((Gallery) album.findViewById(R.id.mygallery));
		assertEquals(2, shown.size());
		Bitmap thumb = shown.get(0);
		// Rounded corners make the corner pixels fully transparent, while the middle of the top
		// edge, outside any corner arc, stays opaque.
		assertEquals(0, Color.alpha(thumb.getPixel(0, 0)));
		assertEquals(0, Color.alpha(thumb.getPixel(thumb.getWidth() - 1, thumb.getHeight() - 1)));
		assertEquals(255, Color.alpha(thumb.getPixel(thumb.getWidth() / 2, 0)));
		assertEquals(List.of(red, green), ids("trip"));
	}

	@Test
	public void emptyAlbumShowsToast() throws Exception {
		AlbumsTest.makeAlbum("empty");
		openAlbum("empty");
		assertEquals("相册中没有图片，请添加图片:设置->添加图片", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappedPhotoShowsSubsampledAndFeathered() throws Exception {
		// Green sits at position 0 and the 640x480 red at 1; the tapped red photo appears at
		// 320x240, half its size in each direction.
		AlbumsTest.makeAlbum("trip", green, red);
		albumWindow album = openAlbum("trip");
		Gallery gallery = (Gallery) album.findViewById(R.id.mygallery);
		thumbnails(gallery);
		ImageSwitcher is = (ImageSwitcher) album.findViewById(R.id.imageSwitcher1);
		gallery.performItemClick(gallery.getChildAt(1), 1, 1);
		until(() -> ((ImageView) is.getCurrentView()).getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) ((ImageView) is.getCurrentView()).getDrawable()).getBitmap();
		assertEquals(320, shown.getWidth());
		assertEquals(240, shown.getHeight());
		// Feather on a 320x240 bitmap uses edge = min(320, 240) / 8 = 30, so alpha rises from 0 at
		// a border to full 30 pixels in: (0,120) and (160,239) lie within one pixel of a border,
		// and (20,120) keeps about 20/30 of full alpha, roughly 170.
		assertTrue(Color.alpha(shown.getPixel(0, 120)) < 10 && Color.alpha(shown.getPixel(160, 239)) < 10);
		assertTrue(Color.alpha(shown.getPixel(20, 120)) > 128 && Color.alpha(shown.getPixel(20, 120)) < 255);
		int middle = shown.getPixel(160, 120);
		assertEquals(255, Color.alpha(middle));
		// JPEG decoding shifts colours slightly, so the centre colour is checked against ranges.
		assertTrue(Color.red(middle) > 200 && Color.green(middle) < 60);
	}

	/**
	 * Set by openSelect so that pick can answer the same request; selectScreen lets a test destroy
	 * the select screen.
	 */
	private Intent request;
	private ActivityController<selectphoto> selectScreen;

	/**
	 * Tapping home first brings the tool buttons into view; the chosen button's
	 * startActivityForResult request is replayed into a built selectphoto.
	 */
	private selectphoto openSelect(albumWindow album, int button) {
		album.findViewById(R.id.button_home).performClick();
		album.findViewById(button).performClick();
		request = shadowOf(album).getNextStartedActivityForResult().intent;
		selectScreen = Robolectric.buildActivity(selectphoto.class, request).setup();
		return selectScreen.get();
	}

	/**
	 * Each entry joins a row's name text and info text, in list order.
	 */
	private List<String> rows(selectphoto select) throws Exception {
		ListView list = (ListView) select.findViewById(R.id.lvImageList);
		until(() -> list.getChildCount() == list.getAdapter().getCount());
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((CheckedTextView) list.getChildAt(i).findViewById(R.id.itemChkImageInfo)).getText()
					+ ((TextView) list.getChildAt(i).findViewById(R.id.itemTxtImageInfo)).getText().toString());
		return rows;
	}

	/**
	 * Clicks the given positions, confirms, and delivers selectphoto's result code and data to
	 * albumWindow as the answer to request.
	 */
	private void pick(Activity album, selectphoto select, int... positions) {
		ListView list = (ListView) select.findViewById(R.id.lvImageList);
		for (int p : positions)
			list.performItemClick(list.getChildAt(p), p, p);
		select.findViewById(R.id.button_select).performClick();
		assertTrue(select.isFinishing());
		shadowOf(album).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	@Test
	public void addListsJpegAndPngOnlyAndSkipsPhotosAlreadyThere() throws Exception {
		// A blue PNG and a GIF entry are added to the media store; the GIF must not be listed.
		File big = photo("a-big.png", Color.BLUE, 600, 600);
		String blue = StartApp.addPhoto(big);
		android.content.ContentValues gif = new android.content.ContentValues();
		gif.put("_display_name", "anim.gif");
		gif.put("mime_type", "image/gif");
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gif);
		AlbumsTest.makeAlbum("trip", red);
		albumWindow album = openAlbum("trip");
		selectphoto select = openSelect(album, R.id.button_new);
		assertEquals(select.getString(R.string.textView_addpic),
				((TextView) select.findViewById(R.id.textView_select)).getText().toString());
		// Sizes are whole kilobytes by integer division, so a 1500-byte file shows 1KB; red.jpg is
		// listed even though the album already holds it.
		assertEquals(List.of("a-big.png " + big.length() / 1024 + "KB",
				"green.png " + new File(select.getCacheDir(), "green.png").length() / 1024 + "KB",
				"red.jpg " + new File(select.getCacheDir(), "red.jpg").length() / 1024 + "KB"), rows(select));
		CheckedTextView name = (CheckedTextView) ((ListView) select.findViewById(R.id.lvImageList)).getChildAt(0)
				.findViewById(R.id.itemChkImageInfo);
		assertEquals(Color.BLACK, name.getCurrentTextColor());
		assertEquals(1, name.getLineCount());
		// Picking positions 2 (red, already in the album) and 0 (the blue PNG) stores red once
		// followed by blue, and the gallery shows two thumbnails.
		pick(album, select, 2, 0);
		until(() -> ids("trip").equals(List.of(red, blue)));
		assertEquals(2, thumbnails((Gallery) album.findViewById(R.id.mygallery)).size());
	}

	@Test
	public void removeListsTheAlbumsPhotosAndDropsTheChecked() throws Exception {
		AlbumsTest.makeAlbum("trip", red, green);
		albumWindow album = openAlbum("trip");
		selectphoto select = openSelect(album, R.id.button_delete);
		// The remove screen lists only the album's own photos.
		assertEquals(List.of("green.png", "red.jpg"), List.of(rows(select).get(0).split(" ")[0], rows(select).get(1).split(" ")[0]));
		// Position 1 is red.jpg, so only green remains stored and shown.
		pick(album, select, 1);
		until(() -> ids("trip").equals(List.of(green)));
		assertEquals(1, thumbnails((Gallery) album.findViewById(R.id.mygallery)).size());
	}

	/**
	 * Counts live threads with exactly this name.
	 */
	private static long threads(String name) {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
	}

	@Test
	public void closedScreensStopTheirLoaderThreads() throws Exception {
		AlbumsTest.makeAlbum("trip", red);
		// Thread counts are compared against these baselines rather than against zero.
		long loaders = threads("hander_thread"), switchers = threads("handler_switch");
		ActivityController<albumWindow> album = openAlbumScreen("trip");
		openSelect(album.get(), R.id.button_delete);
		// The open albumWindow and selectphoto each add one thread named hander_thread.
		assertEquals(loaders + 2, threads("hander_thread"));
		selectScreen.pause().stop().destroy();
		// Destroying selectphoto ends its thread; destroying albumWindow then ends its own thread
		// and the handler_switch one, bringing both counts back to the baselines.
		until(() -> threads("hander_thread") == loaders + 1);
		album.pause().stop().destroy();
		until(() -> threads("hander_thread") == loaders && threads("handler_switch") == switchers);
	}
}
