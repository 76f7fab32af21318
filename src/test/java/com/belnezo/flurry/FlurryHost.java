/*
 * A runnable walk-through rather than a check, with nothing asserted. One Robolectric test creates
 * FlurryService and its engine, gives it a 480x800 surface, and lets the GL thread draw in real
 * time. It then advances the main looper for the licence answer, sends screen broadcasts, tears
 * everything down, and finally prints the settings screen's preference tree. step announces each
 * stage, and print walks PreferenceGroups recursively.
 */
package com.belnezo.flurry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;

/**
 * The start: plays the system's part in running the wallpaper and opening its settings screen,
 * and nothing more. Run it with: mvn -q test -Dtest=FlurryHost
 */
@RunWith( RobolectricTestRunner.class )
public class FlurryHost
{
	@Test
	public void run() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		
		step( "Putting the device's ANDROID_ID in Settings.Secure" );
		Settings.Secure.putString( app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f3c2b1a09876543" );
		
		step( "Creating FlurryService and its engine" );
		ServiceController<FlurryService> service = Robolectric.buildService( FlurryService.class ).create();
		WallpaperService.Engine engine = service.get().onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate( holder );
		
		step( "Giving the engine a 480x800 surface and showing it" );
		engine.onSurfaceCreated( holder );
		engine.onSurfaceChanged( holder, PixelFormat.RGBX_8888, 480, 800 );
		// WallpaperService.Engine.isVisible() reads mReportedVisible, which onVisibilityChanged
		// alone does not set, so the test sets it directly.
		ReflectionHelpers.setField( engine, "mReportedVisible", true );
		engine.onVisibilityChanged( true );
		
		step( "Drawing for a second" );
		// A real sleep, since the GL thread runs on its own clock, not on the looper.
		Thread.sleep( 1000 );
		
		step( "Advancing the main looper 3 s: the licence answer arrives" );
		// 3 s covers the 1 s delay of the licence answer; the 500 ms that follows lets the GL
		// thread react to it.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 3 ) );
		Thread.sleep( 500 );
		
		step( "Screen off, then screen on" );
		app.sendBroadcast( new Intent( Intent.ACTION_SCREEN_OFF ) );
		// Broadcast receivers run on the main looper, so each broadcast needs an idle to be
		// delivered.
		shadowOf( Looper.getMainLooper() ).idle();
		app.sendBroadcast( new Intent( Intent.ACTION_SCREEN_ON ) );
		shadowOf( Looper.getMainLooper() ).idle();
		
		step( "Hiding the wallpaper, destroying its surface, engine and service" );
		ReflectionHelpers.setField( engine, "mReportedVisible", false );
		engine.onVisibilityChanged( false );
		// Surface destroyed before the engine, and the engine before the service, in the order the
		// system uses.
		engine.onSurfaceDestroyed( holder );
		engine.onDestroy();
		service.destroy();
		
		step( "Opening FlurrySettingsActivity" );
		FlurrySettingsActivity settings = Robolectric.setupActivity( FlurrySettingsActivity.class );
		print( settings.getPreferenceScreen(), "  " );
	}
	
	/**
	 * Prints each entry's title, summary and the value saved for it, indented by depth.
	 */
	private static void print( Preference inPreference, String inIndent )
	{
		// Entries without a key, such as the screen itself, print no saved value; getAll returns
		// the value whatever its type.
		Object saved = null == inPreference.getKey() ? null : inPreference.getSharedPreferences().getAll().get( inPreference.getKey() );
		// Printed as "title: summary [saved]", with the summary and the saved value left out when
		// null.
		s_Out.println( inIndent + inPreference.getTitle() + ( null == inPreference.getSummary() ? "" : ": " + inPreference.getSummary() ) + ( null == saved ? "" : " [" + saved + "]" ) );
		
		if ( inPreference instanceof PreferenceGroup )
		{
			for ( int i = 0; i < ( (PreferenceGroup)inPreference ).getPreferenceCount(); ++i )
			{
				// Children are indented two more spaces per level.
				print( ( (PreferenceGroup)inPreference ).getPreference( i ), inIndent + "  " );
			}
		}
	}
	
	private static void step( String inStep )
	{
		s_Out.println( "FlurryHost: " + inStep );
	}
	
	/**
	 * The process's own standard output, which the native renderer's lines also go to, so both
	 * come out in the order they were written.
	 */
	private static final PrintStream s_Out = new PrintStream( new FileOutputStream( FileDescriptor.out ), true );
}
