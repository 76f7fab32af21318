/*
 * Checks FlurryPreferences.getPrefs, which turns the velocity, seraph-distance and colour-mode
 * words saved in the wallpaper's shared-preferences file into fields of a FlurryPreferences
 * object. The first test maps each known word to its value; the second shows how unknown words are
 * handled.
 */
package com.belnezo.flurry;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class FlurryPreferencesTest
{
	@Test
	public void modeWordsMapToTheirValues()
	{
		String[] velocities = { "Slow", "Normal", "Fast" };
		String[] distances = { "Thick", "Normal", "Thin" };
		float[] velocityValues = { 0.4f, 1.0f, 2.0f };
		int[] distanceValues = { 1000, 1500, 2000 };
		FlurryPreferences prefs = new FlurryPreferences();
		
		// Index i pairs words with values: Slow and Thick give 0.4 and 1000, Fast and Thin give
		// 2.0 and 2000. "wHITE" gives colour mode 3 each time, so colour words match regardless of
		// case.
		for ( int i = 0; i < 3; ++i )
		{
			save( velocities[i], distances[i], "wHITE" );
			FlurryPreferences.getPrefs( m_App, prefs );
			
			assertEquals( velocityValues[i], prefs.Velocity, 0.0f );
			assertEquals( distanceValues[i], prefs.SeraphDistance );
			assertEquals( 3, prefs.ColorMode );
		}
	}
	
	@Test
	public void unknownWordsLeaveTheFieldAndUnknownColourGivesListLength()
	{
		FlurryPreferences prefs = new FlurryPreferences();
		save( "Fast", "Thin", "Red" );
		FlurryPreferences.getPrefs( m_App, prefs );
		
		// Starts from Fast/Thin/Red, so the unchanged 2.0 and 2000 prove that "fast" and "THIN"
		// were not recognised. "Purple" gives 4, which the test name ties to the length of the
		// colour list.
		save( "fast", "THIN", "Purple" );
		FlurryPreferences.getPrefs( m_App, prefs );
		
		assertEquals( 2.0f, prefs.Velocity, 0.0f );
		assertEquals( 2000, prefs.SeraphDistance );
		assertEquals( 4, prefs.ColorMode );
	}
	
	private void save( String inVelocity, String inDistance, String inColor )
	{
		// commit writes synchronously, so the next getPrefs sees the new words.
		SharedPreferences settings = m_App.getSharedPreferences( m_App.getString( R.string.flurry_shared_preferences ), Context.MODE_PRIVATE );
		
		settings.edit()
			.putString( m_App.getString( R.string.flurry_settings_velocity_key ), inVelocity )
			.putString( m_App.getString( R.string.flurry_settings_seraph_distance_key ), inDistance )
			.putString( m_App.getString( R.string.flurry_settings_color_mode_key ), inColor )
			.commit();
	}
	
	private final Application m_App = RuntimeEnvironment.getApplication();
}
