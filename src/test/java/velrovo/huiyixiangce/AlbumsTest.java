/*
 * Drives album creation, deletion and opening through the real screens under Robolectric.
 * MainActivity's create button leads to Logtab, whose first tab checks and creates a name and
 * whose second tab deletes checked albums; its open button shows a dialog that lists the albums.
 * Tests seed the database directly with makeAlbum and read it back with albums(), so the checks
 * look at stored rows and not only at what the screens show. StartApp.device() runs before
 * MainActivity is set up and StartApp.settle() after each test. Screens started by an Intent are
 * rebuilt from that Intent, because the runner records started activities instead of launching
 * them.
 */
package velrovo.huiyixiangce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velrovo.huiyixiangce.StartApp.until;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {

	/**
	 * Set up afresh for each test, since JUnit makes a new instance per test method.
	 */
	private MainActivity main;

	@After
	public void settle() throws Exception {
		StartApp.settle();
	}

	@Before
	public void start() {
		StartApp.device();
		main = Robolectric.setupActivity(MainActivity.class);
	}

	/**
	 * Reads album names in cursor order from column 0 of mygetalbumname, closing the cursor before
	 * the helper; tests compare the result with List.of, so order and duplicates both count.
	 */
	static List<String> albums() {
		myDBHelper db = new myDBHelper(RuntimeEnvironment.getApplication());
		db.myopen();
		List<String> names = new ArrayList<String>();
		Cursor cs = db.mygetalbumname();
		while (cs.moveToNext())
			names.add(cs.getString(0));
		cs.close();
		db.myclose();
		return names;
	}

	/**
	 * Seeds an album with mycheck_create for the name, then one myinsert per photo id, so
	 * makeAlbum("b") gives an album with no photos.
	 */
	static void makeAlbum(String name, String... ids) {
		myDBHelper db = new myDBHelper(RuntimeEnvironment.getApplication());
		db.myopen();
		db.mycheck_create(name);
		for (String id : ids)
			db.myinsert(name, id);
		db.myclose();
	}

	/**
	 * Clicks the create button and rebuilds the started Logtab from the Intent that MainActivity
	 * recorded.
	 */
	private Logtab openLogtab() {
		main.findViewById(R.id.button_create).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(Logtab.class, intent).setup().get();
	}

	/**
	 * Types a name, taps OK and returns the error label's text; an empty result means no rule
	 * rejected the name.
	 */
	private String create(Logtab logtab, String name) {
		((EditText) logtab.findViewById(R.id.tab_edittext)).setText(name);
		logtab.findViewById(R.id.tab_button_ok).performClick();
		return ((TextView) logtab.findViewById(R.id.tab_textview2)).getText().toString();
	}

	@Test
	public void createOpensTheNewAlbum() throws Exception {
		Logtab logtab = openLogtab();
		assertEquals("", create(logtab, "旅行2024"));
		// Creating an album starts albumWindow for the new name and finishes Logtab; the start is
		// polled through StartApp.until before it is read.
		until(() -> shadowOf(logtab).peekNextStartedActivity() != null);
		assertTrue(logtab.isFinishing());
		Intent opened = shadowOf(logtab).getNextStartedActivity();
		assertEquals(albumWindow.class.getName(), opened.getComponent().getClassName());
		assertEquals("旅行2024", opened.getStringExtra("album_name"));
		assertEquals(List.of("旅行2024"), albums());
		// Quotes and spaces are plain characters of a name.
		Logtab other = openLogtab();
		create(other, "Tom's \"trip\"");
		until(other::isFinishing);
		assertEquals(List.of("旅行2024", "Tom's \"trip\""), albums());
	}

	@Test
	public void nameRulesShowTheFirstFailingRule() throws Exception {
		Logtab logtab = openLogtab();
		assertEquals(logtab.getString(R.string.no_nameinput), create(logtab, ""));
		// Each of these holds a rejected character; " a@b" also starts with a space yet gets the
		// bad-character message, so that rule is checked before the leading-space rule.
		for (String bad : new String[] { "a/b", "a@b", "a%b", "a^b", " a@b" })
			assertEquals(logtab.getString(R.string.errer_nameimput), create(logtab, bad));
		assertEquals(logtab.getString(R.string.space_nameinput), create(logtab, " ab"));
		// Nine CJK characters and seventeen Latin letters are both too long, while the eight CJK
		// characters below are accepted and close the screen.
		assertEquals(logtab.getString(R.string.maxlength), create(logtab, "一二三四五六七八九"));
		assertEquals(logtab.getString(R.string.maxlength), create(logtab, "abcdefghijklmnopq"));
		assertFalse(logtab.isFinishing());
		// None of the rejected names reached the database.
		assertEquals(List.of(), albums());
		create(logtab, "一二三四五六七八");
		until(logtab::isFinishing);
	}

	@Test
	public void existingNameShowsToastAndOpensNothing() throws Exception {
		makeAlbum("家人");
		Logtab logtab = openLogtab();
		create(logtab, "家人");
		until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("相册名已存在!", ShadowToast.getTextOfLatestToast());
		assertFalse(logtab.isFinishing());
		assertNull(shadowOf(logtab).getNextStartedActivity());
	}

	/**
	 * Waits for the album list's adapter, switches to the delete tab and waits until every row is
	 * laid out, so getChildAt(i) is the row at position i.
	 */
	private ListView deleteTab(Logtab logtab) throws Exception {
		ListView list = (ListView) logtab.findViewById(R.id.tab_listView);
		until(() -> list.getAdapter() != null);
		((TabHost) logtab.findViewById(R.id.tabhost)).setCurrentTab(1);
		until(() -> list.getChildCount() == list.getAdapter().getCount());
		return list;
	}

	@Test
	public void deleteDropsCheckedAlbums() throws Exception {
		File photo = File.createTempFile("photo", ".jpg");
		makeAlbum("a", StartApp.addPhoto(photo), StartApp.addPhoto(photo));
		makeAlbum("b");
		makeAlbum("c's d");
		Logtab logtab = openLogtab();
		ListView list = deleteTab(logtab);
		// Rows follow albums() order: "a" with two photos shows "2 张" and a loaded thumbnail,
		// while "b" with none falls back to drawable a1.
		View rowA = list.getChildAt(0), rowB = list.getChildAt(1);
		assertEquals("a", ((CheckedTextView) rowA.findViewById(R.id.itemChkImageInfo)).getText().toString());
		assertEquals("2 张", ((TextView) rowA.findViewById(R.id.itemTxtImageInfo)).getText().toString());
		assertEquals(Color.WHITE, ((ColorDrawable) rowA.getBackground()).getColor());
		assertTrue(((ImageView) rowA.findViewById(R.id.itemImgImageInfo)).getDrawable() != null);
		assertEquals(R.drawable.a1, shadowOf(((ImageView) rowB.findViewById(R.id.itemImgImageInfo))
				.getDrawable()).getCreatedFromResId());
		// Clicks toggle the checks: a once, b twice (checked, then unchecked), "c's d" once, so OK
		// deletes a and the quoted name and keeps only b.
		list.performItemClick(rowA, 0, 0);
		list.performItemClick(rowB, 1, 1);
		list.performItemClick(rowB, 1, 1);
		list.performItemClick(list.getChildAt(2), 2, 2);
		logtab.findViewById(R.id.tab_button_ok2).performClick();
		until(logtab::isFinishing);
		assertEquals(List.of("b"), albums());
	}

	@Test
	public void deleteWithNothingCheckedDoesNothingAndCancelCloses() throws Exception {
		makeAlbum("a");
		// Tapped before the album list has loaded, while another connection holds the database.
		SQLiteDatabase busy = new myDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		busy.beginTransaction();
		Logtab logtab = openLogtab();
		logtab.findViewById(R.id.tab_button_ok2).performClick();
		busy.endTransaction();
		busy.close();
		deleteTab(logtab);
		logtab.findViewById(R.id.tab_button_ok2).performClick();
		// With the list loaded but nothing checked, tapping delete again leaves the screen open;
		// the sleep and main-looper idle give any background work time to finish before the
		// checks.
		Thread.sleep(100);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(logtab.isFinishing());
		assertEquals(List.of("a"), albums());
		// Each tab's cancel button finishes Logtab.
		logtab.findViewById(R.id.tab_button_cancel2).performClick();
		assertTrue(logtab.isFinishing());
		Logtab other = openLogtab();
		other.findViewById(R.id.tab_button_cancel).performClick();
		assertTrue(other.isFinishing());
	}

	@Test
	public void openListsAlbumsAndOpensTheTappedOne() throws Exception {
		// Album a gets one photo and b none; the dialog must show both rows before the checks.
		makeAlbum("a", StartApp.addPhoto(File.createTempFile("photo", ".png")));
		makeAlbum("b");
		main.findViewById(R.id.button_log).performClick();
		Dialog dialog2 = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog2.findViewById(R.id.dialog2_listView);
		until(() -> list.getAdapter() != null && list.getChildCount() == 2);
		View rowA = list.getChildAt(0);
		assertEquals("a", ((TextView) rowA.findViewById(R.id.dialog2_nameview)).getText().toString());
		assertEquals("1 张", ((TextView) rowA.findViewById(R.id.dialog2_countview)).getText().toString());
		assertEquals(Color.WHITE, ((ColorDrawable) rowA.getBackground()).getColor());
		assertTrue(((ImageView) rowA.findViewById(R.id.dialog2_img)).getDrawable() != null);
		assertEquals(R.drawable.a1, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.dialog2_img))
				.getDrawable()).getCreatedFromResId());
		// Tapping row b starts albumWindow with b as album_name and dismisses the dialog.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(albumWindow.class.getName(), opened.getComponent().getClassName());
		assertEquals("b", opened.getStringExtra("album_name"));
		assertFalse(dialog2.isShowing());
	}

	@Test
	public void openWithNoAlbumShowsTheHint() throws Exception {
		main.findViewById(R.id.button_log).performClick();
		FrameLayout frame = (FrameLayout) ShadowDialog.getLatestDialog().findViewById(R.id.framelayout_log);
		// With no albums the frame gains a second child, a TextView whose text holds the no-album
		// hint.
		until(() -> frame.getChildCount() == 2);
		assertTrue(((TextView) frame.getChildAt(1)).getText().toString().contains("没有相册"));
	}
}
