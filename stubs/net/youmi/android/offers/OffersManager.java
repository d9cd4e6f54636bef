/*
 * Stand-in for the offers SDK's OffersManager, which can't be had here. No offers are served: the
 * offers wall is a plain dialog that says so.
 */
package net.youmi.android.offers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class OffersManager {

	private static OffersManager instance;

	public static synchronized OffersManager getInstance(Context context) {
		if (instance == null)
			instance = new OffersManager();
		return instance;
	}

	public void onAppLaunch() {
	}

	public void onAppExit() {
	}

	public void showOffersWallDialog(Activity activity) {
		new AlertDialog.Builder(activity).setTitle("积分墙")
				.setMessage("暂无可做的任务，无法获得积分。")
				.setPositiveButton("确定", null).show();
	}
}
