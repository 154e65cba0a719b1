/*
 * Runs a live wallpaper whose engine draws prayer times, a qibla bearing and a clock, and posts a
 * notification as each of the five daily prayer times arrives. Preference changes reach
 * onSharedPreferenceChanged, which picks the location source, timezone, calculation method, school
 * and display options. Each new location goes through updateLocation, which computes the qibla
 * bearing and prayer times and copies them into the drawer. A one-second tick in scheduledTasks
 * recalculates when needed, announces or cancels notifications and repaints while visible; it
 * starts at the first onSurfaceChanged, and the engine's onCreate must build the drawer,
 * calculator and location objects before its first preference pass. Tapping a notification
 * restarts this service with the "PrayerTime" action, which clears all notifications.
 */
package com.norretec.prayertimes.wallpaper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;

public class MainService extends WallpaperService {


  /**
   * Sound choice for one prayer's notification: the platform default sound, or an adhan audio
   * resource bundled with the app.
   */
  private enum NOTIFICATION_SOUND {
    NOTIFICATION_SOUND_DEFAULT,
    NOTIFICATION_SOUND_ADHAN
  }

  /**
   * The five prayers that issuePrayerNotification can announce; shurooq is drawn by the engine but
   * has no entry here, so it is never announced.
   */
  private enum PRAYER {
    FAJR,
    DHUHR,
    ASR,
    MAGHRIB,
    ISHA
  }

  /**
   * Set in onCreate; cancelNotifications and issuePrayerNotification both use it, so both need
   * onCreate to have run first.
   */
  private NotificationManager notificationManager = null;
  /**
   * These per-prayer sound choices live on the service but are written by the engine's preference
   * listener; the initial values hold only until its first pass, where a missing preference reads
   * as "1" and selects the adhan for all five.
   */
  private NOTIFICATION_SOUND notification_sound_fajr = NOTIFICATION_SOUND.NOTIFICATION_SOUND_ADHAN;
  private NOTIFICATION_SOUND notification_sound_dhuhr = NOTIFICATION_SOUND.NOTIFICATION_SOUND_DEFAULT;
  private NOTIFICATION_SOUND notification_sound_asr = NOTIFICATION_SOUND.NOTIFICATION_SOUND_DEFAULT;
  private NOTIFICATION_SOUND notification_sound_maghrib = NOTIFICATION_SOUND.NOTIFICATION_SOUND_ADHAN;
  private NOTIFICATION_SOUND notification_sound_isha = NOTIFICATION_SOUND.NOTIFICATION_SOUND_ADHAN;



  /**
   * Only caches the notification manager; all engine setup happens in MainEngine.onCreate.
   */
  @Override
  public void onCreate() {
		/*
		 * fuse notificationManager
		 */
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Clears every notification from this app before the service goes away, so an announcement does
   * not outlive the wallpaper.
   */
  @Override
  public void onDestroy() {
		/*
		 * cancel any notification
		 */
    cancelNotifications();
    super.onDestroy();
  }

  /**
   * Each call returns a fresh engine, so several engines can exist at once and all share this
   * service's fields and notification manager.
   */
  @Override
  public WallpaperService.Engine onCreateEngine() {

		/*
		 * fuse specific engine
		 */
    return new MainEngine();
  }

  /**
   * Tapping a prayer notification delivers an intent with the "PrayerTime" action built in
   * issuePrayerNotification; any other start, including a null intent, leaves notifications alone.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startID) {
		/*
		 * handle when intent came from notification
		 */
    if (intent != null && "PrayerTime".equals(intent.getAction())) {
			/*
			 * cancel any notification
			 */
      cancelNotifications();

    }




    return super.onStartCommand(intent, flags, startID);
  }


  /**
   * Builds and posts the notification for one prayer: the label comes from the "label_language"
   * preference and the sound from that prayer's NOTIFICATION_SOUND field. Posting always uses id
   * 1, so a new announcement replaces one still showing instead of stacking. A non-numeric
   * "label_language" value makes Integer.parseInt throw NumberFormatException.
   */
  private void issuePrayerNotification(PRAYER prayer) {


    /*
     * read preferences
     */
    SharedPreferences sharedPreferences = getSharedPreferences("Islamic_Wallpaper_Preferences",
      Context.MODE_MULTI_PROCESS);

    /*
     * prepare for customizing message
     */
    int defaults = Notification.DEFAULT_ALL;
    // Stays null unless the adhan is chosen; then the notification keeps the default sound that
    // DEFAULT_ALL includes.
    Uri sound = null;
    // A "label_language" value other than 0 or 1 matches no case and leaves this empty, so the
    // ticker and text show no prayer name.
    String prayer_label = "";

    // Every case follows one pattern: language 0 takes the *_arab string, language 1 the plain
    // string; only fajr plays R.raw.adhan_fajr, the other four play R.raw.adhan.
    switch (prayer) {
      case FAJR:

        /*
         * set to proper label language
         */
        switch (Integer.parseInt(sharedPreferences.getString("label_language", "0"))) {

          case 0:
            prayer_label = getResources().getString(R.string.fajr_arab);
            break;
          case 1:
            prayer_label = getResources().getString(R.string.fajr);
            break;
        }

        /*
         * set to proper sound type
         */
        if (notification_sound_fajr == NOTIFICATION_SOUND.NOTIFICATION_SOUND_ADHAN) {
          // DEFAULT_ALL would also request the default sound; keeping only vibration and lights
          // lets the custom sound set below play instead.
          defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
          sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.adhan_fajr);
        }

        break;
      case DHUHR:

        /*
         * set to proper label language
         */
        switch (Integer.parseInt(sharedPreferences.getString("label_language", "0"))) {

          case 0:
            prayer_label = getResources().getString(R.string.dhuhr_arab);
            break;
          case 1:
            prayer_label = getResources().getString(R.string.dhuhr);
            break;
        }

        /*
         * set to proper sound type
         */
        if (notification_sound_dhuhr == NOTIFICATION_SOUND.NOTIFICATION_SOUND_ADHAN) {
          defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
          sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.adhan);
        }

        break;
      case ASR:

        /*
         * set to proper label language
         */
        switch (Integer.parseInt(sharedPreferences.getString("label_language", "0"))) {

          case 0:
            prayer_label = getResources().getString(R.string.asr_arab);
            break;
          case 1:
            prayer_label = getResources().getString(R.string.asr);
            break;
        }

        /*
         * set to proper sound type
         */
        if (notification_sound_asr == NOTIFICATION_SOUND.NOTIFICATION_SOUND_ADHAN) {
          defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
          sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.adhan);
        }

        break;
      case MAGHRIB:

        /*
         * set to proper label language
         */
        switch (Integer.parseInt(sharedPreferences.getString("label_language", "0"))) {

          case 0:
            prayer_label = getResources().getString(R.string.maghrib_arab);
            break;
          case 1:
            prayer_label = getResources().getString(R.string.maghrib);
            break;
        }

        /*
         * set to proper sound type
         */
        if (notification_sound_maghrib == NOTIFICATION_SOUND.NOTIFICATION_SOUND_ADHAN) {
          defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
          sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.adhan);
        }

        break;
      case ISHA:

        /*
         * set to proper label language
         */
        switch (Integer.parseInt(sharedPreferences.getString("label_language", "0"))) {

          case 0:
            prayer_label = getResources().getString(R.string.isha_arab);
            break;
          case 1:
            prayer_label = getResources().getString(R.string.isha);
            break;
        }

        /*
         * set to proper sound type
         */
        if (notification_sound_isha == NOTIFICATION_SOUND.NOTIFICATION_SOUND_ADHAN) {
          defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
          sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.adhan);
        }

        break;
    }


		/*
		 * fuse a notification
		 */
    Notification notification = new Notification(R.drawable.ic_launcher, prayer_label,
      System.currentTimeMillis());

		/*
		 * set default
		 */
    notification.defaults = defaults;

    /*
     * apply sound choice
     */
    if (sound != null) {
      // Only set when the adhan was chosen; otherwise the defaults still contain DEFAULT_SOUND.
      notification.sound = sound;
    }


		/*
		 * intent that starts this service
		 */
    Intent intent = new Intent(this, MainService.class);
    // onStartCommand matches this exact action string to clear notifications when the user taps
    // the notification.
    intent.setAction("PrayerTime");
    // Request code 0 with flags 0 means every prayer notification uses the same PendingIntent for
    // this intent.
    PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

		/*
		 * prepare information to display
		 */
    notification.setLatestEventInfo(this, getText(R.string.app_name), getText(R.string.notification_text)
      + " " + prayer_label, pendingIntent);

		/*
		 * issue notification
		 */
    notificationManager.notify(1, notification);
  }


  /**
   * Removes every notification this app has posted, not only id 1; called on tap, on service
   * destroy and by the engine's timed cancel rules.
   */
  private void cancelNotifications() {
		/*
		 * cancel any notification
		 */
    notificationManager.cancelAll();
  }

  /**
   * One wallpaper surface: it owns the drawer and the prayer time calculator, listens to
   * preference changes and location updates, and drives the one-second tick. Its location,
   * timezone and country code feed every prayerTimes.calculate call, and after each calculation
   * the six times are copied into the drawer's fields.
   */
  class MainEngine extends WallpaperService.Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Fixed point used only as the target of location.bearingTo when computing the qibla angle.
     */
    private Location MasjidAlHaram;

		/*
		 * declare preferences
		 */

    private SharedPreferences sharedPreferences;

		/*
		 * drawing
		 */
    private Drawer drawer;

		/*
		 * prayer times
		 */
    private PrayerTimes prayerTimes;
    /**
     * Set by setCountryCode; while null, the automatic method and school choices fall back to MWL
     * and Majority.
     */
    private String countryCode;
    /**
     * Mirrors the "timezone_type" preference: true for automatic (0), false for a fixed offset
     * (1).
     */
    public boolean useAutoTimezone = true;

		/*
		 * location
		 */
    private LocationManager locationManager = null;
    /**
     * Listener registered with the location manager; onDestroy and each location_type pass
     * unregister it before any new request, so one registration stays active.
     */
    private LocationHandler locationHandler = null;
    /**
     * Last applied location; null means unknown, and prayer times are only recalculated while it
     * is set.
     */
    private Location location = null;

		/*
		 * timezone
		 */
    private double timeZone = 1;
    /**
     * timeZone and dayLightSaving start at 1 and false and are replaced whenever
     * setTimeZoneDayLightSaving runs.
     */
    private boolean dayLightSaving = false;

    /*
     * handler for schedule tasks repeatition
     */
    private final Handler handler = new Handler();
    /**
     * Passed to requestLocationUpdates as the minimum distance in metres between updates; 5000 and
     * 300000 match "location_tracking" mode 1, its default.
     */
    private int location_accuracy = 5000;
    /**
     * Minimum time in milliseconds between location updates: 300000 ms is 5 minutes.
     */
    private int location_interval = 300000;



    /**
     * One tick of the repeating loop; scheduledTasks reposts this same instance, which lets
     * removeCallbacks find and drop a pending tick.
     */
    private final Runnable refresher = new Runnable() {
      public void run() {
        scheduledTasks();
      }


    };


    /**
     * Order matters: the drawer, calculator, location handler and location manager must all exist
     * before the final onSharedPreferenceChanged call, because its empty key makes every
     * preference block run and those blocks use all of them.
     */
    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
      super.onCreate(surfaceHolder);
			/*
			 * create an empty location to be Masjid Al-Haram
			 */
      MasjidAlHaram = new Location(LocationManager.NETWORK_PROVIDER);
      // Latitude and longitude of the Masjid al-Haram point; bearingTo uses only these two values.
      MasjidAlHaram.setLatitude(21.4225);
      MasjidAlHaram.setLongitude(39.8262);

			/*
			 * fuse preferences and their change listener
			 */
      sharedPreferences = getSharedPreferences("Islamic_Wallpaper_Preferences", Context.MODE_MULTI_PROCESS);
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);

			/*
			 * fuse drawer
			 */
      drawer = new Drawer(MainService.this);

			/*
			 * fuse prayer times
			 */
      prayerTimes = new PrayerTimes();

			/*
			 * fuse location handler
			 */
      locationHandler = new LocationHandler();
      // If this is null, the location_type case 0 branch shows an unknown location instead of
      // requesting updates.
      locationManager = (LocationManager) MainService.this.getSystemService(Context.LOCATION_SERVICE);

			/*
			 * initialize
			 */
      onSharedPreferenceChanged(sharedPreferences, "");
    } // end onCreate

    @Override
    public void onDestroy() {
			/*
			 * release resources
			 */
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
      // Stops location callbacks, which would otherwise keep recalculating into a drawer that is
      // no longer shown.
      locationManager.removeUpdates(locationHandler);
      // Stops the one-second tick so the destroyed engine neither draws nor announces.
      handler.removeCallbacks(refresher);
			/*
			 * superclass
			 */
      super.onDestroy();
    }

    /**
     * Gives the drawer the new size first so the immediate draw in scheduledTasks uses it; the
     * first call here also starts the one-second tick, since nothing else posts refresher.
     */
    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			/*
			 * superclass
			 */
      super.onSurfaceChanged(holder, format, width, height);
			/*
			 * pass dimensions to drawer
			 */
      drawer.setDimensions(width, height);
			/*
			 * execute scheduled tasks
			 */
      scheduledTasks();
    } // end onSurfaceChanged

    /**
     * Runs every second: recalculates prayer times when the calculator asks for it, walks the
     * prayers from isha back to fajr, announcing one that has just begun and cancelling once its
     * window has passed, then draws a frame if visible and schedules the next run. The tick keeps
     * running while the wallpaper is hidden, so notifications still fire; only drawing is skipped.
     * notificationShown holds the time of the last announced prayer, or 0 once cancelled, so a
     * prayer is not posted again on every tick of its window.
     */
    private void scheduledTasks() {
			/*
			 * current time
			 */
      long currentTimestamp = System.currentTimeMillis();
			
			/*
			 * deal with prayerTimes
			 */
      if (prayerTimes != null && drawer != null) {
				/*
				 * check if recalculation is needed
				 */
        if (prayerTimes.needsRecalculate(currentTimestamp) && location != null) {
					/*
					 * calculate
					 */
          prayerTimes.calculate(location.getLatitude(), location.getLongitude(), currentTimestamp, timeZone,
            dayLightSaving);
					/*
					 * pass new prayer times to drawer
					 */
          drawer.fajr = prayerTimes.fajr;
          drawer.shurooq = prayerTimes.shurooq;
          drawer.dhuhr = prayerTimes.dhuhr;
          drawer.asr = prayerTimes.asr;
          drawer.maghrib = prayerTimes.maghrib;
          drawer.isha = prayerTimes.isha;
        } // end needRecalculate

				/*
				 * cancel any notification 15 minutes
				 * (15 * 60 * 1000 = 900000 ms) after announcement
				 */
        if (prayerTimes.isha > 0 && currentTimestamp >= prayerTimes.isha + (15 * 60 * 1000)
          && notificationShown != 0) {
          // Isha's cancel has no upper bound: from isha + 900000 ms onward any recorded
          // notification is cleared. notificationShown is static, so this reset and every other
          // read or write below are shared by all engines in the process.
          notificationShown = 0;
          cancelNotifications();
        }
				/*
				 * announce isha
				 */
        if (prayerTimes.isha > 0 && currentTimestamp >= prayerTimes.isha
          && currentTimestamp < prayerTimes.isha + (15 * 60 * 1000) && notificationShown != prayerTimes.isha) {
          // The window is [isha, isha + 15 min); storing the isha time first means the next tick
          // sees notificationShown == isha and does not post again.
          notificationShown = prayerTimes.isha;
          issuePrayerNotification(PRAYER.ISHA);
        }

				/*
				 * cancel any notification 5 minutes
				 * (5 * 60 * 1000) after announcement
				 */
        if (prayerTimes.maghrib > 0 && currentTimestamp >= prayerTimes.maghrib + (5 * 60 * 1000)
          && currentTimestamp < prayerTimes.isha && notificationShown != 0) {
          // Bounded by isha, so from maghrib + 5 min until isha the shown notification is cleared.
          // Example: maghrib 18:00 and isha 19:30 give an announcement on the first tick in
          // [18:00, 18:05) and a cancel on the first tick at or after 18:05.
          notificationShown = 0;
          cancelNotifications();
        }
				/*
				 * announce maghrib
				 */
        if (prayerTimes.maghrib > 0 && currentTimestamp >= prayerTimes.maghrib
          && currentTimestamp < prayerTimes.maghrib + (5 * 60 * 1000)
          && notificationShown != prayerTimes.maghrib) {
					/*
					 * update notification shown
					 */
          notificationShown = prayerTimes.maghrib;
					/*
					 * announce notification
					 */
          issuePrayerNotification(PRAYER.MAGHRIB);
        }

				/*
				 * cancel any notification 15 minutes
				 * (15 * 60 * 1000 = 900000 ms) after announcement
				 */
        if (prayerTimes.asr > 0 && currentTimestamp >= prayerTimes.asr + (15 * 60 * 1000)
          && currentTimestamp < prayerTimes.maghrib && notificationShown != 0) {
          // Each cancel checks notificationShown != 0 rather than equality with this prayer, so it
          // clears whatever is recorded; its upper bound at the next prayer keeps it from firing
          // inside that prayer's own window.
          notificationShown = 0;
          cancelNotifications();
        }
				/*
				 * announce asr
				 */
        if (prayerTimes.asr > 0 && currentTimestamp >= prayerTimes.asr
          && currentTimestamp < prayerTimes.asr + (15 * 60 * 1000) && notificationShown != prayerTimes.asr) {
					/*
					 * update notification shown
					 */
          notificationShown = prayerTimes.asr;
					/*
					 * announce notification
					 */
          issuePrayerNotification(PRAYER.ASR);
        }

				/*
				 * cancel any notification 15 minutes
				 * (15 * 60 * 1000 = 900000 ms) after announcement
				 */
        if (prayerTimes.dhuhr > 0 && currentTimestamp >= prayerTimes.dhuhr + (15 * 60 * 1000)
          && currentTimestamp < prayerTimes.asr && notificationShown != 0) {
          // Dhuhr follows the same rule: its notification is cleared from dhuhr + 15 min until
          // asr.
          notificationShown = 0;
          cancelNotifications();
        }
				/*
				 * announce dhuhr
				 */
        if (prayerTimes.dhuhr > 0 && currentTimestamp >= prayerTimes.dhuhr
          && currentTimestamp < prayerTimes.dhuhr + (15 * 60 * 1000)
          && notificationShown != prayerTimes.dhuhr) {
					/*
					 * update notification shown
					 */
          notificationShown = prayerTimes.dhuhr;
					/*
					 * announce notification
					 */
          issuePrayerNotification(PRAYER.DHUHR);
        }

				/*
				 * cancel any notification 45 minutes
				 * (45 * 60 * 1000) after announcement
				 */
        if (prayerTimes.fajr > 0 && currentTimestamp >= prayerTimes.fajr + (45 * 60 * 1000)
          && currentTimestamp < prayerTimes.dhuhr && notificationShown != 0) {
          // Fajr has the longest window. Example: fajr at 05:00 is announced on a tick in [05:00,
          // 05:45) and cleared on the first tick from 05:45 until dhuhr.
          notificationShown = 0;
          cancelNotifications();
        }
				/*
				 * announce fajr
				 */
        if (prayerTimes.fajr > 0 && currentTimestamp >= prayerTimes.fajr
          && currentTimestamp < prayerTimes.fajr + (45 * 60 * 1000) && notificationShown != prayerTimes.fajr) {
					/*
					 * update notification shown
					 */
          notificationShown = prayerTimes.fajr;
					/*
					 * announce notification
					 */
          issuePrayerNotification(PRAYER.FAJR);
        }
      } // end calculation

			/*
			 * deal with canvas drawing
			 */
      if (drawer != null && isVisible()) {
        // Draws only while visible and after the notification checks, using the same
        // currentTimestamp for the frame.
        SurfaceHolder surfaceHolder = getSurfaceHolder();

        Canvas canvas = null;

        boolean canvasCreated = false;

        try {
          // lockCanvas can return null when the surface is not ready; the finally block then skips
          // both drawing and unlocking. If lockCanvas throws, canvasCreated stays false, nothing
          // is drawn and the exception leaves scheduledTasks before the next tick is posted.
          canvas = surfaceHolder.lockCanvas();
          canvasCreated = true;
        } finally {
          if (canvasCreated) {
            // unlockCanvasAndPost is only called for a canvas that lockCanvas returned, since each
            // lock must be paired with exactly one unlock.
            if (canvas != null) {
							/*
							 * drawing
							 */
              drawer.doDraw(canvas, currentTimestamp);
							
							/*
							 * unlock canvas
							 */
              surfaceHolder.unlockCanvasAndPost(canvas);
            } // end if canvas != null
          } // end if canvasCreated
        }
      } // end if drawer != null && isVisible()

			/*
			 * ask to continue after one second
			 */
      // A pending tick is dropped first, so a direct call (e.g. onSurfaceChanged) keeps one chain.
      handler.removeCallbacks(refresher);
      // The next run starts about 1000 ms after this post, so the period is one second plus the
      // time spent in this method.
      handler.postDelayed(refresher, 1000);


    } // end scheduledTasks

    // ////////////////////////////////////////////////////////////////
    // //////////////////////////LOCATION//////////////////////////////
    // ////////////////////////////////////////////////////////////////

    private final class LocationHandler implements LocationListener {

      /*
       * (non-Javadoc)
       * @see
       * android.location.LocationListener#onLocationChanged(android
       * .location.Location)
       */
      @Override
      public void onLocationChanged(Location location) {
        // Each provider fix replaces the stored location and triggers a full recalculation in
        // updateLocation.
        updateLocation(location);

      }

      /*
       * (non-Javadoc)
       * @see
       * android.location.LocationListener#onProviderDisabled(java
       * .lang.String)
       */
      @Override
      public void onProviderDisabled(String provider) {
      }

      /*
       * (non-Javadoc)
       * @see
       * android.location.LocationListener#onProviderEnabled(java
       * .lang.String)
       */
      @Override
      public void onProviderEnabled(String provider) {
      }

      /*
       * (non-Javadoc)
       * @see
       * android.location.LocationListener#onStatusChanged(java.lang
       * .String, int, android.os.Bundle)
       */
      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {
      }
    }

    /**
     * Where a new location, or null for unknown, takes effect: it stores the location, records
     * when the update happened, and either clears the drawer's city, qibla and times or computes
     * them afresh and starts the city and timezone lookups.
     */
    private void updateLocation(Location location) {

      // Stored before the drawer check, so the engine's location is current even if there is no
      // drawer.
      this.location = location;

      if (drawer == null) {
        return;
      }

			/*
			 * set informative message
			 */
      drawer.infoLocationLastUpdate = DateFormat.format("yyyy/MM/dd kk:mm:ss", System.currentTimeMillis())
        .toString();

      // Only the drawer's copies of the times are zeroed here; the calculator's fields are left as
      // they were.
      if (location == null) {
				/*
				 * no known location, reset
				 * city, qibla and prayer times
				 */
        drawer.setCity(getResources().getString(R.string.location_unknown));
        drawer.setQibla(0);
        drawer.fajr = 0;
        drawer.shurooq = 0;
        drawer.dhuhr = 0;
        drawer.asr = 0;
        drawer.maghrib = 0;
        drawer.isha = 0;
      } else {
        // Shows the coordinates with four decimals in the default locale's number format.
        drawer.setCity("Location: " + String.format("%.4f", location.getLatitude()) + ":"
          + String.format("%.4f", location.getLongitude()));
        // bearingTo gives the initial bearing to the Masjid al-Haram point in degrees east of true
        // north, negative to the west; the drawer shows only angles above 0, so it takes 0..360.
        drawer.setQibla((location.bearingTo(MasjidAlHaram) + 360) % 360);
        // Uses the current timeZone and dayLightSaving; setTimeZoneDayLightSaving recalculates
        // again whenever those change.
        prayerTimes.calculate(location.getLatitude(), location.getLongitude(), System.currentTimeMillis(),
          timeZone, dayLightSaving);
        drawer.fajr = prayerTimes.fajr;
        drawer.shurooq = prayerTimes.shurooq;
        drawer.dhuhr = prayerTimes.dhuhr;
        drawer.asr = prayerTimes.asr;
        drawer.maghrib = prayerTimes.maghrib;
        drawer.isha = prayerTimes.isha;
				
				/*
				 * call task to get city corresponding to new location
				 */
        new GetCity(MainService.this, this, drawer).execute(location);
				
				/*
				 * get automatic timezone
				 */
        new GetTimezone(this, drawer).execute(location);


      }

    }

    // ////////////////////////////////////////////////////////////////
    // ///////////////////////TIMEZONE/////////////////////////////////
    // ////////////////////////////////////////////////////////////////

    public void setCountryCode(String countryCode) {
			/*
			 * set country code
			 */
      this.countryCode = countryCode;
      // The country code is stored before the recalculation below, because the automatic method
      // and school choices read countryCode.
      drawer.infoCountryCode = countryCode;

			/*
			 * recalculate depending on new country code
			 */
      onSharedPreferenceChanged(sharedPreferences, "calculation_method");
      // Passing these two keys re-runs only those blocks; each applies its choice and recalculates
      // if a location is known, so the times are computed twice here.
      onSharedPreferenceChanged(sharedPreferences, "calculation_school");
    }

    /**
     * Stores the offset and daylight flag, mirrors them as text in the drawer, and recalculates
     * right away when a location is known.
     */
    public void setTimeZoneDayLightSaving(double timeZone, boolean dayLightSaving) {
			/*
			 * set timezone
			 */
      this.timeZone = timeZone;
      this.dayLightSaving = dayLightSaving;
      // Shown as plain text, e.g. 5.5 and true become "5.5" and "true".
      drawer.infoTimezone = String.valueOf(timeZone);
      drawer.infoDaylightSaving = String.valueOf(dayLightSaving);

			/*
			 * recalculate depending on new timezone
			 */
      if (location != null) {
        // Without a location the new values are only stored and used at the next calculation.
        prayerTimes.calculate(location.getLatitude(), location.getLongitude(), System.currentTimeMillis(),
          timeZone, dayLightSaving);
        drawer.fajr = prayerTimes.fajr;
        drawer.shurooq = prayerTimes.shurooq;
        drawer.dhuhr = prayerTimes.dhuhr;
        drawer.asr = prayerTimes.asr;
        drawer.maghrib = prayerTimes.maghrib;
        drawer.isha = prayerTimes.isha;
      }
    }

    /**
     * Applies one changed preference, or every preference when key is empty, as in onCreate.
     * Blocks are independent ifs, and some keys re-enter this method: latitude and longitude
     * re-run location_type, location_tracking re-runs location_type, and timezone and daylight
     * re-run timezone_type. List preferences are stored as strings and parsed with
     * Integer.parseInt, so a non-numeric value throws NumberFormatException; a number with no
     * matching case leaves the current setting unchanged.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

      // With the empty key this runs before location_tracking sets the distance and interval, so
      // the request made here uses the field defaults; the tracking block then re-enters with
      // "location_type" to register again with the chosen values.
      if (key.equals("location_type") || key.length() == 0) {
				/*
				 * set data relative to type of latitude-longitude
				 */
        switch (Integer.parseInt(sharedPreferences.getString("location_type", "0"))) {
					/*
					 * via provider
					 */
          case 0:
						/*
						 * if location manager is fused
						 */
            if (locationManager != null) {
							/*
							 * remove old updates
							 */
              locationManager.removeUpdates(locationHandler);
							
							/*
							 * fuse location holder with last known one
							 * from the network provider
							 */
              Location location = null;
							/*
							 * getting last known location might throw an exception
							 */
              try {
                // If this throws, the finally block still applies the null location and registers
                // for updates, and the exception then leaves this method.
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
              } finally {
								/*
								 * update location
								 */
                updateLocation(location);
								/*
								 * request new location updates
								 */
                try {
                  // Registers with the minimum time and distance set by location_tracking, e.g.
                  // mode 2 asks for 30000 ms and 500 m; a failure here keeps the location just
                  // applied.
                  locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, location_interval, location_accuracy, locationHandler);
                } catch (Exception e) {
                  // provider unavailable, keep the current location
                }
              }
            } else {
              // No location service: the drawer shows an unknown location.
              updateLocation(null);
            }
            break;
					/*
					 * via fixed values
					 */
          case 1:
						/*
						 * remove old updates
						 */
            locationManager.removeUpdates(locationHandler);
						
						/*
						 * prepare holder
						 */
            Float latitude = 0f;
            Float longitude = 0f;
						
						/*
						 * read preference values
						 */
            try {
              // The coordinates are stored as text; these defaults apply only when the preference
              // is absent.
              latitude = Float.parseFloat(sharedPreferences.getString("latitude",
                "46.395803"));
              longitude = Float.parseFloat(sharedPreferences.getString("longitude",
                "17.834487"));
            } catch (Exception e) {

              // A value that is not a float clears the location; the coordinate that failed stays
              // 0, so the finally block below applies no location over this.
              updateLocation(null);
            } finally {
              // A location is built only when both coordinates are non-zero; otherwise no new
              // location is applied here.
              if (latitude != 0 && longitude != 0) {
								/*
								 * prepare the location
								 */
                Location location = new Location(LocationManager.NETWORK_PROVIDER);
                location.setLatitude(latitude);
                location.setLongitude(longitude);
								/*
								 * update location
								 */
                updateLocation(location);
              }
            }


            break;
        }
      }

      if (key.equals("latitude")
        || key.equals("longitude")) {
        // Editing a fixed coordinate re-runs the location_type block, which reads both coordinates
        // afresh.
        onSharedPreferenceChanged(sharedPreferences, "location_type");
      }

      if (key.equals("location_tracking") || key.length() == 0) {
        // Each mode pairs a minimum distance in metres with a minimum interval: 0 is 12000 m and
        // 600000 ms (10 min), 1 is 5000 m and 300000 ms (5 min), 2 is 500 m and 30000 ms (30 s).
        switch (Integer.parseInt(sharedPreferences.getString("location_tracking", "1"))) {
          case 0:
            location_accuracy = 12000;
            location_interval = 600000;
            break;
          case 1:
            location_accuracy = 5000;
            location_interval = 300000;
            break;
          case 2:
            location_accuracy = 500;
            location_interval = 30000;
            break;
        }
        // Re-registers location updates so the new distance and interval take effect.
        onSharedPreferenceChanged(sharedPreferences, "location_type");
      }

      if (key.equals("timezone_type") || key.length() == 0) {
        // choose timezone type from preferences
        switch (Integer.parseInt(sharedPreferences.getString("timezone_type", "0"))) {
          // automatic
          case 0:
            useAutoTimezone = true;
            // Starts the timezone lookup for the currently stored location, which may still be
            // null at this point.
            new GetTimezone(this, drawer).execute(this.location);
            break;
          // fixed
          case 1:
            useAutoTimezone = false;
            // Reads the fixed offset and daylight flag together, e.g. a stored "timezone" of "5.5"
            // gives 5.5; a non-numeric value makes Double.parseDouble throw NumberFormatException.
            setTimeZoneDayLightSaving(Double.parseDouble(sharedPreferences.getString(
              "timezone", "1")), sharedPreferences.getBoolean(
              "daylight", false));
            break;
        }
      }

      if (key.equals("timezone") || key.equals("daylight")) {
        // Either fixed value re-runs the timezone_type block, which applies both together when the
        // type is fixed.
        onSharedPreferenceChanged(sharedPreferences, "timezone_type");
      }

      if (key.equals("notification_sound_fajr") || key.length() == 0) {
        // A missing preference reads as "1", the adhan, and 0 selects the platform default sound;
        // this and the four blocks below write the service's fields that issuePrayerNotification
        // reads when a prayer is announced.
        switch (Integer.parseInt(sharedPreferences.getString("notification_sound_fajr", "1"))) {
          case 0:
            notification_sound_fajr = NOTIFICATION_SOUND.NOTIFICATION_SOUND_DEFAULT;
            break;
          case 1:
            notification_sound_fajr = NOTIFICATION_SOUND.NOTIFICATION_SOUND_ADHAN;
            break;

        }
      }

      if (key.equals("notification_sound_dhuhr") || key.length() == 0) {
        switch (Integer.parseInt(sharedPreferences.getString("notification_sound_dhuhr",
          "1"))) {
          case 0:
            notification_sound_dhuhr = NOTIFICATION_SOUND.NOTIFICATION_SOUND_DEFAULT;
            break;
          case 1:
            notification_sound_dhuhr = NOTIFICATION_SOUND.NOTIFICATION_SOUND_ADHAN;
            break;

        }
      }

      if (key.equals("notification_sound_asr") || key.length() == 0) {
        switch (Integer.parseInt(sharedPreferences.getString("notification_sound_asr", "1"))) {
          case 0:
            notification_sound_asr = NOTIFICATION_SOUND.NOTIFICATION_SOUND_DEFAULT;
            break;
          case 1:
            notification_sound_asr = NOTIFICATION_SOUND.NOTIFICATION_SOUND_ADHAN;
            break;

        }
      }

      if (key.equals("notification_sound_maghrib") || key.length() == 0) {
        switch (Integer.parseInt(sharedPreferences.getString("notification_sound_maghrib",
          "1"))) {
          case 0:
            notification_sound_maghrib = NOTIFICATION_SOUND.NOTIFICATION_SOUND_DEFAULT;
            break;
          case 1:
            notification_sound_maghrib = NOTIFICATION_SOUND.NOTIFICATION_SOUND_ADHAN;
            break;

        }
      }

      if (key.equals("notification_sound_isha") || key.length() == 0) {
        switch (Integer.parseInt(sharedPreferences.getString("notification_sound_isha", "1"))) {
          case 0:
            notification_sound_isha = NOTIFICATION_SOUND.NOTIFICATION_SOUND_DEFAULT;
            break;
          case 1:
            notification_sound_isha = NOTIFICATION_SOUND.NOTIFICATION_SOUND_ADHAN;
            break;

        }
      }

      // Method 0 derives the method from countryCode; 1 to 5 force a fixed one, with 4 giving the
      // same MWL as the fallback. The drawer's info string is set alongside each choice.
      if (key.equals("calculation_method") || key.length() == 0) {
        // choose calculation method from preferences
        switch (Integer.parseInt(sharedPreferences.getString("calculation_method", "0"))) {
          case 0:
            // Country codes are compared case-insensitively, e.g. "pk" and "PK" both select
            // Karachi; codes not listed fall back to MWL.
            if (countryCode == null) {
              prayerTimes.setCalculationMethod(PrayerTimes.CALCULATION_METHOD.CALCULATION_METHOD_WORLD);
              drawer.infoCalculationMethod = "MWL";
            } else if (countryCode.equalsIgnoreCase("EG")) {
              prayerTimes.setCalculationMethod(PrayerTimes.CALCULATION_METHOD.CALCULATION_METHOD_EGYPT);
              drawer.infoCalculationMethod = "Egypt";
            } else if (countryCode.equalsIgnoreCase("CA") || countryCode.equalsIgnoreCase("US")) {
              prayerTimes.setCalculationMethod(PrayerTimes.CALCULATION_METHOD.CALCULATION_METHOD_NORTHAMERICA);
              drawer.infoCalculationMethod = "ISNA";
            } else if (countryCode.equalsIgnoreCase("AF") || countryCode.equalsIgnoreCase("BD")
              || countryCode.equalsIgnoreCase("IN") || countryCode.equalsIgnoreCase("PK")) {
              prayerTimes.setCalculationMethod(PrayerTimes.CALCULATION_METHOD.CALCULATION_METHOD_KARACHI);
              drawer.infoCalculationMethod = "Karachi";
            } else if (countryCode.equalsIgnoreCase("AE") || countryCode.equalsIgnoreCase("BH")
              || countryCode.equalsIgnoreCase("KW") || countryCode.equalsIgnoreCase("OM")
              || countryCode.equalsIgnoreCase("QA") || countryCode.equalsIgnoreCase("SA")
              || countryCode.equalsIgnoreCase("YE")) {
              prayerTimes.setCalculationMethod(PrayerTimes.CALCULATION_METHOD.CALCULATION_METHOD_MAKKAH);
              drawer.infoCalculationMethod = "Makkah";
            } else {
              prayerTimes.setCalculationMethod(PrayerTimes.CALCULATION_METHOD.CALCULATION_METHOD_WORLD);
              drawer.infoCalculationMethod = "MWL";
            }
            break;
          case 1:
            prayerTimes.setCalculationMethod(PrayerTimes.CALCULATION_METHOD.CALCULATION_METHOD_EGYPT);
            drawer.infoCalculationMethod = "Egypt";
            break;
          case 2:
            prayerTimes.setCalculationMethod(PrayerTimes.CALCULATION_METHOD.CALCULATION_METHOD_NORTHAMERICA);
            drawer.infoCalculationMethod = "ISNA";
            break;
          case 3:
            prayerTimes.setCalculationMethod(PrayerTimes.CALCULATION_METHOD.CALCULATION_METHOD_KARACHI);
            drawer.infoCalculationMethod = "Karachi";
            break;
          case 4:
            prayerTimes.setCalculationMethod(PrayerTimes.CALCULATION_METHOD.CALCULATION_METHOD_WORLD);
            drawer.infoCalculationMethod = "MWL";
            break;
          case 5:
            prayerTimes.setCalculationMethod(PrayerTimes.CALCULATION_METHOD.CALCULATION_METHOD_MAKKAH);
            drawer.infoCalculationMethod = "Makkah";
            break;
        } // end switch (..)

        // recalculate if location already exists
        if (this.location != null) {
          // Recalculating here applies the new method at once instead of waiting for the tick's
          // needsRecalculate check.
          prayerTimes.calculate(this.location.getLatitude(), this.location.getLongitude(),
            System.currentTimeMillis(), timeZone, dayLightSaving);
          drawer.fajr = prayerTimes.fajr;
          drawer.shurooq = prayerTimes.shurooq;
          drawer.dhuhr = prayerTimes.dhuhr;
          drawer.asr = prayerTimes.asr;
          drawer.maghrib = prayerTimes.maghrib;
          drawer.isha = prayerTimes.isha;
        }

      } // end calculation method

      // Same structure as the method block: 0 picks the school from countryCode, 1 forces
      // Majority, 2 forces Hanafi, and a known location is recalculated right away.
      if (key.equals("calculation_school") || key.length() == 0) {
        // choose calculation school from preferences
        switch (Integer.parseInt(sharedPreferences.getString("calculation_school", "0"))) {
          // choose between Country code or school type
          case 0:
            // if country code doesn't exist
            if (countryCode == null) {
              prayerTimes.setCalculationSchool(PrayerTimes.CALCULATION_SCHOOL.CALCULATION_SCHOOL_MAJORITY);
              drawer.infoSchoolOfLaw = "Majority";
            }
            // if country code suggests HANAFI
            else if (countryCode.equalsIgnoreCase("AF") || countryCode.equalsIgnoreCase("AL")
              || countryCode.equalsIgnoreCase("BA") || countryCode.equalsIgnoreCase("BD")
              || countryCode.equalsIgnoreCase("BG") || countryCode.equalsIgnoreCase("BT")
              || countryCode.equalsIgnoreCase("CN") || countryCode.equalsIgnoreCase("CY")
              || countryCode.equalsIgnoreCase("EG") || countryCode.equalsIgnoreCase("GR")
              || countryCode.equalsIgnoreCase("IL") || countryCode.equalsIgnoreCase("IN")
              || countryCode.equalsIgnoreCase("IQ") || countryCode.equalsIgnoreCase("JO")
              || countryCode.equalsIgnoreCase("KZ") || countryCode.equalsIgnoreCase("KG")
              || countryCode.equalsIgnoreCase("LB") || countryCode.equalsIgnoreCase("ME")
              || countryCode.equalsIgnoreCase("MK") || countryCode.equalsIgnoreCase("NP")
              || countryCode.equalsIgnoreCase("TJ") || countryCode.equalsIgnoreCase("TM")
              || countryCode.equalsIgnoreCase("TR") || countryCode.equalsIgnoreCase("PS")
              || countryCode.equalsIgnoreCase("PK") || countryCode.equalsIgnoreCase("RS")
              || countryCode.equalsIgnoreCase("RU") || countryCode.equalsIgnoreCase("SY")
              || countryCode.equalsIgnoreCase("UZ") || countryCode.equalsIgnoreCase("XK")
            ) {
              // Any code in the list above, e.g. "TR", selects Hanafi; any other non-null code
              // selects Majority.
              prayerTimes.setCalculationSchool(PrayerTimes.CALCULATION_SCHOOL.CALCULATION_SCHOOL_HANAFI);
              drawer.infoSchoolOfLaw = "Hanafi";
            }
            // if country code suggests MAJORITY
            else {
              prayerTimes.setCalculationSchool(PrayerTimes.CALCULATION_SCHOOL.CALCULATION_SCHOOL_MAJORITY);
              drawer.infoSchoolOfLaw = "Majority";
            }
            break;
          // if school type suggests MAJORITY
          case 1:
            prayerTimes.setCalculationSchool(PrayerTimes.CALCULATION_SCHOOL.CALCULATION_SCHOOL_MAJORITY);
            drawer.infoSchoolOfLaw = "Majority";
            break;
          // if school type suggests HANAFI
          case 2:
            prayerTimes.setCalculationSchool(PrayerTimes.CALCULATION_SCHOOL.CALCULATION_SCHOOL_HANAFI);
            drawer.infoSchoolOfLaw = "Hanafi";
            break;
        } // end switch (..)

        // recalculate if location already exists
        if (this.location != null) {
          prayerTimes.calculate(this.location.getLatitude(), this.location.getLongitude(),
            System.currentTimeMillis(), timeZone, dayLightSaving);
          drawer.fajr = prayerTimes.fajr;
          drawer.shurooq = prayerTimes.shurooq;
          drawer.dhuhr = prayerTimes.dhuhr;
          drawer.asr = prayerTimes.asr;
          drawer.maghrib = prayerTimes.maghrib;
          drawer.isha = prayerTimes.isha;
        }
      } // end school calculation

      // Digit style changes text widths, so the layout is redone below by calling setDimensions
      // with the drawer's current size.
      if (key.equals("number_style") || key.length() == 0) {
        // set time style according to preferences
        switch (Integer.parseInt(sharedPreferences.getString("number_style", "1"))) {
          case 0:
            drawer.setTimeStyle(Drawer.TIME_STYLE.TIME_STYLE_WESTERNARABIC);
            break;
          case 1:
            drawer.setTimeStyle(Drawer.TIME_STYLE.TIME_STYLE_EASTERNARABIC);
            break;
          case 2:
            drawer.setTimeStyle(Drawer.TIME_STYLE.TIME_STYLE_INDOARABIC);
            break;
        } // end switch (..)

        // invoke the dimensions method to get things rearranged
        drawer.setDimensions(drawer.getWidth(), drawer.getHeight());
      } // end number style

      // The stored value encodes the format: 12 and 24 pick the hour format, while 1260 and 2460
      // add seconds; unlike number_style and label_language, no relayout follows.
      if (key.equals("time_format") || key.length() == 0) {
        // set time format according to preferences
        switch (Integer.parseInt(sharedPreferences.getString("time_format", "24"))) {
          case 12:
            drawer.setTimeFormat(Drawer.TIME_FORMAT.TIME_FORMAT_12);
            break;
          case 1260:
            drawer.setTimeFormat(Drawer.TIME_FORMAT.TIME_FORMAT_12SECONDS);
            break;
          case 24:
            drawer.setTimeFormat(Drawer.TIME_FORMAT.TIME_FORMAT_24);
            break;
          case 2460:
            drawer.setTimeFormat(Drawer.TIME_FORMAT.TIME_FORMAT_24SECONDS);
            break;
        } // end switch (..)


      } // end time format

      // Sets the six on-screen labels; issuePrayerNotification reads the same preference on its
      // own, so screen and notification follow one setting. Labels can change width, hence the
      // relayout below.
      if (key.equals("label_language") || key.length() == 0) {

        Resources resources = getResources();
        // set label language according to preferences
        switch (Integer.parseInt(sharedPreferences.getString("label_language", "0"))) {
          case 0:
            drawer.label_fajr = resources.getString(R.string.fajr_arab);
            drawer.label_shurooq = resources.getString(R.string.shurooq_arab);
            drawer.label_dhuhr = resources.getString(R.string.dhuhr_arab);
            drawer.label_asr = resources.getString(R.string.asr_arab);
            drawer.label_maghrib = resources.getString(R.string.maghrib_arab);
            drawer.label_isha = resources.getString(R.string.isha_arab);
            break;
          case 1:
            drawer.label_fajr = resources.getString(R.string.fajr);
            drawer.label_shurooq = resources.getString(R.string.shurooq);
            drawer.label_dhuhr = resources.getString(R.string.dhuhr);
            drawer.label_asr = resources.getString(R.string.asr);
            drawer.label_maghrib = resources.getString(R.string.maghrib);
            drawer.label_isha = resources.getString(R.string.isha);
            break;
        } // end switch (..)

        // invoke the dimensions method to get things rearranged
        drawer.setDimensions(drawer.getWidth(), drawer.getHeight());

      } // end label language


      // 0, the default when absent, is green on black and 1 is green on white; other values keep
      // the current scheme.
      if (key.equals("color_scheme") || key.length() == 0) {
        // set color scheme according to preferences
        switch (Integer.parseInt(sharedPreferences.getString("color_scheme", "0"))) {
          case 0:
            drawer.setColorScheme(Drawer.COLOR_SCHEME.COLOR_SCHEME_GREENONBLACK);
            break;
          case 1:
            drawer.setColorScheme(Drawer.COLOR_SCHEME.COLOR_SCHEME_GREENONWHITE);
            break;
        } // end switch (..)
      } // end color scheme

      // A missing "show_info" reads as false, so the drawer's info fields set in this file
      // (location update time, country code, timezone, method, school) stay hidden by default.
      if (key.equals("show_info") || key.length() == 0) {
        drawer.showInfo = sharedPreferences.getBoolean("show_info", false);
      } // end show info
    } // end onSharedPreferenceChanged
  } // end MainEngine

	/*
	 * notification status
	 */
  private static long notificationShown = 0;

} // end MainService
