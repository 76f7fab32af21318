/*
 * Abstract contract through which FlurryService's engine drives a renderer: it initializes or
 * reapplies preferences, updates then renders each frame, forwards surface lifecycle events, and
 * destroys.
 */
package com.belnezo.flurry;

abstract class FlurryEngineInterface
{
	abstract boolean Initialize( FlurryPreferences inPrefs );
	abstract void UpdateSettings( FlurryPreferences inPrefs );
	abstract void Update();	
	abstract void Render();
	abstract void onSurfaceCreated();
	abstract void onSurfaceChanged( int inWidth, int inHeight );
	abstract void onSurfaceDestroy();
	abstract void Destroy();
}
