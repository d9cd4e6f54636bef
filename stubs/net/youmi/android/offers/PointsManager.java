/*
 * Stand-in for the offers SDK's PointsManager, which can't be had here. It answers unpaid: each
 * install starts with 0 points, and only awardPoints, which the app never calls, raises them.
 */
package net.youmi.android.offers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PointsManager {

	private static PointsManager instance;
	private final Context app;
	private final List<PointsChangeNotify> notifies = new ArrayList<PointsChangeNotify>();
	private int points;

	private PointsManager(Context app) {
		this.app = app;
	}

	/** One manager per installed application: a new install starts at 0 points. */
	public static synchronized PointsManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.app != app)
			instance = new PointsManager(app);
		return instance;
	}

	public int queryPoints() {
		return points;
	}

	public void registerNotify(PointsChangeNotify notify) {
		notifies.add(notify);
	}

	public void unregisterNotify(PointsChangeNotify notify) {
		notifies.remove(notify);
	}

	public boolean spendPoints(int amount) {
		if (amount > points)
			return false;
		setPoints(points - amount);
		return true;
	}

	public void awardPoints(int amount) {
		setPoints(points + amount);
	}

	private void setPoints(int balance) {
		points = balance;
		for (PointsChangeNotify notify : notifies)
			notify.onPointBalanceChange(points);
	}
}
