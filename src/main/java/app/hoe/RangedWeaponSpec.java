/*
 * Adds spread and cooldown to a weapon spec, with RANGED as the default mode.
 */
package app.hoe;

import app.ArmorStandState;

public interface RangedWeaponSpec extends WeaponSpec {
	double getSpread();
	double getCooldown();
	default ArmorStandState getMode() {
		return ArmorStandState.RANGED;
	}
}
