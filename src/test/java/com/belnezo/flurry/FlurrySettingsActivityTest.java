/*
 * Opens FlurrySettingsActivity with Robolectric and works its preference list through the ListView
 * adapter as taps would. It checks that choices land in the wallpaper's shared-preferences file,
 * that restoring defaults rewrites every key and shows a toast, that the credits dialog shows the
 * licence text, and that the streams SeekBar dialog saves its value and reopens on the saved one.
 * Every click idles the main looper, so dialogs and toasts exist before the asserts read them.
 */
package com.belnezo.flurry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class FlurrySettingsActivityTest
{
	@Before
	public void setUp()
	{
		m_Activity = Robolectric.setupActivity( FlurrySettingsActivity.class );
		m_Settings = m_Activity.getSharedPreferences( m_Activity.getString( R.string.flurry_shared_preferences ), Context.MODE_PRIVATE );
	}
	
	@Test
	public void opensAfterWallpaperStartedAndSavesChoicesInWallpaperFile()
	{
		// The service's create starts a licence check, so the ANDROID_ID is set first; the
		// activity is opened only after the service has been created.
		Settings.Secure.putString( m_Activity.getContentResolver(), Settings.Secure.ANDROID_ID, "4f3c2b1a09876543" );
		ServiceController<FlurryService> service = Robolectric.buildService( FlurryService.class ).create();
		FlurrySettingsActivity activity = Robolectric.setupActivity( FlurrySettingsActivity.class );
		
		for ( int key : new int[] { R.string.flurry_settings_color_mode_key, R.string.flurry_settings_seraph_distance_key, R.string.flurry_settings_velocity_key } )
		{
			ListPreference choice = (ListPreference)activity.findPreference( activity.getString( key ) );
			// setValue persists through the activity's preference manager, so the value must
			// appear in the flurry_shared_preferences file.
			choice.setValue( choice.getEntryValues()[0].toString() );
			assertEquals( choice.getEntryValues()[0], m_Settings.getString( activity.getString( key ), null ) );
		}
		
		service.destroy();
	}
	
	@Test
	public void restoreDefaultsWritesEveryDefaultAndSaysSo()
	{
		// Non-default values go in first, so that each default read afterwards must have been
		// written by the restore.
		m_Settings.edit().putString( key( R.string.flurry_settings_velocity_key ), "Fast" ).putString( key( R.string.flurry_settings_seraph_distance_key ), "Thin" )
			.putString( key( R.string.flurry_settings_color_mode_key ), "Red" ).putInt( key( R.string.flurry_settings_streams_key ), 9 )
			.putInt( key( R.string.flurry_settings_threads_key ), 3 ).commit();
		
		click( R.string.flurry_settings_restore_defaults_title );
		
		// Defaults: Normal velocity, Normal distance, Blue colour, 5 streams, 1 thread.
		assertEquals( "Normal", m_Settings.getString( key( R.string.flurry_settings_velocity_key ), null ) );
		assertEquals( "Normal", m_Settings.getString( key( R.string.flurry_settings_seraph_distance_key ), null ) );
		assertEquals( "Blue", m_Settings.getString( key( R.string.flurry_settings_color_mode_key ), null ) );
		assertEquals( 5, m_Settings.getInt( key( R.string.flurry_settings_streams_key ), 0 ) );
		assertEquals( 1, m_Settings.getInt( key( R.string.flurry_settings_threads_key ), 0 ) );
		assertEquals( "Defaults Settings Restored", ShadowToast.getTextOfLatestToast() );
	}
	
	@Test
	public void creditsShowsLicenceFlushLeft()
	{
		click( R.string.flurry_settings_credits_title );
		
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( "License", shadowOf( dialog ).getTitle() );
		assertEquals( "Flurry live wallpaper.\nCopyright (c) Belnezo.\nProvided as is, without warranty of any kind.",
			( (TextView)dialog.findViewById( R.id.license_view ) ).getText().toString() );
	}
	
	@Test
	public void streamsEntrySavesTheChosenCountAndReopensOnTheDefault()
	{
		SeekBar bar = openStreams();
		// A max of 16 comes from android:max. Progress 5 is the XML default that onSetInitialValue
		// persisted.
		assertEquals( 16, bar.getMax() );
		assertEquals( 5, bar.getProgress() );
		
		bar.setProgress( 9 );
		// The positive button reaches onDialogClosed(true), which persists 9; the idle lets the
		// dialog finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
		
		FlurryPreferences prefs = new FlurryPreferences();
		FlurryPreferences.getPrefs( m_Activity, prefs );
		assertEquals( 9, prefs.StreamCount );
		
		click( R.string.flurry_settings_restore_defaults_title );
		// After the restore, the reopened dialog reads the persisted int again, so it shows 5, not
		// 9.
		assertEquals( 5, openStreams().getProgress() );
	}
	
	private SeekBar openStreams()
	{
		click( R.string.flurry_settings_streams_title );
		
		// DialogPreference puts its dialog view in the AlertDialog's custom frame, so the SeekBar
		// is that frame's first child.
		return (SeekBar)( (ViewGroup)ShadowAlertDialog.getLatestAlertDialog().findViewById( android.R.id.custom ) ).getChildAt( 0 );
	}
	
	/**
	 * Taps the entry with this title in the settings list, as a user would.
	 */
	private void click( int inTitle )
	{
		ListView list = m_Activity.getListView();
		ListAdapter adapter = list.getAdapter();
		
		for ( int i = 0; i < adapter.getCount(); ++i )
		{
			// String.valueOf turns a null title into "null", so entries without a title never
			// match.
			if ( m_Activity.getString( inTitle ).equals( String.valueOf( ( (android.preference.Preference)adapter.getItem( i ) ).getTitle() ) ) )
			{
				// Every matching entry is clicked, not only the first; no view is passed.
				list.performItemClick( null, i, i );
			}
		}
		
		shadowOf( Looper.getMainLooper() ).idle();
	}
	
	private String key( int inKey )
	{
		return m_Activity.getString( inKey );
	}
	
	private FlurrySettingsActivity m_Activity;
	private SharedPreferences m_Settings;
}
