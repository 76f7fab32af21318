/*
 * Runs a Play licensing check on a background thread and forwards its result to a caller-supplied
 * callback. Verify creates and starts a Verifier only while none is held, so repeat calls do
 * nothing. The Verifier constructor runs on the caller's thread and reports debuggable builds at
 * once. For other builds, run creates a LicenseChecker and calls checkAccess, whose three outcomes
 * map onto the callback's three methods. Stop joins the thread and then releases the checker.
 */
package com.belnezo.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

import java.util.Random;

public class LicenseManager
{
	public LicenseManager( Context inContext )
	{
		m_Context = inContext;
	}
	
	public void Verify( ILicenseManagerCallback inCallback )
	{
		if ( null == m_Verifier )
		{
			m_Verifier = new Verifier( inCallback );
			m_Verifier.start();
		}
	}
	
	public void Stop()
	{
		if ( null != m_Verifier )
		{
			try
			{
				// join waits only for run to return, so die never releases the checker while run
				// is still creating it.
				m_Verifier.join();
				m_Verifier.die();
			}
			catch ( Exception e )
			{
				// Only the exception path clears the field; after a normal Stop the old Verifier
				// stays held, and a later Verify will not start a new one.
				m_Verifier = null;				
			}
		}
	}
	
	public interface ILicenseManagerCallback
	{
		void onLicenseValid( int inVal );
		void onLicenseInvalid( int inVal );
		void onLicenseError( int inVal );
	}

	private Verifier m_Verifier = null;
	private Context m_Context = null;
	
	private class Verifier extends Thread
	{	
		public Verifier( ILicenseManagerCallback inCallback )
		{
			m_Salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			
			// Debuggable builds are reported as unlicensed and never get the check result
			if ( 0 != ( m_Context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) )
			{
				// This fires synchronously inside the constructor, before start, on whatever
				// thread called Verify.
				inCallback.onLicenseInvalid( m_Salt[1] );
			}
			else
			{
				m_Callback = inCallback;
			}
		}
		
		public void run()
		{	
			// The policy stores its cached responses through an AES-based encoder keyed by the
			// salt, the package name and the device-derived id, so that cached data is tied to
			// this app and device.
			m_LicenseChecker = new LicenseChecker( m_Context, new ServerManagedPolicy( m_Context, new AESObfuscator( m_Salt, m_Context.getPackageName(), generateUniqueId( m_Context ) ) ), m_PublicKey );
			
			m_LicenseChecker.checkAccess( new LicenseCheckerCallback()
			{
				public void allow()
				{
					// m_Callback is null for debuggable builds, so for those builds each result
					// from the server is dropped.
					if ( null != m_Callback )
					{
						m_Callback.onLicenseValid( m_Salt[8] );
					}
				}
				
				public void dontAllow()
				{
					if ( null != m_Callback )
					{
						m_Callback.onLicenseInvalid( m_Salt[5] );				
					}
				}
				
				public void applicationError( ApplicationErrorCode errorCode )
				{
					if ( null != m_Callback )
					{
						m_Callback.onLicenseError( m_Salt[2] );				
					}
				}
			} );
		}
		
		public void die()
		{	
			m_LicenseChecker.onDestroy();
			
			m_LicenseChecker = null;			
		}
	
		private LicenseChecker m_LicenseChecker = null;
		private ILicenseManagerCallback m_Callback = null;
		
		private final String m_PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgzgn1JSY6cl/VpZM4dBxMj6nOOBLxWDOqbfBlAMYmBTef4zykafopq2RNNq2JOxAHApEN/2cndRTmSupDQb68kXHHd2LWNvBH2m9veFTquwFCPlQIbsRfJMUjAXjf0kJGC/tk5btG5BRbEFMT6BTL8OgVawDSmrTIPBhTZV2SBp0yG6FbyJwjCBPidrGfZ3kZtlW/6CX7n8CUBx5eD7AbTXvBs9LtxPYllbu/BjC5UKfG936qgYZ2duIF7EADJOeDgwgueKwCmfCxxE/EPTKmxvfiipdsiexrvBCIn1MsMBwhamBUz+dJh88gWqbRsehgDBpqlch0TQZ5daTAzENcQIDAQAB";
		private final byte[] m_Salt;
		    
		/**
		 * ANDROID_ID must be non-null here, because substring would throw inside run. The first
		 * half of the id seeds Random, so the two padding blocks are the same on every call for a
		 * given device. For example, a 16-character id seeds from the hash of its first 8
		 * characters, and the result is 512 hex characters, then the id, then 512 more, 1040 in
		 * all.
		 */
		private String generateUniqueId( Context context )
		{ 			
			String androidId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID ); 
		    Random random = new Random();
		    random.setSeed( androidId.substring( 0, androidId.length() >> 1 ).hashCode() );
		    byte[] salt = new byte[256];
		    random.nextBytes( salt );
		    String androidId1 = encodeHexString( salt );
		    random.nextBytes( salt );
		    String androidId2 = encodeHexString( salt );
		    
		    return androidId1 + androidId + androidId2;
		} 
		
		private String encodeHexString( byte[] bytes )
		{
			char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

			final StringBuilder sb = new StringBuilder( bytes.length * 2 );
			for ( int i = 0; i < bytes.length; ++i )
			{
				// The mask undoes sign extension on negative bytes: 0xA3 is -93, and -93 >> 4 is
				// -6, and -6 & 0x0F is 10, which gives 'a', then '3'.
				sb.append( DIGITS[ ( bytes[i] >> 4 ) & 0x0F ] );
				sb.append( DIGITS[ bytes[i] & 0x0F ] );
			}
			
			return sb.toString();
		}
	}	
}
