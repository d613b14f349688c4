/*
 * Wraps a nested enum listing three action constants: OPEN, DOWNLOAD and GO.
 */
package com.cyvoria.eReader.bean;

public class KollectReaderEnum {

	public enum KollectReaderACTION {
		OPEN, DOWNLOAD, GO
	}
}
