/*
 * Each test builds a FlurryService, takes its engine, and swaps the engine's m_Renderer for Calls,
 * a FlurryEngineNative subclass that appends one word per native call to a StringBuffer, so call
 * order can be compared as text. The engine is also the GLWallpaperService.Renderer, so
 * onDrawFrame can be called straight from the test thread. show and shutDown replay the system's
 * create-and-show and hide-and-destroy order. m_Hold lets a test pause the GL thread inside
 * UpdateSettings.
 */
package com.belnezo.flurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.belnezo.android.GLWallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Drives FlurryService and its engine as the system does: create, surface, visibility, destroy.
 */
@RunWith( RobolectricTestRunner.class )
public class FlurryServiceTest
{
	@Before
	public void setUp()
	{
		m_App = RuntimeEnvironment.getApplication();
		Settings.Secure.putString( m_App.getContentResolver(), Settings.Secure.ANDROID_ID, "4f3c2b1a09876543" );
		
		m_Controller = Robolectric.buildService( FlurryService.class ).create();
		m_Engine = m_Controller.get().onCreateEngine();
		m_Holder = m_Engine.getSurfaceHolder();
		// Swapped before onCreate, so the engine's Initialize call already goes to Calls.
		ReflectionHelpers.setField( m_Engine, "m_Renderer", m_Calls );
	}
	
	@Test
	public void engineStartHandsSettingsToNativeEngine()
	{
		// The screen receiver is registered when the service is created, before any engine starts.
		assertTrue( shadowOf( m_App ).hasReceiverForIntent( new Intent( Intent.ACTION_SCREEN_OFF ) ) );
		m_Engine.onCreate( m_Holder );
		
		// With an empty settings file, Initialize gets a stream count of 5 and colour mode 2.
		assertEquals( "Initialize 5 2;", m_Calls.toString() );
		assertTrue( 0 < (long)ReflectionHelpers.getField( m_Calls, "m_NativeEngineID" ) );
		
		shutDown();
	}
	
	@Test
	public void serviceStopsItselfWhenNativeEngineCannotStart()
	{
		List<FlurryEngineNative> taken = new ArrayList<>();
		FlurryEngineNative engine = new FlurryEngineNative();
		
		// Initializes native engines until one fails, using up every slot so that the service
		// engine's own Initialize fails too.
		while ( engine.Initialize( new FlurryPreferences() ) )
		{
			taken.add( engine );
			engine = new FlurryEngineNative();
		}
		
		m_Engine.onCreate( m_Holder );
		
		// The held engines are released only after onCreate has seen the failure.
		for ( FlurryEngineNative nativeEngine : taken )
		{
			nativeEngine.Destroy();
		}
		
		assertTrue( shadowOf( m_Controller.get() ).isStoppedBySelf() );
		m_Controller.destroy();
	}
	
	@Test
	public void glThreadDrawsAndReloadsChangedSettings() throws Exception
	{
		show();
		m_Engine.onSurfaceCreated( m_Holder );
		m_Engine.onSurfaceChanged( m_Holder, PixelFormat.RGBX_8888, 480, 800 );
		// Render, Update, Render in sequence shows that the GL thread has drawn at least two
		// frames.
		m_Calls.await( "Render;Update;Render;" );
		
		// With a count of 1, the next UpdateSettings records itself and then blocks the GL thread
		// until countDown.
		m_Calls.m_Hold = new CountDownLatch( 1 );
		settings().edit().putInt( m_App.getString( R.string.flurry_settings_streams_key ), 9 ).commit();
		// The commit reaches the engine's settings listener, and the GL thread reloads and hands
		// on 9.
		m_Calls.await( "UpdateSettings 9;" );
		
		// A change that comes while the last one is being handed on is reloaded too.
		settings().edit().putInt( m_App.getString( R.string.flurry_settings_streams_key ), 4 ).commit();
		// Releasing the latch lets the GL thread see the second change and hand on 4 before
		// drawing again.
		m_Calls.m_Hold.countDown();
		m_Calls.await( "UpdateSettings 4;Update;Render;" );
		shutDown();
		
		// The full order from start: Initialize on onCreate, surface setup on the GL thread, then
		// frames.
		assertTrue( m_Calls.toString().startsWith( "Initialize 5 2;onSurfaceCreated;onSurfaceChanged 480x800;Update;Render;" ) );
	}
	
	@Test
	public void hiccupsOverATenthOfASecondAreTakenOutOfTheTime() throws Exception
	{
		m_Engine.onCreate( m_Holder );
		// m_TimeStart is a double in seconds.
		double start = ReflectionHelpers.getField( m_Calls, "m_TimeStart" );
		
		Thread.sleep( 20 );
		// A 20 ms gap, under 0.1 s, leaves m_TimeStart alone.
		m_Calls.Update();
		assertEquals( start, ReflectionHelpers.getField( m_Calls, "m_TimeStart" ), 0.0 );
		
		Thread.sleep( 300 );
		// After a 300 ms gap, m_TimeStart moves forward by at least that much, so the pause is not
		// counted as elapsed time.
		m_Calls.Update();
		assertTrue( start + 0.3 <= (double)ReflectionHelpers.getField( m_Calls, "m_TimeStart" ) );
		
		shutDown();
	}
	
	@Test
	public void drawsOnlyWhileSeenAndUntilLicenceAnswer() throws Exception
	{
		show();
		GLWallpaperService.Renderer renderer = (GLWallpaperService.Renderer)m_Engine;
		long frameStart = System.nanoTime();
		assertTrue( renderer.onDrawFrame( null ) );
		// One drawn frame takes at least 16 ms, i.e. 16,000,000 ns.
		assertTrue( 16000000 <= System.nanoTime() - frameStart );
		
		m_App.sendBroadcast( new Intent( Intent.ACTION_SCREEN_OFF ) );
		shadowOf( Looper.getMainLooper() ).idle();
		assertFalse( renderer.onDrawFrame( null ) );
		
		m_App.sendBroadcast( new Intent( Intent.ACTION_SCREEN_ON ) );
		shadowOf( Looper.getMainLooper() ).idle();
		assertTrue( renderer.onDrawFrame( null ) );
		
		ReflectionHelpers.setField( m_Engine, "mReportedVisible", false );
		// onDrawFrame also checks isVisible(), so clearing mReportedVisible alone stops drawing.
		assertFalse( renderer.onDrawFrame( null ) );
		ReflectionHelpers.setField( m_Engine, "mReportedVisible", true );
		assertTrue( renderer.onDrawFrame( null ) );
		
		// The stand-in licence server refuses, and its answer arrives on the main looper.
		Thread verifier = ReflectionHelpers.getField( ReflectionHelpers.getField( m_Controller.get(), "m_LicenseManager" ), "m_Verifier" );
		verifier.join();
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 2 ) );
		// After the refusal is delivered, no frame is drawn even while visible.
		assertFalse( renderer.onDrawFrame( null ) );
		
		shutDown();
	}
	
	@Test
	public void shutDownEndsGlThreadListenerReceiverAndLicenceCheck()
	{
		show();
		m_Engine.onSurfaceCreated( m_Holder );
		// Read before shutDown, since stopThread sets the engine's m_Thread to null.
		Thread glThread = ReflectionHelpers.getField( m_Engine, "m_Thread" );
		Thread verifier = ReflectionHelpers.getField( ReflectionHelpers.getField( m_Controller.get(), "m_LicenseManager" ), "m_Verifier" );
		
		shutDown();
		
		assertFalse( glThread.isAlive() );
		assertFalse( verifier.isAlive() );
		// onSurfaceDestroy comes from the GL thread during the join, and Destroy comes from the
		// engine's onDestroy.
		assertTrue( m_Calls.toString().endsWith( "onSurfaceDestroy;Destroy;" ) );
		settings().edit().putInt( m_App.getString( R.string.flurry_settings_streams_key ), 3 ).commit();
		// The settings listener is gone, so a later change no longer marks m_DirtyPrefs.
		assertFalse( (boolean)ReflectionHelpers.getField( m_Engine, "m_DirtyPrefs" ) );
		assertFalse( shadowOf( m_App ).hasReceiverForIntent( new Intent( Intent.ACTION_SCREEN_ON ) ) );
		
		// The released checker's answer never arrives, so the key keeps its start value.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 2 ) );
		assertEquals( 0x7BBE41DE, ( (AtomicLong)ReflectionHelpers.getField( m_Controller.get(), "m_Key" ) ).get() );
	}
	
	private void show()
	{
		m_Engine.onCreate( m_Holder );
		// Set before onVisibilityChanged because isVisible() reads this field.
		ReflectionHelpers.setField( m_Engine, "mReportedVisible", true );
		m_Engine.onVisibilityChanged( true );
	}
	
	private void shutDown()
	{
		// Hidden first, then the surface (joining the GL thread), then the engine, then the
		// service.
		m_Engine.onVisibilityChanged( false );
		m_Engine.onSurfaceDestroyed( m_Holder );
		m_Engine.onDestroy();
		m_Controller.destroy();
	}
	
	private SharedPreferences settings()
	{
		return m_App.getSharedPreferences( m_App.getString( R.string.flurry_shared_preferences ), Context.MODE_PRIVATE );
	}
	
	/**
	 * The native engine, noting each call that the service's engine makes on it.
	 */
	private static class Calls extends FlurryEngineNative
	{
		@Override
		public boolean Initialize( FlurryPreferences inPrefs )
		{
			m_Calls.append( "Initialize " + inPrefs.StreamCount + " " + inPrefs.ColorMode + ";" );
			return super.Initialize( inPrefs );
		}
		
		@Override
		public void UpdateSettings( FlurryPreferences inPrefs )
		{
			m_Calls.append( "UpdateSettings " + inPrefs.StreamCount + ";" );
			super.UpdateSettings( inPrefs );
			
			try
			{
				// Blocks whichever thread called, after the call is recorded; the default latch of
				// 0 never blocks.
				m_Hold.await();
			}
			catch ( InterruptedException e )
			{
				Thread.currentThread().interrupt();
			}
		}
		
		@Override
		public void Update()
		{
			m_Calls.append( "Update;" );
			super.Update();
		}
		
		@Override
		public void Render()
		{
			m_Calls.append( "Render;" );
			super.Render();
		}
		
		@Override
		public void onSurfaceCreated()
		{
			m_Calls.append( "onSurfaceCreated;" );
			super.onSurfaceCreated();
		}
		
		@Override
		public void onSurfaceChanged( int inWidth, int inHeight )
		{
			m_Calls.append( "onSurfaceChanged " + inWidth + "x" + inHeight + ";" );
			super.onSurfaceChanged( inWidth, inHeight );
		}
		
		@Override
		public void onSurfaceDestroy()
		{
			m_Calls.append( "onSurfaceDestroy;" );
			super.onSurfaceDestroy();
		}
		
		@Override
		public void Destroy()
		{
			m_Calls.append( "Destroy;" );
			super.Destroy();
		}
		
		void await( String inCalls ) throws InterruptedException
		{
			// Polls up to 500 times at 10 ms, about 5 s, before failing.
			for ( int i = 0; i < 500 && !m_Calls.toString().contains( inCalls ); ++i )
			{
				Thread.sleep( 10 );
			}
			
			assertTrue( m_Calls.toString().contains( inCalls ) );
		}
		
		@Override
		public String toString()
		{
			return m_Calls.toString();
		}
		
		/**
		 * A StringBuffer because the GL thread appends while the test thread reads.
		 */
		private final StringBuffer m_Calls = new StringBuffer();
		/**
		 * Volatile so that the GL thread sees a latch the test thread swaps in.
		 */
		private volatile CountDownLatch m_Hold = new CountDownLatch( 0 );
	}
	
	private final Calls m_Calls = new Calls();
	private Application m_App;
	private ServiceController<FlurryService> m_Controller;
	private WallpaperService.Engine m_Engine;
	private SurfaceHolder m_Holder;
}
