/*
 * Plain holder for the wallpaper's four tunable values, filled from the named SharedPreferences
 * file that the settings screen edits. getPrefs turns the stored strings into numbers: it maps a
 * color-mode label to its array index and velocity and distance labels to fixed constants.
 * restoreDefaults writes the resource defaults back into that file.
 */
package com.belnezo.flurry;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

final class FlurryPreferences
{
	public int StreamCount = 0;
	public int ColorMode = 0;
	public float Velocity = 0.0f;
	public int SeraphDistance = 0;
	
	/**
	 * Missing keys fall back to resource defaults. If the velocity or distance label matches none
	 * of the three expected English labels (for example "Medium"), that field keeps whatever value
	 * ioPrefs already held.
	 */
	public static void getPrefs( Context inCtx, FlurryPreferences ioPrefs )
	{
		Resources res = inCtx.getResources();
		
		SharedPreferences prefs = inCtx.getSharedPreferences( res.getString( R.string.flurry_shared_preferences ), Context.MODE_PRIVATE );
				
		ioPrefs.StreamCount = prefs.getInt( res.getString( R.string.flurry_settings_streams_key ), res.getInteger( R.integer.flurry_default_stream_count ) );
		ioPrefs.ColorMode = colorModeStringToInt( res, prefs.getString( res.getString( R.string.flurry_settings_color_mode_key ), res.getString( R.string.flurry_settings_color_mode_default ) ) );
		
		String velocityMode = prefs.getString( res.getString( R.string.flurry_settings_velocity_key ), res.getString( R.string.flurry_settings_velocity_mode_default ) );
		String distanceMode = prefs.getString( res.getString( R.string.flurry_settings_seraph_distance_key ), res.getString( R.string.flurry_settings_distance_mode_default ) );

		if ( velocityMode.equals( "Slow" ) )
		{
			ioPrefs.Velocity = s_VelocitySlow;
		}
		else if ( velocityMode.equals( "Normal" ) )
		{
			ioPrefs.Velocity = s_VelocityNorm;
		}
		else if ( velocityMode.equals( "Fast" ) )
		{
			ioPrefs.Velocity = s_VelocityFast;
		}
		
		if ( distanceMode.equals( "Thick" ) )
		{
			// "Thick" maps to the smallest distance, 1000, and "Thin" maps to the largest, 2000.
			ioPrefs.SeraphDistance = s_DistanceClose;
		}
		else if ( distanceMode.equals( "Normal" ) )
		{
			ioPrefs.SeraphDistance = s_DistanceNorm;
		}
		else if ( distanceMode.equals( "Thin" ) )
		{
			ioPrefs.SeraphDistance = s_DistanceFar;
		}
	}
	
	/**
	 * This also resets the thread-count key, which getPrefs never reads. commit writes
	 * synchronously, so FlurryHostEngine's registered change listener can flag the engine to
	 * reload on its next frame.
	 */
	public static void restoreDefaults( SharedPreferences ioPrefs, Resources inRes )
	{
		SharedPreferences.Editor editor = ioPrefs.edit();

		editor.putString( inRes.getString( R.string.flurry_settings_velocity_key ), inRes.getString( R.string.flurry_settings_velocity_mode_default ) );

		editor.putInt( inRes.getString( R.string.flurry_settings_streams_key ), inRes.getInteger( R.integer.flurry_default_stream_count ) );
		editor.putInt( inRes.getString( R.string.flurry_settings_threads_key ), inRes.getInteger( R.integer.flurry_default_thread_count ) );
		
		editor.putString( inRes.getString( R.string.flurry_settings_color_mode_key ), inRes.getString( R.string.flurry_settings_color_mode_default ) );
		editor.putString( inRes.getString( R.string.flurry_settings_seraph_distance_key ), inRes.getString( R.string.flurry_settings_distance_mode_default ) );
		
		editor.commit();
	}

	/**
	 * The match is case-insensitive. If no entry matches, the loop runs to the end and returns the
	 * array length: with three modes, an unknown string gives 3, not an error.
	 */
	private static int colorModeStringToInt( Resources resources, String colorMode )
	{
		String[] colorModeList = resources.getStringArray( R.array.flurry_settings_color_modes );

		int index = 0;
			
		for ( String mode : colorModeList )
		{					
			if (mode.equalsIgnoreCase(colorMode))
			{
				break;
			}
			
			index++;
		}

		return index;
	}


	private final static float s_VelocitySlow = 0.4f;
	private final static float s_VelocityNorm = 1.0f;
	private final static float s_VelocityFast = 2.0f;
		
	private final static int s_DistanceClose = 1000;
	private final static int s_DistanceNorm = 1500;
	private final static int s_DistanceFar = 2000;
}
