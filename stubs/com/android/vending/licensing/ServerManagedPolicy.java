// Stand-in for the licence client's ServerManagedPolicy. The licence server cannot be reached here
// and the stand-in LicenseChecker always refuses, so no policy decision is ever taken.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy
{
	public ServerManagedPolicy( Context inContext, AESObfuscator inObfuscator )
	{
	}
}
