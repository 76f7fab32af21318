/*
 * Checks LicenseManager.Verify against a LicenseChecker that posts dontAllow on the main looper 1
 * s after checkAccess. The check itself runs on the manager's m_Verifier thread, so each test
 * joins that thread and then advances Robolectric's main looper to deliver the answer. Answers
 * records callbacks as text so that order and count can be compared. A fixed ANDROID_ID is put in
 * Settings.Secure before each test.
 */
package com.belnezo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith( RobolectricTestRunner.class )
public class LicenseManagerTest
{
	@Before
	public void setUp()
	{
		m_App = RuntimeEnvironment.getApplication();
		Settings.Secure.putString( m_App.getContentResolver(), Settings.Secure.ANDROID_ID, "4f3c2b1a09876543" );
	}
	
	@Test
	public void onlyTheFirstVerifyIsAnsweredLaterAndAppFlagsStay() throws Exception
	{
		int flags = m_App.getApplicationInfo().flags;
		LicenseManager manager = new LicenseManager( m_App );
		Answers first = new Answers();
		Answers second = new Answers();
		
		// The second Verify comes while the first is still pending; the asserts below show it
		// never gets an answer.
		manager.Verify( first );
		manager.Verify( second );
		awaitCheckThread( manager );
		// Still empty: the refusal is posted with a 1 s delay, and the looper has not moved.
		assertEquals( "", first.toString() );
		
		// 2 s covers the 1 s delay, so the posted dontAllow runs here and becomes onLicenseInvalid
		// with 0.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 2 ) );
		assertEquals( "invalid 0;", first.toString() );
		assertEquals( "", second.toString() );
		// Verify must leave the application's flags as it found them.
		assertEquals( flags, m_App.getApplicationInfo().flags );
		manager.Stop();
	}
	
	@Test
	public void debuggableBuildIsAnsweredInvalidAtOnceAndNeverGetsTheCheck() throws Exception
	{
		// Marks the app debuggable; Verify then answers invalid synchronously, before any looper
		// idling.
		m_App.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		int flags = m_App.getApplicationInfo().flags;
		LicenseManager manager = new LicenseManager( m_App );
		Answers answers = new Answers();
		
		manager.Verify( answers );
		assertEquals( "invalid 0;", answers.toString() );
		
		awaitCheckThread( manager );
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 2 ) );
		// Running the looper adds no second answer, so the check's refusal never reaches this
		// callback.
		assertEquals( "invalid 0;", answers.toString() );
		assertEquals( flags, m_App.getApplicationInfo().flags );
		manager.Stop();
	}
	
	/**
	 * Joining m_Verifier ensures the check has posted its answer before the test advances the
	 * looper.
	 */
	private static void awaitCheckThread( LicenseManager inManager ) throws InterruptedException
	{
		( (Thread)ReflectionHelpers.getField( inManager, "m_Verifier" ) ).join();
	}
	
	/**
	 * Each callback appends "word value;", so "invalid 0;" means exactly one onLicenseInvalid(0).
	 */
	private static class Answers implements LicenseManager.ILicenseManagerCallback
	{
		public void onLicenseValid( int inVal )
		{
			m_Answers.append( "valid " + inVal + ";" );
		}
		
		public void onLicenseInvalid( int inVal )
		{
			m_Answers.append( "invalid " + inVal + ";" );
		}
		
		public void onLicenseError( int inVal )
		{
			m_Answers.append( "error " + inVal + ";" );
		}
		
		@Override
		public String toString()
		{
			return m_Answers.toString();
		}
		
		private final StringBuilder m_Answers = new StringBuilder();
	}
	
	private Application m_App;
}
