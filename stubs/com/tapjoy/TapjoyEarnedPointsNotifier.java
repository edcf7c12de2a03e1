// Stand-in for the Tapjoy SDK: told when points are earned.
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier {
	void earnedTapPoints(int amount);
}
