package com.belnezo.flurry;

/**
 * Forwards every call to the native engine identified by m_NativeEngineID.
 */
public class FlurryEngineNative extends FlurryEngineInterface
{
	@Override
	public boolean Initialize( FlurryPreferences inPrefs )
	{
		try
		{
			m_NativeEngineID = FlurryNativeInterface.CreateEngine();
			
			// An ID of zero or below means creation failed. A RuntimeException from the native
			// side also counts as failure.
			if ( 0 < m_NativeEngineID )
			{
				m_LastFrameWallTime = m_TimeStart = CurrentTime();
				FlurryNativeInterface.InitializeEngine( m_NativeEngineID, inPrefs, 0 );
			}
			else
			{
				return false;
			}
		}
		catch ( RuntimeException e )
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public void UpdateSettings( FlurryPreferences inPrefs )
	{
		// Resetting the start time restarts simulation time from zero under the new settings.
		m_LastFrameWallTime = m_TimeStart = CurrentTime();
		
		FlurryNativeInterface.InitializeEngine( m_NativeEngineID, inPrefs, 0 );
	}
	
	@Override
	public void Update()
	{
		double curWallTime = CurrentTime();
		double frameDelta = curWallTime - m_LastFrameWallTime;
	
		m_LastFrameWallTime = curWallTime;
		
		// If the frame is sufficiently long, we currently have a hiccup in the simulation - to deal with this properly would generally mean advancing 
		// the simulation more rapidly in order to catch up, but our current simulation updates geometries incrementally so that's hard - for now we'll basically
		// update the start time relative to the current time and back off the wall delta appropriately
		if ( 0.1 < frameDelta )
		{
			// A 0.5 s gap moves m_TimeStart forward 0.5 s, so the time sent below stays near the
			// previous frame's value instead of jumping.
			m_TimeStart += frameDelta;
		}
		
		FlurryNativeInterface.Update( m_NativeEngineID, (float)( TimeInSecondsSinceStart() ) );
	}
	
	@Override
	public void Render()
	{
		FlurryNativeInterface.Render( m_NativeEngineID );
	}
	
	@Override
	public void onSurfaceCreated()
	{		
		FlurryNativeInterface.OnSurfaceCreated( m_NativeEngineID );
	}
	
	@Override
	public void onSurfaceChanged( int inWidth, int inHeight )
	{
		FlurryNativeInterface.OnSurfaceChanged( m_NativeEngineID, inWidth, inHeight );
	}
	
	@Override
	public void onSurfaceDestroy()
	{
		FlurryNativeInterface.OnSurfaceDestroyed( m_NativeEngineID );
	}
	
	@Override
	public void Destroy()
	{
		FlurryNativeInterface.DestroyEngine( m_NativeEngineID );
	}
	
	/**
	 * Wall-clock seconds with millisecond resolution. It follows any change to the system clock.
	 */
	private double CurrentTime()
	{
		return System.currentTimeMillis() / 1000.0;
	}
	
	private double TimeInSecondsSinceStart()
	{
		return ( CurrentTime() - m_TimeStart );
	}
	
	private long m_NativeEngineID = 0;
	private double m_TimeStart = 0;
	private double m_LastFrameWallTime = 0;
}
