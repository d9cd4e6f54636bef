/*
 * Tests the slideshow: albumWindow's display button starts Displaywindow and MusicService, the
 * switcher cycles from the tapped photo through the album and round again, and the back key stops
 * both. A create listener records every MediaPlayer made during a test, so the service's player
 * can be inspected. The runner does not start services itself, so the recorded service Intent is
 * run through a built MusicService.
 */
package velrovo.huiyixiangce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velrovo.huiyixiangce.StartApp.until;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.time.Duration;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@After
	public void settle() throws Exception {
		StartApp.settle();
	}

	@Before
	public void device() {
		StartApp.device();
		// Collects each MediaPlayer as it is created; players.get(0) is the service's player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void slideshowRunsFromTheTappedPhotoRoundAgainWithItsMusicUntilBackStopsIt() throws Exception {
		String red = StartApp.addPhoto(PhotosTest.photo("red.png", Color.RED, 64, 48));
		String green = StartApp.addPhoto(PhotosTest.photo("green.png", Color.GREEN, 64, 48));
		String blue = StartApp.addPhoto(PhotosTest.photo("blue.png", Color.BLUE, 64, 48));
		AlbumsTest.makeAlbum("trip", red, green, blue);
		albumWindow album = PhotosTest.openAlbum("trip");
		Gallery gallery = (Gallery) album.findViewById(R.id.mygallery);
		// Position 1 is the green photo, where the show begins.
		gallery.performItemClick(null, 1, 1);
		album.findViewById(R.id.button_display).performClick();
		Intent intent = shadowOf(album).getNextStartedActivity();
		ActivityController<Displaywindow> show = Robolectric.buildActivity(Displaywindow.class, intent).setup();

		Intent music = shadowOf(app).getNextStartedService();
		ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, music).create()
				.startCommand(0, 1);
		// No track was chosen for trip, so index 0, moreng, plays and loops.
		assertEquals(R.raw.moreng, shadowOf(players.get(0)).getSourceResId());
		assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());

		ImageSwitcher is = (ImageSwitcher) show.get().findViewById(R.id.imageSwitcher_display);
		assertEquals(R.drawable.moreng_display, shadowOf(is.getBackground()).getCreatedFromResId());
		List<Integer> seen = new ArrayList<Integer>();
		List<Drawable> shown = new ArrayList<Drawable>();
		// Records the centre colour of each new drawable until five have been shown.
		until(() -> {
			// The image that was set last is on one of the switcher's two views.
			for (int i = 0; i < 2; i++) {
				Drawable d = ((ImageView) is.getChildAt(i)).getDrawable();
				if (d != null && !shown.contains(d)) {
					shown.add(d);
					Bitmap b = ((BitmapDrawable) d).getBitmap();
					// Setting the top byte makes the colour opaque, so it compares equal to the
					// Color constants.
					seen.add(b.getPixel(b.getWidth() / 2, b.getHeight() / 2) | 0xff000000);
				}
			}
			return seen.size() == 5;
		});
		// Starting from green at position 1, the show runs green, blue, red and then wraps round.
		assertEquals(List.of(Color.GREEN, Color.BLUE, Color.RED, Color.GREEN, Color.BLUE), seen);

		show.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(show.get().isFinishing());
		show.pause().stop().destroy();
		Drawable[] left = { ((ImageView) is.getChildAt(0)).getDrawable(), ((ImageView) is.getChildAt(1)).getDrawable() };
		// After back and destroy, one second of real time and three seconds of the main looper
		// must change neither view's drawable, which shows the slideshow has stopped.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertSame(left[0], ((ImageView) is.getChildAt(0)).getDrawable());
		assertSame(left[1], ((ImageView) is.getChildAt(1)).getDrawable());
		// Displaywindow stopped the same service Intent it started; destroying the service leaves
		// its player in the END state.
		assertEquals(music, shadowOf(app).getNextStoppedService());
		service.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}

	@Test
	public void musicServicePlaysTheChosenTrack() {
		// music_num 10 selects the last entry of MusicService's list, shaonv.
		Intent music = new Intent("velrovo.service.MUSIC").setPackage(app.getPackageName()).putExtra("music_num", 10);
		Robolectric.buildService(MusicService.class, music).create().startCommand(0, 1);
		assertEquals(R.raw.shaonv, shadowOf(players.get(0)).getSourceResId());
	}

	@Test
	public void emptyAlbumShowsToastInsteadOfSlideshow() throws Exception {
		AlbumsTest.makeAlbum("empty");
		albumWindow album = PhotosTest.openAlbum("empty");
		// The toast from opening the empty album is cleared, so the assertion sees the one from
		// the display button.
		ShadowToast.reset();
		album.findViewById(R.id.button_display).performClick();
		assertEquals("相册中没有图片，请添加图片:设置->添加图片", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(album).getNextStartedActivity());
	}
}
