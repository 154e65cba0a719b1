/*
 * Runs MainService's engine through Preview as the wallpaper system would, then checks the drawn
 * frame, the location line and times, the city and country lookups, and the prayer notifications.
 * Most tests pin a Cairo location and store a fixed zone from zonePutting, which places a chosen
 * prayer a set number of minutes before now. That makes highlighting and notification windows
 * predictable without moving the clock. setUp puts the JVM in UTC and resets MainService's static
 * notificationShown before each test, and tearDown restores the device zone.
 */
package com.norretec.prayertimes.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Address;
import android.location.Geocoder;
import android.text.format.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.ToLongFunction;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine as the wallpaper system runs it: the frame, the location, the city lookup, the
 * notifications and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainServiceTest {
  /**
   * Expected text colours for an ordinary prayer time and for the highlighted current one,
   * compared with the colours FrameSurface records for each drawn text.
   */
  private static final int NORMAL = 0xFF22AA22;
  private static final int HIGHLIGHT = 0xFFAA2222;
  /**
   * Expected notification sound URIs, the first for most prayers and the second for fajr, compared
   * as strings with notification.sound.
   */
  private static final String ADHAN = "android.resource://com.norretec.prayertimes.wallpaper/2130968576";
  private static final String ADHAN_FAJR = "android.resource://com.norretec.prayertimes.wallpaper/2130968577";
  /**
   * Held so tearDown can restore it, since setUp changes the default zone for the whole JVM.
   */
  private TimeZone deviceZone;

  /** The geocoder's answer: Robolectric's own geocoder answers each new instance with nothing. */
  @Implements(Geocoder.class)
  public static class AddressGeocoder {
    /**
     * Shared by every Geocoder instance, so a test sets it before the engine starts any lookup.
     */
    static Address address;

    /**
     * Reports the geocoder as available, so the app goes ahead with a reverse lookup.
     */
    @Implementation
    protected static boolean isPresent() {
      return true;
    }

    /**
     * Ignores the coordinates and maxResults and answers with the one stored address; List.of
     * throws on null, so address must be set first.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
      return List.of(address);
    }
  }

  @Before
  public void setUp() {
    deviceZone = TimeZone.getDefault();
    // The clock strings formatted here and those drawn by the app then share one zone, whatever
    // the host's zone is.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    ReflectionHelpers.setStaticField(MainService.class, "notificationShown", 0L);
  }

  @After
  public void tearDown() {
    TimeZone.setDefault(deviceZone);
  }

  /** Cairo, MWL and Majority, with the fixed zone that puts the prayer minutesAgo before now. */
  private static Map<String, String> cairoWith(ToLongFunction<PrayerTimes> prayer, int minutesAgo) {
    // Copied into a HashMap so callers can add or replace keys, as the sound-per-prayer test does.
    // Values are the string codes the settings screen stores.
    Map<String, String> preferences = new HashMap<>(Map.of("location_type", "1",
        "latitude", "30.0444", "longitude", "31.2357", "timezone_type", "1",
        "calculation_method", "4", "calculation_school", "1", "label_language", "1",
        "number_style", "0"));
    preferences.put("timezone", zonePutting(prayer, minutesAgo));
    return preferences;
  }

  /**
   * Calculates Cairo's times at offset 0, then returns the offset in hours that moves the chosen
   * prayer to minutesAgo before now. Example: now 12:00 UTC, dhuhr at offset 0 at 09:55,
   * minutesAgo 5 gives (12:00 − 0:05 − 09:55) = 2 hours, so "2.0". A negative minutesAgo puts the
   * prayer in the future. The result relies on a zone offset shifting every time by exactly that
   * many hours.
   */
  private static String zonePutting(ToLongFunction<PrayerTimes> prayer, int minutesAgo) {
    PrayerTimes times = new PrayerTimes();
    long now = System.currentTimeMillis();
    times.calculate(30.0444, 31.2357, now, 0, false);
    return String.valueOf((now - minutesAgo * 60000L - prayer.applyAsLong(times)) / 3600000.0);
  }

  /**
   * Formats in the JVM default zone (UTC here) with Android's DateFormat pattern letters; expected
   * drawn texts are built with it.
   */
  private static String clock(String pattern, long time) {
    return DateFormat.format(pattern, time).toString();
  }

  @Test
  public void drawsClockLabelsAndTimesHighlightsTheCurrentPrayerAndAddsTheInfoBlock()
      throws Exception {
    // Dhuhr five minutes ago makes it the current prayer, so its time should be drawn in
    // HIGHLIGHT.
    Preview.storePreferences(cairoWith(times -> times.dhuhr, 5));
    long before = System.currentTimeMillis();
    MainService.MainEngine engine = Preview.start(1080, 1920);
    Drawer drawer = Preview.drawer(engine);
    Map<String, Integer> texts = Preview.surface(engine).texts;

    // texts is a LinkedHashMap kept in draw order, so its first key is the clock.
    String drawnClock = texts.keySet().iterator().next();
    // The minute may turn between reading the clock and drawing, so either minute is accepted.
    assertTrue(drawnClock, drawnClock.equals(clock("kk:mm", before))
        || drawnClock.equals(clock("kk:mm", System.currentTimeMillis())));
    for (String label : new String[] {"Fajr", "Shurooq", "Dhuhr", "Asr", "Maghrib", "Isha"}) {
      assertTrue(label, texts.containsKey(label));
    }
    for (long time : new long[] {drawer.fajr, drawer.shurooq, drawer.asr, drawer.maghrib,
        drawer.isha}) {
      assertEquals(clock("kk:mm", time), NORMAL, (int) texts.get(clock("kk:mm", time)));
    }
    assertEquals(HIGHLIGHT, (int) texts.get(clock("kk:mm", drawer.dhuhr)));
    // A pixel inside the background image and clear of any text must be opaque with a strong green
    // channel, so the image is drawn at full strength.
    int image = Preview.surface(engine).frame.getPixel(400, 1030); // inside the image, off text
    assertTrue("background image at full strength: " + Integer.toHexString(image),
        Color.alpha(image) == 0xFF && Color.green(image) >= 0x66);
    assertFalse(texts.containsKey("Calculation method: MWL"));

    // show_info is stored as a boolean; one second of running draws the next frame with the info
    // block added.
    Preview.storePreferences(Map.of("show_info", "true"));
    Preview.run(1);

    assertTrue(texts.containsKey("Calculation method: MWL"));
    assertTrue(texts.containsKey("School of law: Majority"));
  }

  @Test
  public void fixedLocationGivesTheLocationLineQiblaAndTimesAndABadLatitudeClearsThem()
      throws Exception {
    Preview.storePreferences(cairoWith(times -> times.dhuhr, 60));
    MainService.MainEngine engine = Preview.start(1080, 1920);
    Drawer drawer = Preview.drawer(engine);

    assertEquals("Location: 30.0444:31.2357", drawer.getCity());
    // The drawn location line adds the qibla bearing in degrees after the coordinates.
    assertTrue(Preview.surface(engine).texts.containsKey("Location: 30.0444:31.2357 (136.0\u00B0)"));
    assertTrue(drawer.fajr > 0 && drawer.dhuhr > 0 && drawer.isha > 0);

    // A latitude that does not parse as a number makes the location unknown on the next frame and
    // zeroes all six times.
    Preview.storePreferences(Map.of("latitude", "north"));
    Preview.run(1);

    assertEquals("Location unknown", drawer.getCity());
    assertTrue(Preview.surface(engine).texts.containsKey("Location unknown"));
    assertEquals(0, drawer.fajr + drawer.shurooq + drawer.dhuhr + drawer.asr + drawer.maghrib
        + drawer.isha);
  }

  @Test
  public void deviceLocationIsTakenFromTheProviderAndFollowed() throws Exception {
    // No location_type is stored, so its default "0" applies and the location comes from the
    // provider.
    Preview.giveLocation(30.0444, 31.2357);
    MainService.MainEngine engine = Preview.start(1080, 1920);
    Drawer drawer = Preview.drawer(engine);

    assertEquals("Location: 30.0444:31.2357", drawer.getCity());
    long cairoDhuhr = drawer.dhuhr;
    assertTrue(cairoDhuhr > 0);
    // Lets the first lookups finish before the move, so their results don't land after the Karachi
    // ones.
    Preview.settle();

    Preview.moveTo(24.8607, 67.0011);
    Preview.settle();
    Preview.run(1);

    // After the move, the line carries a country name with the new coordinates, and the qibla
    // bearing is recalculated for Karachi.
    assertEquals("Pakistan 24.8607:67.0011", drawer.getCity());
    assertTrue(drawer.dhuhr != cairoDhuhr);
    assertTrue(Preview.surface(engine).texts.containsKey("Pakistan 24.8607:67.0011 (267.8\u00B0)"));
  }

  @Test
  public void withoutALocationTheLineReadsUnknownAndTheTimesAreZero() throws Exception {
    Drawer drawer = Preview.drawer(Preview.start(1080, 1920));

    assertEquals("Location unknown", drawer.getCity());
    assertEquals(0, drawer.fajr + drawer.shurooq + drawer.dhuhr + drawer.asr + drawer.maghrib
        + drawer.isha);
  }

  @Test
  @Config(shadows = AddressGeocoder.class)
  public void cityLookupNamesThePlaceAndItsCountryPicksMethodAndSchool() throws Exception {
    Address riyadh = new Address(Locale.ENGLISH);
    riyadh.setLocality("Riyadh");
    riyadh.setAdminArea("Riyadh Province");
    riyadh.setCountryName("Saudi Arabia");
    riyadh.setCountryCode("SA");
    AddressGeocoder.address = riyadh;
    Preview.giveLocation(24.7136, 46.6753);
    Drawer drawer = Preview.drawer(Preview.start(1080, 1920));
    Preview.settle();

    // The city line joins locality, admin area and country name with spaces, and the country code
    // SA selects Makkah and Majority.
    assertEquals("Riyadh Riyadh Province Saudi Arabia", drawer.getCity());
    assertEquals("Makkah", drawer.infoCalculationMethod);
    assertEquals("Majority", drawer.infoSchoolOfLaw);
  }

  @Test
  public void aPrayerInItsWindowIsAnnouncedWithItsAdhanAndTappingClearsIt() throws Exception {
    // Fajr five minutes ago falls inside its window, so starting the engine alone posts exactly
    // one notification.
    Preview.storePreferences(cairoWith(times -> times.fajr, 5));
    MainService.MainEngine engine = Preview.start(1080, 1920);

    assertEquals(1, Preview.notifications().size());
    Notification notification = Preview.notifications().get(0);
    assertEquals("Fajr", notification.tickerText.toString());
    assertEquals("It is time for Fajr",
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(ADHAN_FAJR, notification.sound.toString());

    // this$0 is the inner engine's reference to its enclosing MainService.
    MainService service = ReflectionHelpers.getField(engine, "this$0");
    service.onStartCommand(null, 0, 2); // the system restarts the sticky service
    assertEquals(1, Preview.notifications().size());
    // Delivering the intent saved in the notification's content intent acts as the tap and must
    // clear it.
    service.onStartCommand(shadowOf(notification.contentIntent).getSavedIntent(), 0, 1);

    assertEquals(0, Preview.notifications().size());
  }

  @Test
  public void eachPrayerIsAnnouncedInItsOwnSoundAndClearedAfterItsWindow() throws Exception {
    // Rows are the prayer's time, its window in minutes, its Arabic label (label_language "0") and
    // its expected sound. Two minutes inside the window must notify, and two minutes past it must
    // clear. Dhuhr's sound is off through notification_sound_dhuhr "0", so it expects no URI and
    // DEFAULT_ALL; the others expect their URI with only vibrate and lights as defaults.
    Object[][] prayers = {
      {(ToLongFunction<PrayerTimes>) times -> times.fajr, 45, "الفجر", ADHAN_FAJR},
      {(ToLongFunction<PrayerTimes>) times -> times.dhuhr, 15, "الظهر", null},
      {(ToLongFunction<PrayerTimes>) times -> times.asr, 15, "العصر", ADHAN},
      {(ToLongFunction<PrayerTimes>) times -> times.maghrib, 5, "المغرب", ADHAN},
      {(ToLongFunction<PrayerTimes>) times -> times.isha, 15, "العشاء", ADHAN},
    };
    // Fajr an hour ahead puts no prayer inside a window at start, so nothing is posted.
    Map<String, String> preferences = cairoWith(times -> times.fajr, -60);
    preferences.put("label_language", "0");
    preferences.put("notification_sound_dhuhr", "0");
    Preview.storePreferences(preferences);
    MainService.MainEngine engine = Preview.start(1080, 1920);
    assertEquals(0, Preview.notifications().size());

    for (Object[] prayer : prayers) {
      @SuppressWarnings("unchecked")
      ToLongFunction<PrayerTimes> time = (ToLongFunction<PrayerTimes>) prayer[0];
      int window = (Integer) prayer[1];
      String label = (String) prayer[2];
      String sound = (String) prayer[3];
      // Each change of the stored zone moves the prayer against now; one second of running makes
      // the engine recalculate and update the notification.
      Preview.storePreferences(Map.of("timezone", zonePutting(time, window - 2)));
      Preview.run(1);

      assertEquals(label, 1, Preview.notifications().size());
      Notification notification = Preview.notifications().get(0);
      assertEquals(label, notification.tickerText.toString());
      assertEquals(label, sound, notification.sound == null ? null : notification.sound.toString());
      assertEquals(label, sound == null ? Notification.DEFAULT_ALL
          : Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, notification.defaults);

      Preview.storePreferences(Map.of("timezone", zonePutting(time, window + 2)));
      Preview.run(1);

      assertEquals(label + " cleared", 0, Preview.notifications().size());
    }

    Preview.storePreferences(Map.of("timezone", zonePutting(times -> times.isha, 1)));
    Preview.run(1);
    assertEquals(1, Preview.notifications().size());
    // Destroying the service must also clear a notification it still shows.
    ReflectionHelpers.<MainService>getField(engine, "this$0").onDestroy();
    assertEquals(0, Preview.notifications().size());
  }

  @Test
  public void theTickDrawsOnceASecondAfterEverySurfaceChangeAndStopsWithTheEngine()
      throws Exception {
    MainService.MainEngine engine = Preview.start(1080, 1920);
    Preview.FrameSurface surface = Preview.surface(engine);
    // A second surface change, with swapped dimensions, must not leave two ticks running: three
    // seconds must give exactly three frames.
    engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 1920, 1080);
    int frames = surface.frames;
    Preview.run(3);

    assertEquals(3, surface.frames - frames);

    // After onDestroy, advancing the clock must draw no more frames.
    engine.onDestroy();
    frames = surface.frames;
    Preview.run(3);

    assertEquals(frames, surface.frames);
  }

  @Test
  public void countryCodePicksTheAutomaticMethodAndSchoolAndAFixedChoiceWins() throws Exception {
    MainService.MainEngine engine = Preview.start(1080, 1920);
    Drawer drawer = Preview.drawer(engine);
    // Rows are country code, expected method and expected school. A null code falls back to MWL
    // and Majority, and the lower-case "eg" still matches Egypt.
    String[][] countries = {
      {null, "MWL", "Majority"}, {"eg", "Egypt", "Hanafi"}, {"US", "ISNA", "Majority"},
      {"CA", "ISNA", "Majority"}, {"PK", "Karachi", "Hanafi"}, {"BD", "Karachi", "Hanafi"},
      {"SA", "Makkah", "Majority"}, {"AE", "Makkah", "Majority"}, {"TR", "MWL", "Hanafi"},
      {"FR", "MWL", "Majority"},
    };
    for (String[] country : countries) {
      // setCountryCode updates the drawer's info at once; the assertion runs without letting the
      // engine tick.
      engine.setCountryCode(country[0]);
      assertEquals(country[0], country[1] + " " + country[2],
          drawer.infoCalculationMethod + " " + drawer.infoSchoolOfLaw);
    }

    // Stored fixed choices override the country's and take effect as soon as they are committed,
    // with no frame in between.
    Preview.storePreferences(Map.of("calculation_method", "3", "calculation_school", "2"));

    assertEquals("Karachi Hanafi", drawer.infoCalculationMethod + " " + drawer.infoSchoolOfLaw);
  }

  @Test
  public void timeFormatAndNumberStyleShapeTheDrawnClock() throws Exception {
    MainService.MainEngine engine = Preview.start(1080, 1920);
    // Rows are time_format, number_style, the Android pattern expected, and the zero digit of the
    // expected digit set.
    String[][] cases = {
      {"12", "0", "h:mm", "0"}, {"1260", "1", "h:mm:ss", "\u0660"},
      {"24", "2", "kk:mm", "\u06F0"}, {"2460", "0", "kk:mm:ss", "0"},
    };
    for (String[] style : cases) {
      Preview.storePreferences(Map.of("time_format", style[0], "number_style", style[1]));
      long before = System.currentTimeMillis();
      Preview.run(1);
      List<String> expected = new ArrayList<>();
      // Each second from before to one second after now gives a candidate, since the frame may
      // have been drawn in any of them.
      for (long time = before; time <= System.currentTimeMillis() + 1000; time += 1000) {
        StringBuilder digits = new StringBuilder();
        for (char c : clock(style[2], time).toCharArray()) {
          digits.append(Character.isDigit(c) ? (char) (style[3].charAt(0) + c - '0') : c);
        }
        expected.add(digits.toString());
      }
      String drawnClock = Preview.surface(engine).texts.keySet().iterator().next();
      assertTrue(drawnClock + " in " + expected, expected.contains(drawnClock));
    }
  }
}
