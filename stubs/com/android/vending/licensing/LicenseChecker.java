// Stand-in for the licence client's LicenseChecker and the licence server behind it, which cannot
// be reached here: every check is refused. As a server's answer would, dontAllow arrives later on
// the main thread, never from inside checkAccess, and nothing can make it allow.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker
{
	/**
	 * Context, policy and key are ignored here; the library's constructor decodes the key and
	 * throws on an invalid one.
	 */
	public LicenseChecker( Context inContext, ServerManagedPolicy inPolicy, String inPublicKey )
	{
	}

	public void checkAccess( final LicenseCheckerCallback inCallback )
	{
		m_Handler.postDelayed( new Runnable()
		{
			public void run()
			{
				inCallback.dontAllow();
			}
		}, s_AnswerDelay );
	}

	/**
	 * An answer still on its way is dropped, as the service connection would be closed.
	 */
	public void onDestroy()
	{
		m_Handler.removeCallbacksAndMessages( null );
	}

	private final static long s_AnswerDelay = 1000;

	private final Handler m_Handler = new Handler( Looper.getMainLooper() );
}
