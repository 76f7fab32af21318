/*
 * Preference screen built from flurry_settings that edits the same named SharedPreferences file
 * FlurryPreferences reads, so saved edits reach a running wallpaper through its change listener.
 * Clicks are matched by preference title: restore-defaults rewrites the stored values, shows a
 * centered toast and consumes the click. The credits title opens the license dialog and still
 * passes the click to the superclass.
 */
package com.belnezo.flurry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class FlurrySettingsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// The name must be set before the XML is inflated, or the preferences would bind to the
		// default file that the wallpaper never reads.
		getPreferenceManager().setSharedPreferencesName( getString( R.string.flurry_shared_preferences ) );
		
		addPreferencesFromResource( R.xml.flurry_settings );				
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onPreferenceTreeClick( PreferenceScreen preferenceScreen, Preference preference )
	{
		boolean rv = false;
		
		// Matching is by displayed title text, so the title resource and this comparison must stay
		// the same string.
		if ( preference.getTitle().equals( getString( R.string.flurry_settings_restore_defaults_title ) ) )
		{
			FlurryPreferences.restoreDefaults( getPreferenceManager().getSharedPreferences(), getResources() );
			
			Toast notificationMessage = Toast.makeText(this, "Defaults Settings Restored", Toast.LENGTH_SHORT);
			notificationMessage.setGravity( Gravity.CENTER, 0, 0 );
			notificationMessage.show();
			rv = true;
		}
		else 
		{
			if ( preference.getTitle().equals( getString( R.string.flurry_settings_credits_title ) ) )
			{
				showDialog( SHOW_CREDITS_DIALOG );
			}
			
			// The credits click still returns whatever the superclass reports, so the dialog does
			// not consume it.
			rv = super.onPreferenceTreeClick( preferenceScreen, preference );	
		}
		
		return rv;
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;
		
		switch ( id )
		{
		case SHOW_CREDITS_DIALOG:
			
			// This strips every tab and drops one space after each newline: "a\n\tb" becomes
			// "a\nb", but "a\n  b" keeps one leading space.
			String licenseText = getString( R.string.flurry_settings_license ).replace( "\t", "" ).replace( "\n ", "\n" );

			AlertDialog.Builder builder;
			
			LayoutInflater inflater = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE );
			
			View layout = inflater.inflate( R.layout.license, null );
			
			TextView text = layout.findViewById( R.id.license_view );
			text.setText( licenseText );
			
			builder = new AlertDialog.Builder( this );
							
			builder.setView( layout );
			builder.setTitle( "License" );		
			
			dialog = builder.create();
		}
		
		// Any id other than SHOW_CREDITS_DIALOG yields null, so no dialog is shown for it.
		return dialog;
	}	
	
	final private static int SHOW_CREDITS_DIALOG = 1;
}
