/*
 * Live-wallpaper service whose GL engines drive a FlurryEngineInterface and render only while the
 * screen is on, the wallpaper is visible and a license key holds one expected value. onCreate
 * starts license verification, whose callbacks overwrite the AtomicLong key from another thread,
 * and registers a receiver that flips the volatile screen flag. onDrawFrame reads both on each
 * frame. Preference edits set a volatile dirty flag that the render thread consumes on its next
 * frame, reloading and reapplying settings.
 */
package com.belnezo.flurry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import com.belnezo.android.GLWallpaperService;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.belnezo.android.LicenseManager;

import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FlurryService extends GLWallpaperService
{
    private enum EngineType
    {
    	ENGINE_TYPE_NATIVE,
    	ENGINE_TYPE_HYBRID
    }
    
    public WallpaperService.Engine onCreateEngine()
    {        
        return new FlurryHostEngine( EngineType.ENGINE_TYPE_NATIVE );
    }
    
    @Override
	public void onCreate()
	{
		super.onCreate();
		
		m_Key = new AtomicLong();
		m_LicenseManager = new LicenseManager( getApplicationContext() );
		
		// The key starts equal to the constant that onDrawFrame checks, so frames render until a
		// license result replaces it.
		m_Key.set( 0x7BBE41DE );
		
		// Each license result replaces the key with the CRC of the reported value; rendering only runs while it matches
		m_LicenseManager.Verify( new LicenseManager.ILicenseManagerCallback()
		{
			// One CRC32 is shared by all three callbacks and is never reset, so a second result
			// would give a checksum over both values, not just the latest. update(int) feeds only
			// the low eight bits of its argument.
			CRC32 m_Val = new CRC32();
			
			public void onLicenseError( int val )
			{
				m_Val.update( val );
				m_Key.set( m_Val.getValue() );
			}

			public void onLicenseInvalid( int val )
			{
				m_Val.update( val );
				m_Key.set( m_Val.getValue() );
			}

			public void onLicenseValid( int val )
			{
				m_Val.update( val );
				m_Key.set( m_Val.getValue() );
			}			
		} );
		
		m_HardwareReceiver = new HardwareReceiver();
		
		IntentFilter screenOnOffFilter = new IntentFilter();
		screenOnOffFilter.addAction( Intent.ACTION_SCREEN_OFF );
		screenOnOffFilter.addAction( Intent.ACTION_SCREEN_ON );
		
		registerReceiver( m_HardwareReceiver, screenOnOffFilter );
		
		PowerManager pm = (PowerManager)getSystemService( Context.POWER_SERVICE );
		
		// The receiver is registered before this read, so the starting state comes from
		// PowerManager and later changes come from broadcasts.
		m_ScreenOn = pm.isScreenOn();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		unregisterReceiver( m_HardwareReceiver );
		
		// Stop joins the verifier thread, so onDestroy can block until that thread's run method
		// returns.
		m_LicenseManager.Stop();
	}
    
    private class FlurryHostEngine extends GLEngine implements Renderer, SharedPreferences.OnSharedPreferenceChangeListener
	{
    	public FlurryHostEngine( EngineType inType )
    	{
    		// onCreateEngine always passes ENGINE_TYPE_NATIVE, and only that type assigns
    		// m_Renderer.
    		super();
    		
    		setRenderer( this );
            setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
            
            m_Prefs = new FlurryPreferences();
           
            if ( EngineType.ENGINE_TYPE_NATIVE == inType )
            {
            	m_Renderer = new FlurryEngineNative();
            }
    	}
    	
    	@Override
    	public void onCreate( SurfaceHolder surfaceHolder )
    	{
    		super.onCreate( surfaceHolder );
    		
    		FlurryPreferences.getPrefs( getApplicationContext(), m_Prefs );
    		
    		if ( !m_Renderer.Initialize( m_Prefs ) )
			{
    			// A failed Initialize stops the whole service, and the preference listener is
    			// never registered.
    			stopSelf();
			}
    		else
    		{
    			SharedPreferences preferences = getSharedPreferences( getString( R.string.flurry_shared_preferences ), Context.MODE_PRIVATE );
				preferences.registerOnSharedPreferenceChangeListener( this );
    		}
    	}
    	
    	@Override
    	public void onDestroy() 
	    {     				
			SharedPreferences preferences = getSharedPreferences( getString( R.string.flurry_shared_preferences ), Context.MODE_PRIVATE );							
			// The listener is removed before the renderer is destroyed and nulled, so a late
			// preference change cannot mark work for a dead engine.
			preferences.unregisterOnSharedPreferenceChangeListener( this );
			
    		m_Renderer.Destroy();
    		m_Renderer = null; 
    		m_Prefs = null;
    		
	        super.onDestroy(); 
	    } 
    	
		public boolean onDrawFrame( GL10 gl )
		{				
			if ( m_DirtyPrefs )
			{
				// The flag is cleared before reloading, so an edit that arrives during the reload
				// sets it again and is picked up on the next frame.
				m_DirtyPrefs = false;
				FlurryPreferences.getPrefs( getApplicationContext(), m_Prefs );
				m_Renderer.UpdateSettings( m_Prefs );
			}
			
			// If any gate fails, neither Update nor Render runs and the frame reports false.
			if ( m_ScreenOn && isVisible() && 0x7BBE41DE == m_Key.get() )
			{
				// Millisecond times are held as doubles so they can be compared with the
				// fractional 16.67 ms budget.
				double frameStart = System.currentTimeMillis();			
				
				m_Renderer.Update();
				m_Renderer.Render();
				
				double curTime = System.currentTimeMillis();
				
				// Busy-wait so a frame takes at least 1/60 s
				while ( ( curTime - frameStart ) < 16.66666666666666666666666666 )
				{
					curTime = System.currentTimeMillis();
				}
				
				return true;				
			}
			else
			{
				return false;
			}
		}
		
		public void onSurfaceChanged( GL10 gl, int width, int height )
		{				
			m_Renderer.onSurfaceChanged( width, height );
		}
		
		public void onSurfaceCreated( GL10 gl, EGLConfig config )
		{				
			m_Renderer.onSurfaceCreated();
		}
		
		public void onSurfaceDestroy()
		{				
			m_Renderer.onSurfaceDestroy();
		}
		
		public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
		{			
			 // Any key change in the file sets the flag. The volatile field makes the write
			 // visible to the GL thread, which does the actual reload.
			 m_DirtyPrefs = true;
		}
		
		private FlurryPreferences m_Prefs = null;		
		private volatile boolean m_DirtyPrefs = false;		
		
		private FlurryEngineInterface m_Renderer = null;
	}
    
    private class HardwareReceiver extends BroadcastReceiver
	{
		@Override
    	public void onReceive( Context context, Intent intent )
		{
			// Only these two actions are registered, so no other intent changes m_ScreenOn.
			if ( intent.getAction().equals( Intent.ACTION_SCREEN_OFF ) )
			{
				m_ScreenOn = false;
			}
			else if ( intent.getAction().equals( Intent.ACTION_SCREEN_ON ) )
			{
				m_ScreenOn = true;
			}
		}
	}
    
    private LicenseManager m_LicenseManager = null;
    
    private HardwareReceiver m_HardwareReceiver = null;
    
    private AtomicLong m_Key = null;
    private volatile boolean m_ScreenOn = false;
}
