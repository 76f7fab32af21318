/*
 * A DialogPreference whose dialog view is a bare SeekBar. The constructor reads android:max, using
 * 100 if it is absent; the dialog opens on the persisted int, and an OK close persists the bar's
 * position.
 */
package com.belnezo.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Stores an int chosen on a SeekBar from 0 to android:max, saved when the dialog is closed with OK.
 */
public class SeekBarPreference extends DialogPreference
{
	public SeekBarPreference( Context inContext, AttributeSet inAttrs )
	{
		super( inContext, inAttrs );
		
		TypedArray attrs = inContext.obtainStyledAttributes( inAttrs, new int[] { android.R.attr.max } );
		m_Max = attrs.getInt( 0, 100 );
		attrs.recycle();
	}
	
	@Override
	protected Object onGetDefaultValue( TypedArray inAttrs, int inIndex )
	{
		// An int default from the XML, or 0 when the attribute holds none.
		return inAttrs.getInt( inIndex, 0 );
	}
	
	@Override
	protected void onSetInitialValue( boolean inRestorePersisted, Object inDefault )
	{
		if ( !inRestorePersisted )
		{
			// Writing the XML default at once means getPersistedInt in the dialog finds it on
			// first use.
			persistInt( (Integer)inDefault );
		}
	}
	
	/**
	 * Opens on the value saved now, which may have been written around this preference.
	 */
	@Override
	protected View onCreateDialogView()
	{
		m_SeekBar = new SeekBar( getContext() );
		m_SeekBar.setMax( m_Max );
		m_SeekBar.setProgress( getPersistedInt( 0 ) );
		
		return m_SeekBar;
	}
	
	@Override
	protected void onDialogClosed( boolean inPositiveResult )
	{
		if ( inPositiveResult )
		{
			// m_SeekBar was set by onCreateDialogView, which runs before the dialog can be closed.
			persistInt( m_SeekBar.getProgress() );
		}
	}
	
	private final int m_Max;
	private SeekBar m_SeekBar = null;
}
