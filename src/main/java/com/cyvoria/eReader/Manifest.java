/*
 * Holds custom permission name strings as constants in a nested class, so code can refer to them
 * by field.
 */
package com.cyvoria.eReader;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.weldevan.eReader.permission.C2D_MESSAGE";
		public static final String READ = "com.weldevan.eReader.permission.READ";
		public static final String WRITE = "com.weldevan.eReader.permission.WRITE";
	}
}
