/*
 * Fetches timezone data for one location from the geonames web service in the background. On the
 * UI thread it then records the outcome in the drawer and fills a city label still starting with
 * "Location:" with the country name. When automatic timezone is on, it also passes the zone's raw
 * offset and daylight flag to the engine, falling back to the device default zone when no zone ID
 * arrived.
 */
package com.norretec.prayertimes.wallpaper;

import android.location.Location;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/** Retrieve the timezone based on device location.
 *  Use API from geonames
 */
public class GetTimezone extends AsyncTask<Location, Void, AsyncReturn>
{
	private MainService.MainEngine mainEngine;
	private Drawer drawer;
	
	public GetTimezone(MainService.MainEngine mMainEngine, Drawer mDrawer)
	{
		mainEngine = mMainEngine;
		drawer = mDrawer;
		
		/* Init diagnostics to default values */
		drawer.infoGetTimezoneLastInit = DateFormat.format("yyyy/MM/dd kk:mm:ss", System.currentTimeMillis()).toString();
		drawer.infoGetTimezoneLastResult = "Pending";
	}
	
	protected AsyncReturn doInBackground(Location... locations)
	{ 
		Location location = locations[0];
		HttpURLConnection connection = null;
		InputStream is = null;
		AsyncReturn retVal = new AsyncReturn();
		
		if (location != null)
		{
			try
			{
				// Latitude and longitude are sent in Java's default text form for doubles.
				URL url = new URL("http://ws.geonames.org/timezoneJSON?lat=" + String.valueOf(location.getLatitude()) + "&lng=" + String.valueOf(location.getLongitude()) + "&username=YOUR_GEONAMES_USERNAME");
				connection = (HttpURLConnection)url.openConnection();
				is = new BufferedInputStream(connection.getInputStream());
				Reader rd = new InputStreamReader(is, "UTF-8"); 
				char[] arr = new char[2048];
				StringBuilder buf = new StringBuilder();
				// Reads the whole response in chunks of up to 2048 chars until the end of the
				// stream.
				for (int n; (n = rd.read(arr)) != -1; ) buf.append(arr, 0, n);
				retVal.returnValue = new JSONObject(buf.toString());
			} 
			catch (Exception ex)
			{
				// Any failure in connecting, reading or JSON parsing leaves returnValue null, so
				// onPostExecute shows this message instead.
				retVal.errorMessage = ex.getMessage();
			}
			finally
			{
				// The stream and connection are released whether the request succeeded or failed.
				if (is != null) 
				{ 
					try { is.close(); } catch (IOException ex) { } 
				} 
				if (connection != null) 
				{ 
					connection.disconnect(); 
				}
			}
		}
		
		return retVal;
	}

	protected void onPostExecute(AsyncReturn value)
	{
		// This stays empty when the request failed or timezoneId is missing, and an empty value
		// makes the auto-timezone step use the device default zone.
		String timezoneLocation = "";
		
		if (value.returnValue != null)
		{
			JSONObject joTimezone = (JSONObject)value.returnValue;
			
			try 
			{
				timezoneLocation = joTimezone.getString("timezoneId"); 
				drawer.infoGetTimezoneLastResult = "OK";
			}
			catch (Exception ex) { drawer.infoGetTimezoneLastResult = ex.getMessage(); }

			/* When country name is not initialized, use timezone location */
			if (drawer.getCity().startsWith("Location:"))
			{
				try
				{
					// Only the "Location:" prefix is swapped for the country name; the rest of the
					// label is kept.
					drawer.setCity(drawer.getCity().replaceFirst("Location:", joTimezone.getString("countryName")));
					mainEngine.setCountryCode(joTimezone.getString("countryCode"));
				}
				catch (Exception ex) { drawer.infoGetTimezoneLastResult = ex.getMessage(); }
			}
		}
		else
		{
			drawer.infoGetTimezoneLastResult = value.errorMessage;
		}
		
		if (mainEngine.useAutoTimezone) 
		{ 
			TimeZone curTimezone;
			
			if ((timezoneLocation.length() == 0))
			{
				curTimezone = TimeZone.getDefault();
			}
			else
			{
				// TimeZone returns GMT, not an error, for an ID it does not recognise.
				curTimezone = TimeZone.getTimeZone(timezoneLocation);
			}
			
			// The offset keeps its fraction, e.g. 19800000 ms (+5:30) gives 5.5. The daylight
			// flag is taken for the current moment.
			mainEngine.setTimeZoneDayLightSaving(curTimezone.getRawOffset() / 3600000.0, curTimezone.inDaylightTime(new Date())); 
		}
	}
}
