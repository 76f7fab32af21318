// Stand-in for the licence client's LicenseCheckerCallback: the answers a licence check gives.
package com.android.vending.licensing;

public interface LicenseCheckerCallback
{
	void allow();
	void dontAllow();
	void applicationError( ApplicationErrorCode errorCode );

	/**
	 * The stand-in checker never reports an application error, so no code is listed.
	 */
	enum ApplicationErrorCode
	{
	}
}
