/*
 * Scoped ranged weapons add a zoom factor and aim time and switch the default mode to SCOPED.
 */
package app.hoe;

import app.ArmorStandState;

public interface ScopedWeaponSpec extends RangedWeaponSpec {
	double getZoomFactor();
	double getAimTime();
	@Override
	default ArmorStandState getMode() {
		return ArmorStandState.SCOPED;
	}
}
