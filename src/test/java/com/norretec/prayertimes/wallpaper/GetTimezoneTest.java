/*
 * Checks where the engine's time zone comes from: looked up from the device location when the zone
 * setting is automatic, or taken from the stored timezone and daylight settings when it is fixed.
 * Each test starts the engine through Preview and calls settle so the background lookups finish.
 * It then compares the drawer's reported zone and its dhuhr with a PrayerTimes computed directly
 * for the same place and zone. The dhuhr values must match to the millisecond, so the engine has
 * to pass exactly these inputs to the calculation.
 */
package com.norretec.prayertimes.wallpaper;

import static org.junit.Assert.assertEquals;

import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/** The time zone, looked up by location (the geonames stand-in) or fixed in the settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GetTimezoneTest {
  /**
   * Reference dhuhr for the current moment, with the zone offset given in hours, for example 5.5
   * for Delhi.
   */
  private static long dhuhr(double latitude, double longitude, double zone, boolean daylight) {
    PrayerTimes times = new PrayerTimes();
    times.calculate(latitude, longitude, System.currentTimeMillis(), zone, daylight);
    return times.dhuhr;
  }

  @Test
  public void automaticZoneComesFromTheLookupAndTheTimesMoveWithIt() throws Exception {
    Preview.giveLocation(30.0444, 31.2357);
    MainService.MainEngine engine = Preview.start(1080, 1920);
    Drawer drawer = Preview.drawer(engine);
    Preview.settle();

    // Cairo's daylight flag is read from the JVM zone data for today, so the expected dhuhr holds
    // in either season.
    boolean cairoDaylight = TimeZone.getTimeZone("Africa/Cairo").inDaylightTime(new Date());
    assertEquals("2.0", drawer.infoTimezone);
    assertEquals(String.valueOf(cairoDaylight), drawer.infoDaylightSaving);
    assertEquals(dhuhr(30.0444, 31.2357, 2, cairoDaylight), drawer.dhuhr);
    assertEquals("Egypt 30.0444:31.2357", drawer.getCity());
    assertEquals("EG", drawer.infoCountryCode);

    Preview.moveTo(24.8607, 67.0011);
    Preview.settle();

    // Karachi is expected as 5.0 with daylight off, so the automatic zone follows the new location
    // rather than keeping Cairo's.
    assertEquals("5.0", drawer.infoTimezone);
    assertEquals(dhuhr(24.8607, 67.0011, 5, false), drawer.dhuhr);

    ShadowSystemClock.advanceBy(Duration.ofMinutes(5)); // the provider's update interval
    Preview.moveTo(28.6139, 77.2090);
    Preview.settle();

    assertEquals("5.5", drawer.infoTimezone);
    assertEquals(dhuhr(28.6139, 77.2090, 5.5, false), drawer.dhuhr);
  }

  @Test
  public void fixedZoneUsesTheTimezoneAndDaylightSettings() throws Exception {
    // timezone_type "1" selects the fixed zone, and storePreferences stores "true" as a boolean.
    // The Cairo location is still given, to show that it does not displace the fixed offset of 5.
    Preview.storePreferences(Map.of("timezone_type", "1", "timezone", "5", "daylight", "true"));
    Preview.giveLocation(30.0444, 31.2357);
    MainService.MainEngine engine = Preview.start(1080, 1920);
    Drawer drawer = Preview.drawer(engine);
    Preview.settle();

    assertEquals("5.0", drawer.infoTimezone);
    assertEquals("true", drawer.infoDaylightSaving);
    assertEquals(dhuhr(30.0444, 31.2357, 5, true), drawer.dhuhr);
  }
}
