/*
 * Runs MxThemeSettings.preferenceInit once and reads back the theme preferences. It checks the
 * existence flag and that each of the ten seeded keys holds both the expected value and the
 * expected Java type.
 */
package com.syvalin.mxlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.ralbetro.copier_lib.core.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The theme defaults are seeded by id arithmetic over three groups of strings; each key must get its own type and default. */
@RunWith(RobolectricTestRunner.class)
public class ThemeDefaultsTest {

	@Test
	public void preferenceInitSeedsEveryKeyWithItsTypeAndDefault() {
		MxThemeSettings.preferenceInit(RuntimeEnvironment.getApplication());
		SharedPreferences sp = DataManager.getThemeSharedPreferences(RuntimeEnvironment.getApplication());
		assertTrue(sp.getBoolean(DataManager.ThemeSharedPreferencesExits, false));
		// The map also holds the existence flag, so ten seeded keys plus that flag make eleven
		// entries.
		assertEquals(10, sp.getAll().size() - 1);
		assertEquals("default", sp.getString("mx_list_background", null));
		assertEquals("0", sp.getString("mx_list_background_update", null));
		assertEquals("0", sp.getString("mx_list_background_slide", null));
		assertEquals("theme/partlycloudy.smax", sp.getString("mx_list_effecttype", null));
		assertEquals("null", sp.getString("mx_list_toucheffecttype", null));
		// Read through getAll so that the stored type is checked: a Boolean here and an Integer
		// for the count and margins below, while the string keys hold text even for "0" and
		// "null".
		assertEquals(Boolean.TRUE, sp.getAll().get("mx_check_sound"));
		assertEquals(Boolean.TRUE, sp.getAll().get("mx_check_enableclock"));
		assertEquals(0, sp.getAll().get("image_count"));
		assertEquals(40, sp.getAll().get("foreground_clock_leftMargin"));
		assertEquals(40, sp.getAll().get("foreground_clock_topMargin"));
	}
}
