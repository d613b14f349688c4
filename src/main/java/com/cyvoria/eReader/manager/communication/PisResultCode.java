/*
 * Maps numeric result codes to named constants; fromInt scans values() and returns null for any
 * code not listed, such as 1.
 */
package com.cyvoria.eReader.manager.communication;

public enum PisResultCode {
	OK(0),
	SESSION_FAIL(100),
	INCORRECT_ARGS(200),
	RESPOND_ERROR(300);

	private int mCode;
	PisResultCode(int code)
	{
		mCode = code;
	}
	public static PisResultCode fromInt(int value)
	{
		for(PisResultCode code : PisResultCode.values())
		{
			if(code.mCode == value)
			{
				return code;
			}
		}
		return null;
	}
}
