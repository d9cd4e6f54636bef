/*
 * Tests albumWindow's settings: the spinneralbumn panel reached through the music button saves its
 * background and music choices per album in config.properties. Its points-based unlock, kept in
 * config_flag.properties, widens both spinners. Each test starts with albums trip and home and
 * opens trip; the panel's result goes back to albumWindow through receiveResult, and the
 * properties files are read straight from the app's private files. The last two tests cover the
 * home button's fading tools and the help and back buttons.
 */
package velrovo.huiyixiangce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velrovo.huiyixiangce.StartApp.until;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileInputStream;
import java.util.Properties;

import net.youmi.android.offers.PointsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private albumWindow album;
	private Intent request;
	private ActivityController<spinneralbumn> panelScreen;

	@Before
	public void openAlbum() throws Exception {
		StartApp.device();
		AlbumsTest.makeAlbum("trip");
		AlbumsTest.makeAlbum("home");
		album = PhotosTest.openAlbum("trip");
	}

	@After
	public void settle() throws Exception {
		StartApp.settle();
	}

	/**
	 * Shows the tools with home, taps music and rebuilds the requested panel, keeping request and
	 * panelScreen for later steps.
	 */
	private spinneralbumn openSpinner() {
		album.findViewById(R.id.button_home).performClick();
		album.findViewById(R.id.button_music).performClick();
		request = shadowOf(album).getNextStartedActivityForResult().intent;
		panelScreen = Robolectric.buildActivity(spinneralbumn.class, request).setup();
		return panelScreen.get();
	}

	private static Properties config(String file) throws Exception {
		Properties prop = new Properties();
		try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput(file)) {
			prop.load(in);
		}
		return prop;
	}

	private static int count(spinneralbumn panel, int spinner) {
		return ((Spinner) panel.findViewById(spinner)).getAdapter().getCount();
	}

	private static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void chosenBackgroundAndMusicAreKeptPerAlbum() throws Exception {
		spinneralbumn panel = openSpinner();
		// While locked there are three backgrounds and five tracks.
		assertEquals(3, count(panel, R.id.spinner1));
		assertEquals(5, count(panel, R.id.spinner2));
		((Spinner) panel.findViewById(R.id.spinner1)).setSelection(2);
		((Spinner) panel.findViewById(R.id.spinner2)).setSelection(4);
		panel.findViewById(R.id.button_spinner).performClick();
		// Returning the result applies the choice: trip_bkg 2 and trip_music 4 are stored, and
		// background 2 gives drawable xiatian to the layout and switch_xiatian to the switcher.
		shadowOf(album).receiveResult(request, shadowOf(panel).getResultCode(), shadowOf(panel).getResultIntent());
		assertEquals("2", config("config.properties").getProperty("trip_bkg"));
		assertEquals("4", config("config.properties").getProperty("trip_music"));
		assertEquals(R.drawable.xiatian, background(album.findViewById(R.id.relativelayout_main)));
		assertEquals(R.drawable.switch_xiatian, background(album.findViewById(R.id.imageSwitcher1)));
		// Reopening the panel preselects the stored track.
		Spinner again = (Spinner) openSpinner().findViewById(R.id.spinner2);
		assertEquals(4, again.getSelectedItemPosition());

		// Opening home stores its own default background 0 and leaves trip's value alone.
		albumWindow home = PhotosTest.openAlbum("home");
		assertEquals(R.drawable.moreng, background(home.findViewById(R.id.relativelayout_main)));
		assertEquals("0", config("config.properties").getProperty("home_bkg"));
		assertEquals("2", config("config.properties").getProperty("trip_bkg"));
	}

	private static AlertDialog tapUnlock(spinneralbumn panel) {
		panel.findViewById(R.id.button_jifen).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void fiftyPointsUnlockMoreChoices() throws Exception {
		spinneralbumn panel = openSpinner();
		TextView balance = (TextView) panel.findViewById(R.id.textview_jifen);
		assertEquals("积分余额:0", balance.getText().toString());
		// The balance label follows points awarded while the panel is open.
		PointsManager.getInstance(panel).awardPoints(49);
		assertEquals("积分余额:49", balance.getText().toString());
		// With 49 of the 50 needed points, the unlock dialog says no points can be had and the
		// flag stays lock.
		assertTrue(message(tapUnlock(panel)).contains("无法获得积分"));
		assertEquals("lock", config("config_flag.properties").getProperty("jifen_flag"));

		PointsManager.getInstance(panel).awardPoints(1);
		AlertDialog confirm = tapUnlock(panel);
		assertEquals("确定消费50积分解锁主题吗？", message(confirm));
		// Confirming spends 50 points: 50 - 50 leaves a balance of 0, and the flag becomes unlock.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("unlock", config("config_flag.properties").getProperty("jifen_flag"));
		assertEquals("积分余额:0", balance.getText().toString());
		panelScreen.pause().stop().destroy();

		spinneralbumn unlocked = openSpinner();
		// Once unlocked there are five backgrounds and eleven tracks, one per entry of
		// MusicService's list.
		assertEquals(5, count(unlocked, R.id.spinner1));
		assertEquals(11, count(unlocked, R.id.spinner2));
		assertEquals("已经解锁！", message(tapUnlock(unlocked)));
		PointsManager.getInstance(unlocked).awardPoints(5);
		assertEquals("积分余额:5", ((TextView) unlocked.findViewById(R.id.textview_jifen)).getText().toString());
		// The destroyed panel's label no longer changes.
		assertEquals("积分余额:0", balance.getText().toString());
	}

	@Test
	public void homeButtonFadesToolsInAndOut() throws Exception {
		View[] tools = { album.findViewById(R.id.button_new), album.findViewById(R.id.button_delete),
				album.findViewById(R.id.button_music) };
		for (View tool : tools)
			assertEquals(View.INVISIBLE, tool.getVisibility());
		album.findViewById(R.id.button_home).performClick();
		// Tools start invisible; the first home tap fades them in, and the wait also covers their
		// animation clearing, while the second tap fades them out.
		for (View tool : tools)
			until(() -> tool.getVisibility() == View.VISIBLE && tool.getAnimation() == null);
		album.findViewById(R.id.button_home).performClick();
		for (View tool : tools)
			until(() -> tool.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void helpShowsHelpTextAndBackCloses() {
		album.findViewById(R.id.button_help).performClick();
		assertEquals(album.getString(R.string.text_help), message(ShadowAlertDialog.getLatestAlertDialog()));
		album.findViewById(R.id.button_fanhui).performClick();
		assertTrue(album.isFinishing());
	}
}
