/*
 * Draws one frame of a clock wallpaper onto a Canvas: a rotating background image with a seconds
 * marker arc, a large clock, the city with an optional qibla angle, six prayer times with labels,
 * and an optional diagnostics block. The host sets the public times, labels and info strings,
 * calls setDimensions whenever the surface size changes, and then calls doDraw for each frame.
 * setDimensions turns the current size, image, city and typeface into the cached coordinates and
 * text sizes that doDraw reads, so every setter that affects layout calls it again. The Paint
 * objects are shared between draw steps, so any skew, colour or bold change is undone right after
 * use.
 */
package com.norretec.prayertimes.wallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.FloatMath;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("FloatMath")
public class Drawer
{
	private static final int TEXT_SIZE_CALCULATION_BASE = 100;
	/**
	 * Static, so one rotation timestamp is shared by every Drawer instance in the process.
	 */
	private static long bkgLastChange = 0;
	public static enum TIME_STYLE {TIME_STYLE_WESTERNARABIC, TIME_STYLE_EASTERNARABIC, TIME_STYLE_INDOARABIC};
	public static enum TIME_FORMAT {TIME_FORMAT_12, TIME_FORMAT_12SECONDS, TIME_FORMAT_24, TIME_FORMAT_24SECONDS};
	public static enum COLOR_SCHEME {COLOR_SCHEME_GREENONBLACK, COLOR_SCHEME_GREENONWHITE};
	
	/**
	 * Prayer times as epoch milliseconds; doDraw skips the time text of any entry that is not
	 * greater than 0, but still draws its label.
	 */
	public long fajr=0;
	public long shurooq=0;
	public long dhuhr=0;
	public long asr=0;
	public long maghrib=0;
	public long isha=0;
	/**
	 * Labels are drawn even when empty; getLongestLabel compares them by character count to place
	 * the time column.
	 */
	public String label_fajr="";
	public String label_shurooq="";
	public String label_dhuhr="";
	public String label_asr="";
	public String label_maghrib="";
	public String label_isha="";
	/**
	 * Honoured only in portrait, because doDraw checks width<height before drawing the info block.
	 */
	public boolean showInfo=false;

	private int width=0;
	private int height=0;
	private String city="";
	private float qibla=0;

	private Resources resources;

	private int backgroundColor;

	private Drawable bkgImage=null;
	private Paint   bkgPaint=null;
	private int     bkgImageColor;
	private float   bkgImageAlpha;
	/**
	 * Square bounds of the seconds arc, centred on the screen and sized by setDimensions to the
	 * diagonal of the image bounds.
	 */
	private RectF   arcRect=new RectF();

	private Paint   timePaint;
	private Typeface timeTypefaceWestern;
	private Typeface timeTypefaceEastern;
	private BlurMaskFilter timeLowerBlur;
	private BlurMaskFilter timeUpperBlur;
	private int timeLowerColor;
	private int timeUpperColor;

	private Paint locationPaint;
	private Paint textPaint;
	private Paint infoPaint;

	/**
	 * Layout cache written by setDimensions; a timeX or timeY of 0 tells doDraw that no layout has
	 * happened yet.
	 */
	private int timeX=0;
	private int timeY=0;
	private int cityX=0;
	private int cityY=0;
	private int timeslabelX1=0;
	private int timeslabelX2=0;
	private int timesX1=0;
	private int timesX2=0;
	private int timesY=0;
	private int timesYdelta=0;
	private int infoX=0;
	private int infoY=0;
	private int infoYdelta=0;
	private int textNormalColor;
	
	public String infoCountryCode;
	public String infoTimezone;
	public String infoDaylightSaving;
	public String infoCalculationMethod;
	public String infoSchoolOfLaw;
	public String infoLocationLastUpdate;
	public String infoGetCityLastInit;
	public String infoGetCityLastResult;
	public String infoGetTimezoneLastInit;
	public String infoGetTimezoneLastResult;

	private TIME_STYLE timeStyle;
	private TIME_FORMAT timeFormat;
	
	/**
	 * Resource ids of bkg_01, bkg_02, … in order, filled once by the constructor.
	 */
	private List<Integer> bkgImages = new ArrayList<>(0);
	private int bkgImageIndex;
	
	public Drawer(Context context)
	{
		resources=context.getResources();
			
		int id=1;
		// getIdentifier returns 0 for a missing name, which ends the scan, so only a gap-free run
		// counts: with bkg_01 to bkg_12 present the list holds 12 ids and the loop stops at i=13.
		for(int i=1; i<100 && id>0; i++) // get the list of available background images
		{
			id=resources.getIdentifier(String.format("bkg_%02d", i), "drawable", context.getPackageName());
			if(id>0) bkgImages.add(id);
		}
		
		bkgImageIndex=8;
		bkgImage=resources.getDrawable(bkgImages.get(bkgImageIndex)); // select the initial background
		bkgImageAddColorFilter();
		
		bkgPaint=new Paint();
		bkgPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.SOLID));
		bkgPaint.setStrokeWidth(3);

		timePaint=new Paint();
		timeTypefaceWestern=Typeface.createFromAsset(context.getAssets(), "ALHAMBRA.ttf");
		timeTypefaceEastern=Typeface.createFromAsset(context.getAssets(), "DroidNaskh-Regular.ttf");
		timeLowerBlur=new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL);
		timeUpperBlur=new BlurMaskFilter(1, BlurMaskFilter.Blur.OUTER);

		locationPaint=new Paint();
		locationPaint.setTypeface(timeTypefaceWestern);
		locationPaint.setMaskFilter(new EmbossMaskFilter(new float[] { 8, 10, 6 }, .8f, 1.5f, 2f));

		textPaint=new Paint();
		textPaint.setTypeface(timeTypefaceEastern);

		infoPaint=new Paint();
		infoPaint.setTypeface(timeTypefaceEastern);

		// These setters call setDimensions while width and height are still 0, so they only store
		// state and set typeface and colours; the real layout waits for the host.
		setTimeStyle(TIME_STYLE.TIME_STYLE_INDOARABIC);
		setTimeFormat(TIME_FORMAT.TIME_FORMAT_24);
		setColorScheme(COLOR_SCHEME.COLOR_SCHEME_GREENONBLACK);
	}

	/**
	 * Draws in a fixed back-to-front order: background fill, image and arc, clock, city, labels,
	 * times, then the info block.
	 */
	public void doDraw(Canvas canvas, long timeMillis)
	{
		String strBuf;
		long longBuf;
		int Y;

		canvas.drawColor(backgroundColor);

		// Second of the minute taken from the epoch value, so the seconds marker and the
		// per-minute image change follow the time that is passed in.
		int seconds=((int)Math.floor(timeMillis/1000))%60;
		// The 2000 ms guard stops a second advance when doDraw runs several times during second 0
		// of the same minute.
		if(seconds==0 && bkgImages.size()>0 && timeMillis>bkgLastChange+2000) // rotate to the next background every minute
		{
			bkgLastChange=timeMillis;
			bkgImageIndex++;
			// With n images the index runs 0…n-1, then n shows no image, then n+1 wraps to 0, so
			// one blank minute follows each full cycle.
			if(bkgImageIndex==bkgImages.size()) bkgImage=null;
			else
			{
				if(bkgImageIndex>bkgImages.size()) bkgImageIndex=0;
				bkgImage=resources.getDrawable(bkgImages.get(bkgImageIndex));
				bkgImageAddColorFilter();
			}
			// New image dimensions change the arc bounds, so the layout is rebuilt.
			setDimensions(width, height);
		}
		if(bkgPaint!=null)
		{
			if(bkgImage!=null) bkgImage.draw(canvas);
			bkgPaint.setStyle(Paint.Style.FILL);
			bkgPaint.setColor(backgroundColor);
			// Canvas angles start at 3 o'clock and grow clockwise, so -90 is 12 o'clock. At
			// seconds=0 the background-coloured pie starts at -93 and sweeps 354°, leaving only
			// the wedge from -99 to -93 uncovered, and the marker stroke spans -93 to -87, centred
			// on s*6-90 like a second hand.
			canvas.drawArc(arcRect, seconds*6+6-99, 360-6, true, bkgPaint);
			bkgPaint.setStyle(Paint.Style.STROKE);
			// The alpha byte is tested after an arithmetic shift, so any non-zero alpha gives a
			// non-zero result. The green-on-white scheme's 0x00008800 becomes 0x22008800 here.
			if(((bkgImageColor & 0xFF000000)>>24)==0) bkgPaint.setColor((bkgImageColor & 0xFFFFFF) | 0x22000000); // give fully transparent colors a slight alpha
			else bkgPaint.setColor(bkgImageColor);
			canvas.drawArc(arcRect, seconds*6-93, 6, false, bkgPaint);
			canvas.drawArc(arcRect, seconds*6-93, 6, false, bkgPaint); // drawn twice
			// The image is drawn a second time so it sits above the pie and the marker.
			if(bkgImage!=null) bkgImage.draw(canvas);
		}

		// The clock is drawn twice at the same spot: a blurred semi-transparent pass as a glow,
		// then the opaque colour with an outer blur on top.
		if(timeX!=0 && timeY!=0)
		{
			strBuf=formatTime(timeMillis, false);
			timePaint.setColor(timeLowerColor);
			timePaint.setMaskFilter(timeLowerBlur);
			canvas.drawText(strBuf, timeX, timeY, timePaint);
			timePaint.setColor(timeUpperColor);
			timePaint.setMaskFilter(timeUpperBlur);
			canvas.drawText(strBuf, timeX, timeY, timePaint);
		}

		if(city.length()>0)
		{
			if(qibla>0) canvas.drawText(city + " (" + String.format("%.1f", qibla) + "\u00B0)", cityX, cityY, locationPaint);
			else canvas.drawText(city, cityX, cityY, locationPaint);
		}

		// Labels for the first three times; Y grows by one row per entry.
		Y=timesY; canvas.drawText(label_fajr, timeslabelX1, Y, textPaint);
		// Shurooq text is italicised by skew, and the skew is reset at once because textPaint is
		// shared with the other rows.
		Y+=timesYdelta; textPaint.setTextSkewX(-.25f); canvas.drawText(label_shurooq, timeslabelX1, Y, textPaint); textPaint.setTextSkewX(0);
		Y+=timesYdelta; canvas.drawText(label_dhuhr, timeslabelX1, Y, textPaint);
		// In portrait the second three rows continue down the same column, and in landscape they
		// restart at the top of the right-hand column.
		if(width<height) Y+=timesYdelta; else Y=timesY;
		canvas.drawText(label_asr, timeslabelX2, Y, textPaint);
		Y+=timesYdelta; canvas.drawText(label_maghrib, timeslabelX2, Y, textPaint);
		Y+=timesYdelta; canvas.drawText(label_isha, timeslabelX2, Y, textPaint);

		Y=timesY;
		// Each time is highlighted for a fixed window after it begins: fajr 45 min, shurooq 1 min,
		// dhuhr, asr and isha 15 min, maghrib 5 min.
		if(fajr>0)
		{
			strBuf=formatTime(fajr, true);
			longBuf=fajr-timeMillis;
			// Swaps the red and green channels and keeps alpha and blue. 0xFF22AA22 becomes
			// 0xFFAA2222. The colour is restored right after drawing.
			if(longBuf<=0 && longBuf>=-45*60*1000) textPaint.setColor((textNormalColor & 0xFF0000)>>8 | (textNormalColor & 0xFF00)<<8 | (textNormalColor & 0xFF0000FF)); // highlight current time window
			canvas.drawText(strBuf, timesX1, Y, textPaint);
			textPaint.setColor(textNormalColor);
		}

		Y+=timesYdelta;
		if(shurooq>0)
		{
			strBuf=formatTime(shurooq, true);
			textPaint.setTextSkewX(-.25f);
			longBuf=shurooq-timeMillis;
			if(longBuf<=0 && longBuf>=-60*1000) textPaint.setColor((textNormalColor & 0xFF0000)>>8 | (textNormalColor & 0xFF00)<<8 | (textNormalColor & 0xFF0000FF)); // highlight current time window
			canvas.drawText(strBuf, timesX1, Y, textPaint);
			textPaint.setColor(textNormalColor);
			textPaint.setTextSkewX(0);
		}

		Y+=timesYdelta;
		if(dhuhr>0)
		{
			strBuf=formatTime(dhuhr, true);
			longBuf=dhuhr-timeMillis;
			// Example: dhuhr at 12:00 and now 12:10 gives longBuf=-600000, which lies within
			// -900000..0, so dhuhr is highlighted.
			if(longBuf<=0 && longBuf>=-15*60*1000) textPaint.setColor((textNormalColor & 0xFF0000)>>8 | (textNormalColor & 0xFF00)<<8 | (textNormalColor & 0xFF0000FF)); // highlight current time window
			canvas.drawText(strBuf, timesX1, Y, textPaint);
			textPaint.setColor(textNormalColor);
		}

		if(width<height) Y+=timesYdelta; else Y=timesY;
		if(asr>0)
		{
			strBuf=formatTime(asr, true);
			longBuf=asr-timeMillis;
			if(longBuf<=0 && longBuf>=-15*60*1000) textPaint.setColor((textNormalColor & 0xFF0000)>>8 | (textNormalColor & 0xFF00)<<8 | (textNormalColor & 0xFF0000FF)); // highlight current time window
			canvas.drawText(strBuf, timesX2, Y, textPaint);
			textPaint.setColor(textNormalColor);
		}

		Y+=timesYdelta;
		if(maghrib>0)
		{
			strBuf=formatTime(maghrib, true);
			longBuf=maghrib-timeMillis;
			if(longBuf<=0 && longBuf>=-5*60*1000) textPaint.setColor((textNormalColor & 0xFF0000)>>8 | (textNormalColor & 0xFF00)<<8 | (textNormalColor & 0xFF0000FF)); // highlight current time window
			canvas.drawText(strBuf, timesX2, Y, textPaint);
			textPaint.setColor(textNormalColor);
		}

		Y+=timesYdelta;
		if(isha>0)
		{
			strBuf=formatTime(isha, true);
			longBuf=isha-timeMillis;
			if(longBuf<=0 && longBuf>=-15*60*1000) textPaint.setColor((textNormalColor & 0xFF0000)>>8 | (textNormalColor & 0xFF00)<<8 | (textNormalColor & 0xFF0000FF)); // highlight current time window
			canvas.drawText(strBuf, timesX2, Y, textPaint);
			textPaint.setColor(textNormalColor);
		}

		// The info rows use infoX+6 to indent entries under their bold section headings.
		if(width<height && showInfo)
		{
			Y=infoY;
			infoPaint.setFakeBoldText(true);
			canvas.drawText("Location", infoX, Y, infoPaint);
			infoPaint.setFakeBoldText(false);
			Y+=infoYdelta;
			canvas.drawText("Last update: " + infoLocationLastUpdate, infoX+6, Y, infoPaint);
			Y+=infoYdelta;
			infoPaint.setFakeBoldText(true);
			canvas.drawText("Reverse geocoding", infoX, Y, infoPaint);
			infoPaint.setFakeBoldText(false);
			Y+=infoYdelta;
			canvas.drawText("Last init: " + infoGetCityLastInit, infoX+6, Y, infoPaint);
			Y+=infoYdelta;
			canvas.drawText("Last result: " + infoGetCityLastResult, infoX+6, Y, infoPaint);
			Y+=infoYdelta;
			infoPaint.setFakeBoldText(true);
			canvas.drawText("Geonames lookup", infoX, Y, infoPaint);
			infoPaint.setFakeBoldText(false);
			Y+=infoYdelta;
			canvas.drawText("Last init: " + infoGetTimezoneLastInit, infoX+6, Y, infoPaint);
			Y+=infoYdelta;
			canvas.drawText("Last result: " + infoGetTimezoneLastResult, infoX+6, Y, infoPaint);
			Y+=infoYdelta;
			infoPaint.setFakeBoldText(true);
			canvas.drawText("Miscellaneous", infoX, Y, infoPaint);
			infoPaint.setFakeBoldText(false);
			Y+=infoYdelta;
			canvas.drawText("Country code: " + infoCountryCode, infoX+6, Y, infoPaint);
			Y+=infoYdelta;
			canvas.drawText("Time zone: " + infoTimezone, infoX+6, Y, infoPaint);
			Y+=infoYdelta;
			canvas.drawText("Daylight saving: " + infoDaylightSaving, infoX+6, Y, infoPaint);
			Y+=infoYdelta;
			canvas.drawText("Calculation method: " + infoCalculationMethod, infoX+6, Y, infoPaint);
			Y+=infoYdelta;
			canvas.drawText("School of law: " + infoSchoolOfLaw, infoX+6, Y, infoPaint);
		}
	}

	/**
	 * Stores the size and, when both sides are positive, recomputes every cached position and text
	 * size, which doDraw depends on.
	 */
	public void setDimensions(int width, int height)
	{
		this.width=width;
		this.height=height;

		Rect rectBuf=new Rect();

		if(width>0 && height>0)
		{
			if(bkgImage!=null) // get the increased dimensions for the rotating arc after including the background image
			{
				int imgWidth=bkgImage.getIntrinsicWidth();
				int imgHeight=bkgImage.getIntrinsicHeight();
				final int maxWidth=(int)(width*0.90);
				final int maxHeight=(int)(height*0.90);
				// Fits the image into 90% of the screen and keeps its aspect ratio. For 1080x1920
				// and a 1200x800 image the limit is 972x1728 and widthRatio 1.23 exceeds
				// heightRatio 0.46, so the image becomes 972x648.
				if(imgWidth>maxWidth || imgHeight>maxHeight)
				{
					final float widthRatio=(float)imgWidth / maxWidth;
					final float heightRatio=(float)imgHeight / maxHeight;
					if(widthRatio > heightRatio)
					{
						imgWidth=maxWidth;
						imgHeight=(int)(imgHeight / widthRatio);
					}
					else
					{
						imgWidth=(int)(imgWidth / heightRatio);
						imgHeight=maxHeight;
					}
				}
				bkgImage.setBounds(width/2-imgWidth/2, height/2 - imgHeight/2, width/2+imgWidth/2, height/2 + imgHeight/2);
				rectBuf.set(bkgImage.getBounds());
			}
			else rectBuf.set((int)(width*0.33),(int)(height*0.33),(int)(width*0.66),(int)(height*0.66)); // get a default size for the rotating arc

			// The arc circle circumscribes the image rectangle: 972x648 gives a diagonal of about
			// 1168 px.
			int bkgImageDiagonal=(int)android.util.FloatMath.sqrt(rectBuf.width()*rectBuf.width()+rectBuf.height()*rectBuf.height());
			arcRect.left=width/2-bkgImageDiagonal/2;
			arcRect.top=height/2 - bkgImageDiagonal/2;
			arcRect.right=width/2+bkgImageDiagonal/2;
			arcRect.bottom=height/2 + bkgImageDiagonal/2;

			// Text is measured at size 100 and the size is then scaled in proportion to the target
			// width, because measured width grows roughly linearly with text size.
			timePaint.setTextSize(TEXT_SIZE_CALCULATION_BASE);
			timePaint.getTextBounds("24:44:44", 0, 8, rectBuf);
			if(width<height) // portrait: scale the time to 66% of the screen width, left aligned
			{
				// Example: width 1080 and a measured width of 400 at size 100 give
				// (712.8/400)*100, which is about 178.
				timePaint.setTextSize((width*0.66f) / rectBuf.width()*TEXT_SIZE_CALCULATION_BASE);
				timePaint.getTextBounds("24:44:44", 0, 8, rectBuf);
				// set time draw object
				timePaint.setTextAlign(Paint.Align.LEFT);
				timeX=10;
				timeY=height/4+rectBuf.height()/2;

				locationPaint.setTextSize(timePaint.getTextSize()/4);
				cityX=timeX;
				cityY=timeY+(int)(rectBuf.height()*0.75f);
			}
			else // landscape: scale the time to 90% of the screen width, centered
			{
				timePaint.setTextSize((width*0.90f) / rectBuf.width()*TEXT_SIZE_CALCULATION_BASE);
				timePaint.getTextBounds("24:44:44", 0, 8, rectBuf);
				timePaint.setTextAlign(Paint.Align.CENTER);
				timeX=width/2;
				timeY=rectBuf.height()+26;

				locationPaint.setTextSize(timePaint.getTextSize()/8);
				cityX=5;
				cityY=timeY+(int)(rectBuf.height()*0.25f);
			}

			String locationTestStr="";
			if(city.length()>0)
			{
				locationTestStr=city;
				if(qibla>0) locationTestStr+=" (" + String.format("%.1f",qibla) + "\u00B0)";
			}
			// The scale is reset before measuring so the width is unscaled, and only text wider
			// than the screen minus both margins is squeezed: 1325 px into 1060 px gives a scale
			// of 0.8.
			locationPaint.setTextScaleX(1);
			float textWidth=locationPaint.measureText(locationTestStr);
			if(textWidth>width-cityX*2) locationPaint.setTextScaleX((width-cityX*2)/textWidth);
				

			textPaint.setTextSize(TEXT_SIZE_CALCULATION_BASE); // base size for measuring the font spacing
			textPaint.getTextBounds(label_dhuhr, 0, label_dhuhr.length()-1, rectBuf);
			timeslabelX1=25;
			if(width<height) // portrait: all six times in one column
			{
				timesY=cityY+(int)(locationPaint.getFontSpacing()*2);
				// Sets the size so that six rows of font spacing fit between timesY and 75% of the
				// height, using the spacing measured at base size 100.
				textPaint.setTextSize(((height*0.75f) - timesY)/6/textPaint.getFontSpacing()*TEXT_SIZE_CALCULATION_BASE);
				timeslabelX2=timeslabelX1;
				String longestLabel=getLongestLabel(0);
				timesX1=timeslabelX1+(int)(textPaint.measureText(longestLabel)+12);
				timesX2=timesX1;
				infoX=timesX1+(int)(textPaint.measureText("24:44") + 12);
			}
			else // landscape: the entire width is split into two columns
			{
				timesY=cityY+(int)(locationPaint.getFontSpacing()*1.5f);
				// Landscape has three rows per column, so three rows of spacing fill the space
				// from timesY down to the bottom.
				textPaint.setTextSize((height-timesY)/3/textPaint.getFontSpacing()*TEXT_SIZE_CALCULATION_BASE);
				timeslabelX2=width/2;
				String longestLabel=getLongestLabel(1);
				timesX1=timeslabelX1+(int)(textPaint.measureText(longestLabel)+12);
				longestLabel=getLongestLabel(2);
				timesX2=timeslabelX2+(int)(textPaint.measureText(longestLabel)+12);
				infoX=0;
			}
			// Moves the first baseline down by half a row, since text is drawn upward from its
			// baseline.
			timesY+=(int)(textPaint.getFontSpacing() / 2);
			timesYdelta=(int)(textPaint.getFontSpacing());
			// The info block uses half the size of the prayer times and starts two of its own rows
			// below the city line.
			infoPaint.setTextSize(textPaint.getTextSize() / 2);
			infoY=cityY+(int)(infoPaint.getFontSpacing()*2);
			infoYdelta=(int)(infoPaint.getFontSpacing());
		}
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city=city;
		setDimensions(width, height);
	}

	public void setQibla(float qibla)
	{
		this.qibla=qibla;
		setDimensions(width, height);
	}
	
	/**
	 * Both Arabic digit styles use the Naskh typeface, and the layout is rebuilt because the
	 * clock's measured width depends on the typeface.
	 */
	public void setTimeStyle(TIME_STYLE timeStyle)
	{
		this.timeStyle=timeStyle;

		switch(timeStyle)
		{
		case TIME_STYLE_INDOARABIC:
		case TIME_STYLE_EASTERNARABIC:
			timePaint.setTypeface(timeTypefaceEastern);
			break;
		case TIME_STYLE_WESTERNARABIC:
			timePaint.setTypeface(timeTypefaceWestern);
			break;
		}
		
		setDimensions(width, height); // get the views updated
	}

	public void setTimeFormat(TIME_FORMAT timeFormat)
	{
		this.timeFormat=timeFormat;
		setDimensions(width, height); // get the views updated
	}
	
	/**
	 * Assigns every scheme colour, then pushes them into the paints and the image filter, so a
	 * later scheme change fully replaces the earlier one.
	 */
	public void setColorScheme(COLOR_SCHEME colorScheme)
	{
		switch(colorScheme)
		{
		case COLOR_SCHEME_GREENONBLACK:
			backgroundColor = 0xFF000000; // opaque black
			bkgImageColor   = 0x88006600; // semi transparent dark green
			bkgImageAlpha   = 0.8f;
			timeLowerColor  = 0x8800FF00; // semi transparent green glow
			timeUpperColor  = 0xFF00FF00; // opaque green
			textNormalColor = 0xFF22AA22; // green
			break;
		case COLOR_SCHEME_GREENONWHITE:
			backgroundColor = 0xFFFFFFFF; // opaque white
			bkgImageColor   = 0x00008800; // green with no alpha
			bkgImageAlpha   = 0.25f;
			timeLowerColor  = 0x88008800; // semi transparent green glow
			timeUpperColor  = 0xFF008800; // opaque green
			textNormalColor = 0xFF448844; // muted green
			break;
		}
		
		bkgPaint.setColor(bkgImageColor);
		locationPaint.setColor(textNormalColor);
		textPaint.setColor(textNormalColor);
		infoPaint.setColor(textNormalColor);
		bkgImageAddColorFilter();
	}
	
	private void bkgImageAddColorFilter()
	{
		if(bkgImage!=null)
		{
			// A 4x5 colour matrix that keeps each RGB channel and adds the matching byte of
			// bkgImageColor. Alpha becomes alpha*bkgImageAlpha plus the colour's alpha, using >>>
			// so 0x88 gives 136 and not a negative value. Green-on-black adds 102 to green and
			// gives alpha*0.8+136.
			bkgImage.setColorFilter(new ColorMatrixColorFilter(new float[]
			{
				1, 0, 0, 0, (bkgImageColor & 0xFF0000)>>16,
				0, 1, 0, 0, (bkgImageColor & 0x00FF00)>>8,
				0, 0, 1, 0, bkgImageColor & 0x0000FF,
				0, 0, 0, bkgImageAlpha, (bkgImageColor & 0xFF000000)>>>24
			}));
		}
	}

	/**
	 * Prayer times pass forceNoSeconds=true, so they never show seconds even when a seconds format
	 * is selected for the clock.
	 */
	private String formatTime(long timeMillis, boolean forceNoSeconds)
	{
		String RetVal="";
		if(forceNoSeconds)
		{
			switch(timeFormat)
			{
			case TIME_FORMAT_12:
			case TIME_FORMAT_12SECONDS:
				RetVal=DateFormat.format("h:mm", timeMillis).toString();
				break;
			case TIME_FORMAT_24:
			case TIME_FORMAT_24SECONDS:
				RetVal=DateFormat.format("kk:mm", timeMillis).toString();
				break;
			}
		}
		else
		{
			switch(timeFormat)
			{
			case TIME_FORMAT_12:
				RetVal=DateFormat.format("h:mm", timeMillis).toString();
				break;
			case TIME_FORMAT_12SECONDS:
				RetVal=DateFormat.format("h:mm:ss", timeMillis).toString();
				break;
			case TIME_FORMAT_24:
				RetVal=DateFormat.format("kk:mm", timeMillis).toString();
				break;
			case TIME_FORMAT_24SECONDS:
				RetVal=DateFormat.format("kk:mm:ss", timeMillis).toString();
				break;
			}
		}

		// Each replacement targets one ASCII digit and writes a non-ASCII code point, so later
		// replacements cannot touch earlier output. Eastern style uses U+0660 to U+0669 and Indo
		// style uses U+06F0 to U+06F9.
		if(timeStyle==TIME_STYLE.TIME_STYLE_EASTERNARABIC)
		{
			RetVal=RetVal.replaceAll("0","\u0660").replaceAll("1","\u0661").replaceAll("2","\u0662").replaceAll("3","\u0663").replaceAll("4","\u0664");
			RetVal=RetVal.replaceAll("5","\u0665").replaceAll("6","\u0666").replaceAll("7","\u0667").replaceAll("8","\u0668").replaceAll("9","\u0669");
		}
		else if(timeStyle==TIME_STYLE.TIME_STYLE_INDOARABIC)
		{
			RetVal=RetVal.replaceAll("0","\u06F0").replaceAll("1","\u06F1").replaceAll("2","\u06F2").replaceAll("3","\u06F3").replaceAll("4","\u06F4");
			RetVal=RetVal.replaceAll("5","\u06F5").replaceAll("6","\u06F6").replaceAll("7","\u06F7").replaceAll("8","\u06F8").replaceAll("9","\u06F9");
		}
		
		return(RetVal);
	}

	/**
	 * Gets the longest label in the specified column: 0 (all), 1 (left), 2 (right)
	 */
	private String getLongestLabel(int column)
	{
		// A strict > keeps the first label on ties, and the result stays an empty string when
		// every label in the column is empty.
		String RetVal = "";
		if (column == 0 || column == 1)
		{
			if (label_fajr.length() > RetVal.length()) RetVal = label_fajr;
			if (label_shurooq.length() > RetVal.length()) RetVal = label_shurooq;
			if (label_dhuhr.length() > RetVal.length()) RetVal = label_dhuhr;
		}
		if (column == 0 || column == 2)
		{
			if (label_asr.length() > RetVal.length()) RetVal = label_asr;
			if (label_maghrib.length() > RetVal.length()) RetVal = label_maghrib;
			if (label_isha.length() > RetVal.length()) RetVal = label_isha;
		}
		return (RetVal);
	}
}
