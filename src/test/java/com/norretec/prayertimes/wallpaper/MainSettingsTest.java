/*
 * Opens MainSettings as an activity and checks that each key MainService reads has a titled
 * preference whose value matches the code's fallback, then that an edit reaches the shared file.
 * Checkbox preferences are compared by their checked state, others by the string already stored
 * under their key. The file is the one named by Preview.PREFERENCES, the same one the service is
 * fed from.
 */
package com.norretec.prayertimes.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen the wallpaper picker opens. */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {
  /** Every key MainService reads, with the default the code falls back to. */
  private static final String[][] KEYS = {
    {"location_type", "0"}, {"location_tracking", "1"}, {"latitude", "46.395803"},
    {"longitude", "17.834487"}, {"timezone_type", "0"}, {"timezone", "1"}, {"daylight", "false"},
    {"notification_sound_fajr", "1"}, {"notification_sound_dhuhr", "1"},
    {"notification_sound_asr", "1"}, {"notification_sound_maghrib", "1"},
    {"notification_sound_isha", "1"}, {"calculation_method", "0"}, {"calculation_school", "0"},
    {"number_style", "1"}, {"time_format", "24"}, {"label_language", "0"}, {"color_scheme", "0"},
    {"show_info", "false"},
  };

  @Test
  @SuppressWarnings("deprecation")
  public void showsEveryPreferenceWithTheCodesDefaultsAndStoresAnEdit() {
    // setup() runs the activity through its lifecycle so its preferences exist and are bound
    // before they are looked up.
    MainSettings settings = Robolectric.buildActivity(MainSettings.class).setup().get();
    SharedPreferences stored =
        settings.getSharedPreferences(Preview.PREFERENCES, Context.MODE_PRIVATE);

    for (String[] key : KEYS) {
      Preference preference = settings.findPreference(key[0]);
      assertNotNull(key[0], preference);
      assertFalse(key[0], preference.getTitle().toString().isEmpty());
      // A list or text preference with no stored default would read as null and fail against
      // "null" in the comparison.
      Object value = preference instanceof CheckBoxPreference
          ? ((CheckBoxPreference) preference).isChecked()
          : stored.getString(key[0], null);
      assertEquals(key[0], key[1], String.valueOf(value));
    }

    ListPreference timeFormat = (ListPreference) settings.findPreference("time_format");
    assertEquals("24 hours", timeFormat.getEntry());
    // Setting the value writes it straight through, so the read below sees "1260" without a commit
    // from the test.
    timeFormat.setValue("1260");

    assertEquals("1260", stored.getString("time_format", null));
  }
}
