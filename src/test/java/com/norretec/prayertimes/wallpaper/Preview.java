/*
 * Plays the wallpaper system's part for the app under Robolectric and serves as a shared toolkit
 * for the other tests. storePreferences and the location methods set up the device. start builds
 * the service and engine around a FrameSurface that records each frame's texts and colours. settle
 * and run let background lookups finish and the main looper tick. The preview test combines these,
 * reading pref.* system properties, then writes the last frame and the settings screen to PNG
 * files and prints the posted notifications.
 */
package com.norretec.prayertimes.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;
import com.android.internal.view.BaseSurfaceHolder;
import geonames.TimezoneServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the wallpaper system's part for the app under Robolectric, and no more. It
 * creates the service and its engine, gives the engine a surface and makes it visible, and gives
 * the device a location; the app does the rest.
 *
 * <pre>mvn test -Dtest=Preview -Dlatitude=30.0444 -Dlongitude=31.2357 -Dpref.label_language=1</pre>
 *
 * Writes target/wallpaper.png (the last frame) and target/settings.png (the settings screen) and
 * prints each notification posted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Preview {
  /**
   * Name of the shared preferences file, used both here and by MainSettingsTest to read what the
   * settings screen stores.
   */
  static final String PREFERENCES = "Islamic_Wallpaper_Preferences";

  /**
   * The surface the wallpaper system hands the engine: its canvas draws into a bitmap, and keeps
   * each text of the last frame with the colour it was drawn in, and counts the frames.
   */
  static final class FrameSurface extends Surface {
    /**
     * Never cleared between frames, so pixels a frame does not paint keep their earlier values.
     */
    final Bitmap frame;
    /**
     * Insertion-ordered, so the first key is the first text of the frame; a text drawn twice keeps
     * its first position and the later colour.
     */
    final Map<String, Integer> texts = new LinkedHashMap<>();
    /**
     * Counted once per lockCanvas, so it counts frames the engine began.
     */
    int frames;

    FrameSurface(int width, int height) {
      frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public boolean isValid() {
      // Always valid, so the engine never skips a frame for a missing surface.
      return true;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
      frames++;
      // Texts are reset per frame, so the map holds only the last frame's texts.
      texts.clear();
      return new Canvas(frame) {
        @Override
        public void drawText(String text, float x, float y, Paint paint) {
          // Only this drawText overload is recorded; text drawn through other overloads reaches
          // the bitmap but not the map.
          texts.put(text, paint.getColor());
          super.drawText(text, x, y, paint);
        }
      };
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
      // the bitmap already holds the frame
    }
  }

  static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  /** Stores preferences as the settings screen saves them: "true" and "false" as booleans. */
  static void storePreferences(Map<String, String> values) {
    // Values of exactly "true" or "false" become booleans and all others strings, numbers
    // included, so "5" is stored as a string. commit writes synchronously, so the app reads the
    // values on its next access.
    SharedPreferences.Editor editor =
        context().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
    for (Map.Entry<String, String> entry : values.entrySet()) {
      if (entry.getValue().equals("true") || entry.getValue().equals("false")) {
        editor.putBoolean(entry.getKey(), Boolean.parseBoolean(entry.getValue()));
      } else {
        editor.putString(entry.getKey(), entry.getValue());
      }
    }
    editor.commit();
  }

  static LocationManager locationManager() {
    return (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
  }

  /** The notifications the app has posted and not cleared. */
  static List<Notification> notifications() {
    NotificationManager manager =
        (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(manager).getAllNotifications();
  }

  static Location networkLocation(double latitude, double longitude) {
    // Stamped with the current wall clock and elapsed realtime, both read when the location is
    // built.
    Location location = new Location(LocationManager.NETWORK_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return location;
  }

  /** The device's last known network location, as the location provider keeps it. */
  static void giveLocation(double latitude, double longitude) {
    // Read as the last known network location, so it must be set before start for the engine's
    // first frame to use it.
    shadowOf(locationManager())
        .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, networkLocation(latitude, longitude));
  }

  /** A new location from the provider, as the device reports it when it moves. */
  static void moveTo(double latitude, double longitude) {
    // Delivered as a fresh fix through the shadow's simulateLocation.
    shadowOf(locationManager()).simulateLocation(networkLocation(latitude, longitude));
  }

  /**
   * Creates the service and its engine as the wallpaper system does, gives the engine a surface of
   * the given size and makes it visible. The engine draws its first frame here.
   */
  static MainService.MainEngine start(int width, int height) throws IOException {
    TimezoneServer.start();
    MainService service = Robolectric.setupService(MainService.class);
    MainService.MainEngine engine = (MainService.MainEngine) service.onCreateEngine();
    BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
    // Installed in the holder before onCreate, so every canvas the engine locks comes from this
    // FrameSurface.
    holder.mSurface = new FrameSurface(width, height);
    engine.onCreate(holder);
    // These engine fields are set the way the wallpaper system sets them once attached and shown;
    // they must be set before onSurfaceChanged for that call to draw the first frame.
    ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
    ReflectionHelpers.setField(engine, "mReportedVisible", true);
    engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
    return engine;
  }

  static Drawer drawer(MainService.MainEngine engine) {
    // Reads the engine's private drawer field, which holds its computed times and info fields.
    return ReflectionHelpers.getField(engine, "drawer");
  }

  static FrameSurface surface(MainService.MainEngine engine) {
    return (FrameSurface) ((BaseSurfaceHolder) engine.getSurfaceHolder()).mSurface;
  }

  /** Waits for the lookups running in the background, then runs what they hand the main looper. */
  static void settle() throws InterruptedException {
    // A task queued on the serial executor runs only after every task queued before it, so its
    // countdown marks those lookups done. Idling the main looper then runs what they posted. A
    // second round catches lookups queued by those results. Each wait gives up after 120 seconds.
    for (int round = 0; round < 2; round++) {
      CountDownLatch done = new CountDownLatch(1);
      AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
      done.await(120, TimeUnit.SECONDS);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Lets the wallpaper run: the main looper's clock moves on by the given seconds. */
  static void run(int seconds) throws InterruptedException {
    // Each step advances the main looper's clock by one second, which fires the engine's tick,
    // then settles any lookups that tick started.
    for (int i = 0; i < seconds; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      settle();
    }
  }

  static void write(Bitmap bitmap, String name) throws IOException {
    // Written under the buildDir system property, or "target" when it is unset.
    File file = new File(System.getProperty("buildDir", "target"), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Wrote " + file);
  }

  @Test
  public void preview() throws Exception {
    Map<String, String> preferences = new java.util.TreeMap<>();
    for (String name : System.getProperties().stringPropertyNames()) {
      // The "pref." prefix is five characters; for example -Dpref.label_language=1 stores
      // label_language as "1".
      if (name.startsWith("pref.")) {
        preferences.put(name.substring(5), System.getProperty(name));
      }
    }
    storePreferences(preferences);
    // A location is given only when both coordinates are set; otherwise the engine starts with
    // none.
    if (System.getProperty("latitude") != null && System.getProperty("longitude") != null) {
      giveLocation(
          Double.parseDouble(System.getProperty("latitude")),
          Double.parseDouble(System.getProperty("longitude")));
    }

    MainService.MainEngine engine = start(1080, 1920);
    // Lets the lookups finish, then draws three more seconds, so the saved frame reflects their
    // results.
    settle();
    run(3);
    write(surface(engine).frame, "wallpaper.png");

    for (Notification notification : notifications()) {
      System.out.println(
          "Notification: "
              + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
              + " | "
              + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
              + " | sound "
              + notification.sound);
    }

    Activity settings = Robolectric.buildActivity(MainSettings.class).setup().get();
    View window = settings.getWindow().getDecorView();
    // Measures and lays out the decor view at exactly 1080 by 1920 before drawing it into a bitmap
    // of that size.
    window.measure(
        View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    window.layout(0, 0, 1080, 1920);
    Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(screen));
    write(screen, "settings.png");
  }
}
