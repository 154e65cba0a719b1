/*
 * Looks up the address of one device location off the UI thread and passes the result to the
 * drawer and the engine. The constructor stamps the drawer's diagnostic fields. doInBackground
 * queries the platform Geocoder and wraps either the first match or the error text in an
 * AsyncReturn. onPostExecute, on the UI thread, turns that address into a city label and a country
 * code.
 */
package com.norretec.prayertimes.wallpaper;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import java.util.List;

/** Retrieve the city and country based on device location.
 *  Use the built in Geocoder
 */
public final class GetCity extends AsyncTask<Location, Void, AsyncReturn> 
{
	private Context context;
	private MainService.MainEngine mainEngine;
	private Drawer drawer;
	
	public GetCity(Context mContext, MainService.MainEngine mMainEngine, Drawer mDrawer)
	{
		context = mContext;
		mainEngine = mMainEngine;
		drawer = mDrawer;
		
		/* Init diagnostics to default values */
		drawer.infoGetCityLastInit = DateFormat.format("yyyy/MM/dd kk:mm:ss", System.currentTimeMillis()).toString();
		drawer.infoGetCityLastResult = "Pending";
	}
	
	protected AsyncReturn doInBackground(Location... locations)
	{
		// Only the first location given to execute() is used; a null location gives an empty
		// result with no error message.
		Location location = locations[0];
		List<Address> addresses = null;
		AsyncReturn retVal = new AsyncReturn();
		
		if (location != null)
		{
			Geocoder geoDecoder = new Geocoder(context);
			
			try
			{
				addresses = geoDecoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			}
			catch (Exception ex)
			{
				retVal.errorMessage = "Error: " + ex.getMessage();
	    	}
			
			if (addresses != null && addresses.size() > 0)
			{
				retVal.returnValue = addresses.get(0);
			}
		}
		
		return retVal;
	}
	
	protected void onPostExecute(AsyncReturn value)
	{
		if (value.returnValue != null)
		{
			Address address = (Address)value.returnValue;
			
			// Address parts that are absent concatenate as "null"; the replace below strips them,
			// e.g. "null Bavaria Germany" becomes "Bavaria Germany".
			String strBuf = address.getLocality() + " " + address.getAdminArea() + " " + address.getCountryName();
			
			if (drawer != null) 
			{ 
				drawer.setCity(strBuf.replaceAll("null ", ""));
				drawer.infoGetCityLastResult = "OK";
			}
			
			if (mainEngine != null) mainEngine.setCountryCode(address.getCountryCode());
		}
		else
		{
			// This is the geocoder's error text, or an empty string when the lookup succeeded but
			// matched no address.
			if (drawer != null) { drawer.infoGetCityLastResult = value.errorMessage; }
		}
	}
}
