package com.norretec.prayertimes.wallpaper;

// This object is used to retrieve return info from an asynctask for GetTimezone and GetCity classes
public class AsyncReturn
{
	/**
	 * Stays null when the lookup gives no result; callers check this first.
	 */
	public Object returnValue = null;
	public String errorMessage = "";
}
