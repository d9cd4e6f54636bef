/*
 * Stand-in for the offers SDK's points listener, which can't be had here.
 */
package net.youmi.android.offers;

public interface PointsChangeNotify {

	void onPointBalanceChange(int pointsBalance);
}
