// Stand-in for the licence client's AESObfuscator. The licence server cannot be reached here and
// the stand-in LicenseChecker always refuses, so nothing is ever obfuscated with it.
package com.android.vending.licensing;

public class AESObfuscator
{
	public AESObfuscator( byte[] inSalt, String inApplicationId, String inDeviceId )
	{
	}
}
