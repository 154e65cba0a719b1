package com.norretec.prayertimes.wallpaper;

import java.util.Calendar;

/** Calculate PrayerTimes based on location, date and settings.
 */
public class PrayerTimes 
{
	/**
	 * Each method maps to Fajr and Isha angles in setCalculationMethod.
	 */
	public enum CALCULATION_METHOD
	{
		CALCULATION_METHOD_EGYPT,
		CALCULATION_METHOD_NORTHAMERICA,
		CALCULATION_METHOD_KARACHI,
		CALCULATION_METHOD_WORLD,
		CALCULATION_METHOD_MAKKAH
	}

	public enum CALCULATION_SCHOOL
	{
		CALCULATION_SCHOOL_MAJORITY,
		CALCULATION_SCHOOL_HANAFI
	}
	
	// API usage:
	// 1) To calculate: Call the calculate() method
	// 2) To retrieve calculated times simply read the millisecond variables
	public long fajr = 0;
	public long shurooq = 0;
	public long dhuhr = 0;
	public long asr = 0;
	public long maghrib = 0;
	public long isha = 0;
	
	// Calculation properties
	private double angleFajr = 18.0;
	private double angleIsha = 17.0;
	private double shadowAsr = 1.0;
	
	// Currently calculated days of year. This is used to decide if needsRecalculate() should return true or false
	private double lastCalculationDayOfYear = 0;
	
	/** API method to set the calculation method to use. Default is CALCULATION_METHOD_WORLD. */
	public void setCalculationMethod(CALCULATION_METHOD value)
	{
		switch (value)
		{
		case CALCULATION_METHOD_NORTHAMERICA:
			angleFajr = 15.0;
			angleIsha = 15.0;
			break;
		case CALCULATION_METHOD_EGYPT:
			angleFajr = 19.5;
			angleIsha = 17.5;
			break;
		case CALCULATION_METHOD_KARACHI:
			angleFajr = 18.0;
			angleIsha = 18.0;
			break;
		case CALCULATION_METHOD_WORLD:
			angleFajr = 18.0;
			angleIsha = 17.0;
			break;
		case CALCULATION_METHOD_MAKKAH:
			angleFajr = 19.0;
			// An Isha angle of 0.0 makes calculate() put Isha a fixed 1.5 hours after Maghrib
			// instead of using an angle.
			angleIsha = 0.0;
			break;
		}	
	}
	
	/** API method to set the calculation school to use. Default is CALCULATION_SCHOOL_MAJORITY. */
	public void setCalculationSchool(CALCULATION_SCHOOL value)
	{
		switch (value)
		{
			case CALCULATION_SCHOOL_MAJORITY:
				shadowAsr = 1.0;
				break;			
			case CALCULATION_SCHOOL_HANAFI:
				// Asr comes when a shadow equals the noon shadow plus this many object lengths.
				shadowAsr = 2.0;
				break;
		}
	}
	
	/** API method to return the real prayer times, based on location, date and settings. <br> 
	 *  This function does the calculation and it's considered as a time consuming function. <br> 
	 *  You can use the 'needsRecalculate' function to verify if it is required to call this method again.
	 *	latitude - Latitude in degrees
	 *	longitude - Longitude in degrees
	 *	timeStamp - Timestamp in millisecond
	 *	timezone - Timezone offset from UTC (without daylight savings)
	 *  daylightsavings - true in case daylightsavings are active at the requested date
	 */
	public void calculate(double latitude, double longitude, long timeStamp, double timezone, boolean daylightsavings)
	{
		Calendar dateCalculate = Calendar.getInstance();
		dateCalculate.setTimeInMillis(timeStamp);
		
		// 15 degrees of longitude per hour, e.g. timezone 3 gives a meridian of 45.
		double timeZoneMeridian = timezone * 15.0;
		
		// Calendar.getInstance uses the default zone, not the timezone argument, to pick the day.
		double dayOfYear = dateCalculate.get(Calendar.DAY_OF_YEAR);
		
		// Equation du temps (degrés)
		
		double gamma = 2.0 * Math.PI * (dayOfYear - 1.0) / 365.0;
		 
		// Solar declination in degrees from the fractional year gamma, e.g. day 1 gives gamma 0
		// and about -23.06 degrees.
		double declination = 180.0 / Math.PI * (0.006918 - 0.399912 * Math.cos(gamma) + 0.070257 * Math.sin(gamma) - 0.006758 * Math.cos(2.0 * gamma) + 0.000907 * Math.sin(2.0 * gamma) - 0.002697 * Math.cos(3.0 * gamma) + 0.00148 * Math.sin(3.0 * gamma));
	    
	    double B = 2.0 * Math.PI * (dayOfYear - 81) / 364;
	    // Equation of time in minutes; it is divided by 60 below to get hours.
	    double Ec = (9.87 * Math.sin(2 * B) - 7.53 * Math.cos(B) - 1.5 * Math.sin(B));
	        
	    // Local solar noon in clock hours, e.g. timezone 3, longitude 45 and Ec 0 give 12.0. Each
	    // degree east of the meridian makes it 4 minutes earlier.
	    double midDay = 12.0 + ((timeZoneMeridian - longitude) / 15.0) - (Ec / 60.0);
	    
		// Modify all times depending on daylight savings
        if (daylightsavings)
        {
	        // Daylight saving adds one hour to every time in this branch.
	        fajr = hourToTimestamp(midDay - hourAngle(angleFajr, latitude, declination) + 1);
	        // Sunrise and sunset use the sun 0.8333 degrees below the horizon.
	        shurooq = hourToTimestamp(midDay - hourAngle(0.8333, latitude, declination) + 1);
	        dhuhr = hourToTimestamp(midDay + 1.0);
	        asr = hourToTimestamp(midDay + asrAngle(shadowAsr, latitude, declination) + 1);
	        maghrib = hourToTimestamp(midDay + hourAngle(0.8333, latitude, declination) + 1);
	        
	        if (angleIsha == 0.0)
	        {
	        	// 2.5 is the fixed 1.5 hours after sunset plus the daylight saving hour.
	        	isha = hourToTimestamp(midDay + hourAngle(0.8333, latitude, declination) + 2.5);
	        }
	        else
	        {
	        	isha = hourToTimestamp(midDay + hourAngle(angleIsha, latitude, declination) + 1);
	        }
        }
        else
        {
	        fajr = hourToTimestamp(midDay - hourAngle(angleFajr, latitude, declination));
	        shurooq = hourToTimestamp(midDay - hourAngle(0.8333, latitude, declination));
	        dhuhr = hourToTimestamp(midDay);
	        // The offset after noon grows with shadowAsr, so the Hanafi value of 2.0 gives a later
	        // Asr.
	        asr = hourToTimestamp(midDay + asrAngle(shadowAsr, latitude, declination));
	        maghrib = hourToTimestamp(midDay + hourAngle(0.8333, latitude, declination));

	        if (angleIsha == 0.0)
	        {
	        	isha = hourToTimestamp(midDay + hourAngle(0.8333, latitude, declination) + 1.5);
	        }
	        else
	        {
	        	isha = hourToTimestamp(midDay + hourAngle(angleIsha, latitude, declination));
	        }
        }
        
        // needsRecalculate() returns true once the day of year changes.
        lastCalculationDayOfYear = dayOfYear;
	}

	/** API method to verify if a call to calculate() is required. It returns true when it is required to call it again. */
	public boolean needsRecalculate(long calculateDate)
	{
		Calendar dateCal = Calendar.getInstance();
		dateCal.setTimeInMillis(calculateDate);
		
		// The initial value 0 never matches a day of year (1 to 366), so the first check returns
		// true.
		return (dateCal.get(Calendar.DAY_OF_YEAR) != lastCalculationDayOfYear);
	}
	
	/** Method to convert decimal hours to a timestamp of today in milliseconds */
	private long hourToTimestamp(double hoursDec)
	{
		// Seconds are dropped, e.g. 13.759 hours gives 13:45.
		Double hours = Math.floor(hoursDec);
		Double minutes = Math.floor((hoursDec - Math.floor(hoursDec)) * 60.0);

		// Create a new calendar with todays timestamp
   		Calendar calNow = Calendar.getInstance();
	    // Times are placed on the current date in the default zone, whatever timeStamp was given
	    // to calculate().
	    calNow.set(Calendar.HOUR_OF_DAY, hours.intValue());
	    calNow.set(Calendar.MINUTE, minutes.intValue());
	    calNow.set(Calendar.SECOND, 0);
	    calNow.set(Calendar.MILLISECOND, 0);
		
		return calNow.getTimeInMillis();
	}
	
	/** Method to calculate the hour angle */
	private double hourAngle(double angle, double lat, double declination)
	{
		// Hours from noon until the sun is angle degrees below the horizon. If the sun never gets
		// that low, the acos argument leaves [-1, 1] and the result is NaN.
		return ((1.0 / 15.0) * Math.toDegrees(Math.acos((-1.0 * Math.sin(Math.toRadians(angle)) - Math.sin(Math.toRadians(lat)) * Math.sin(Math.toRadians(declination))) / (Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(declination))))));
	}

	/** Method to calculate the asr angle */
	private double asrAngle(double shadow, double lat, double declination)
	{
	    //Angle al-Asr
	    return ((1.0 / 15.0) * Math.toDegrees(Math.acos((Math.sin(Math.atan(Math.tan(Math.abs(Math.toRadians(lat) - Math.toRadians(declination))) + shadow) + (2.0 * Math.atan(1.0))) - Math.sin(Math.toRadians(lat)) * Math.sin(Math.toRadians(declination))) / (Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(declination))))));
	}
}
