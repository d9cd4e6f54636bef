/*
 * Checks the home screen: each of the four buttons swaps its background to a pressed drawable on
 * touch-down and back on touch-up, the about button opens a dialog with both about texts that its
 * confirm button closes, and the exit button finishes the activity.
 */
package velrovo.huiyixiangce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final MainActivity main = Robolectric.setupActivity(MainActivity.class);

	/**
	 * Sends a single touch event at (1, 1) with the given action, so the down and up states can be
	 * checked separately.
	 */
	private static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	@Test
	public void homeButtonsSwapToPressedImageOnTouch() {
		// Each row holds the button id, its normal background and its pressed background.
		int[][] buttons = { { R.id.button_create, R.drawable.button_edit, R.drawable.button_edit_down },
				{ R.id.button_log, R.drawable.button_open, R.drawable.button_open_down },
				{ R.id.button_guanyu, R.drawable.button_guanyu, R.drawable.button_guanyu_down },
				{ R.id.button_tuichu, R.drawable.button_tuichu, R.drawable.button_tuichu_down } };
		for (int[] b : buttons) {
			View button = main.findViewById(b[0]);
			assertTrue(button.isShown());
			touch(button, MotionEvent.ACTION_DOWN);
			// Backgrounds are compared by the resource id each drawable was created from.
			assertEquals(b[2], shadowOf(button.getBackground()).getCreatedFromResId());
			touch(button, MotionEvent.ACTION_UP);
			assertEquals(b[1], shadowOf(button.getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void aboutShowsBothTextsAndConfirmCloses() {
		main.findViewById(R.id.button_guanyu).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(main.getString(R.string.textview_guanyu1),
				((TextView) about.findViewById(R.id.textView_guanyu1)).getText().toString());
		assertEquals(main.getString(R.string.textview_guanyu2),
				((TextView) about.findViewById(R.id.textView_guanyu2)).getText().toString());
		about.findViewById(R.id.guanyu_confirm).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void exitFinishes() {
		main.findViewById(R.id.button_tuichu).performClick();
		assertTrue(main.isFinishing());
	}
}
