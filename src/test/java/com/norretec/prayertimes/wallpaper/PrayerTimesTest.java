/*
 * Calculates Cairo's six times at offset +2 for one fixed date, under each method and school, and
 * checks them as HH:mm strings. The JVM runs in UTC, so the expected strings are Cairo local
 * times, which shows the returned timestamps already carry the zone offset. Other tests cover a
 * southern-hemisphere Asr, a one-hour daylight shift in both Isha branches, and when
 * needsRecalculate asks for new times.
 */
package com.norretec.prayertimes.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norretec.prayertimes.wallpaper.PrayerTimes.CALCULATION_METHOD;
import com.norretec.prayertimes.wallpaper.PrayerTimes.CALCULATION_SCHOOL;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The times for Cairo (UTC+2) on 2026-12-16, as the engine asks for them. */
public class PrayerTimesTest {
  private static final double LATITUDE = 30.0444;
  private static final double LONGITUDE = 31.2357;
  private TimeZone deviceZone;
  private long day;

  @Before
  public void setUp() throws Exception {
    deviceZone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    // Parsed in the default zone, so it must follow setDefault; day is therefore noon UTC on the
    // date.
    day = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-16 12:00").getTime();
  }

  @After
  public void tearDown() {
    TimeZone.setDefault(deviceZone);
  }

  /**
   * Uses Cairo, the fixed day and offset 2, varying only method, school and daylight.
   */
  private PrayerTimes calculate(CALCULATION_METHOD method, CALCULATION_SCHOOL school, boolean dst) {
    PrayerTimes times = new PrayerTimes();
    times.setCalculationMethod(method);
    times.setCalculationSchool(school);
    times.calculate(LATITUDE, LONGITUDE, day, 2, dst);
    return times;
  }

  /**
   * Formats in the default zone, UTC, which reads the offset-carrying timestamps as local times.
   */
  private static String clock(long timestamp) {
    return new SimpleDateFormat("HH:mm").format(timestamp);
  }

  private static String all(PrayerTimes t) {
    return String.join(" ", clock(t.fajr), clock(t.shurooq), clock(t.dhuhr), clock(t.asr),
        clock(t.maghrib), clock(t.isha));
  }

  @Test
  public void givesTheSixTimesOfAKnownPlaceAndDate() {
    PrayerTimes times = calculate(CALCULATION_METHOD.CALCULATION_METHOD_EGYPT,
        CALCULATION_SCHOOL.CALCULATION_SCHOOL_MAJORITY, false);

    assertEquals("05:12 06:44 11:51 14:39 16:58 18:21", all(times));
  }

  @Test
  public void eachOtherMethodUsesItsOwnFajrAndIshaAndMakkahPutsIshaAfterMaghrib() {
    // Fajr and Isha per method, set against Egypt's 05:12 and 18:21 from the test above.
    String[][] expected = {
      {"CALCULATION_METHOD_NORTHAMERICA", "05:34", "18:09"},
      {"CALCULATION_METHOD_KARACHI", "05:19", "18:23"},
      {"CALCULATION_METHOD_WORLD", "05:19", "18:18"},
      {"CALCULATION_METHOD_MAKKAH", "05:14", "18:28"},
    };
    for (String[] row : expected) {
      PrayerTimes times = calculate(CALCULATION_METHOD.valueOf(row[0]),
          CALCULATION_SCHOOL.CALCULATION_SCHOOL_MAJORITY, false);
      assertEquals(row[0], row[1] + " " + row[2], clock(times.fajr) + " " + clock(times.isha));
    }
    PrayerTimes makkah = calculate(CALCULATION_METHOD.CALCULATION_METHOD_MAKKAH,
        CALCULATION_SCHOOL.CALCULATION_SCHOOL_MAJORITY, false);
    // Makkah's Isha is exactly 90 minutes after Maghrib, in milliseconds.
    assertEquals(90 * 60 * 1000, makkah.isha - makkah.maghrib);
  }

  @Test
  public void asrCountsTheNoonShadowAlsoWhereTheSunPassesOnTheOtherSideOfTheZenith() {
    // Sydney (UTC+10) in December: the noon sun stands north of the zenith.
    PrayerTimes sydney = new PrayerTimes();
    sydney.calculate(-33.8688, 151.2093, day, 10, false);

    // Sydney's Asr at 15:36 shows the shadow rule holds when the noon sun is on the northern side.
    assertEquals("11:51 15:36", clock(sydney.dhuhr) + " " + clock(sydney.asr));
  }

  @Test
  public void hanafiAsrComesLaterThanTheMajoritys1439() {
    // Hanafi under WORLD gives 15:21, later than the 14:39 Majority Asr from the first test.
    assertEquals("15:21", clock(calculate(CALCULATION_METHOD.CALCULATION_METHOD_WORLD,
        CALCULATION_SCHOOL.CALCULATION_SCHOOL_HANAFI, false).asr));
  }

  @Test
  public void daylightSavingMovesEveryTimeOneHourLaterInBothIshaBranches() {
    // WORLD covers the angle-based Isha and MAKKAH the fixed interval after Maghrib, so both
    // branches get the daylight hour.
    for (CALCULATION_METHOD method : new CALCULATION_METHOD[] {
        CALCULATION_METHOD.CALCULATION_METHOD_WORLD, CALCULATION_METHOD.CALCULATION_METHOD_MAKKAH}) {
      PrayerTimes winter = calculate(method, CALCULATION_SCHOOL.CALCULATION_SCHOOL_MAJORITY, false);
      PrayerTimes summer = calculate(method, CALCULATION_SCHOOL.CALCULATION_SCHOOL_MAJORITY, true);
      long hour = 60 * 60 * 1000;
      assertEquals(method + " fajr", hour, summer.fajr - winter.fajr);
      assertEquals(method + " shurooq", hour, summer.shurooq - winter.shurooq);
      assertEquals(method + " dhuhr", hour, summer.dhuhr - winter.dhuhr);
      assertEquals(method + " asr", hour, summer.asr - winter.asr);
      assertEquals(method + " maghrib", hour, summer.maghrib - winter.maghrib);
      assertEquals(method + " isha", hour, summer.isha - winter.isha);
    }
  }

  @Test
  public void needsRecalculateOnlyOnANewDay() {
    PrayerTimes times = new PrayerTimes();
    // A fresh object has calculated nothing, so it always asks for a calculation.
    assertTrue(times.needsRecalculate(day));

    times.calculate(LATITUDE, LONGITUDE, day, 2, false);

    // day is noon UTC, so +11 hours is 23:00 on the same date and +12 hours is midnight of the
    // next, the first moment it asks again.
    assertFalse(times.needsRecalculate(day + 11 * 60 * 60 * 1000));
    assertTrue(times.needsRecalculate(day + 12 * 60 * 60 * 1000));
  }
}
