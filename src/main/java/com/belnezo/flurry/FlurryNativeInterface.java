/*
 * Static JNI entry points into the FlurryNative library, which the static block loads when the
 * class is first used. Every method except CreateEngine takes the handle that CreateEngine
 * returned, so that long value identifies one native engine instance.
 */
package com.belnezo.flurry;

public class FlurryNativeInterface
{
	static
	{
		System.loadLibrary( "FlurryNative" );
	}
	
	native public static long CreateEngine();
	
	native public static void DestroyEngine( long inEngineID );
	
	native public static int InitializeEngine( long inEngineID, FlurryPreferences inPrefs, float inStartTime );
	
	native public static void StartUpdate( long inEngineID );
	
	native public static void Update( long inEngineID, float inCurrentTime );
	
	native public static void FinishUpdate( long inEngineID );
	
	native public static void Render( long inEngineID );
	
	native public static void OnSurfaceCreated( long inEngineID );
	
	native public static void OnSurfaceChanged( long inEngineID, int inWidth, int inHeight );	
	
	native public static void OnSurfaceDestroyed( long inEngineID );
}
