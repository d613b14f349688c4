package com.cyvoria.eReader.util.imageAssist;

/**
 * Selects how images are decoded, trading decoding speed against memory use.
 */
public enum DecodingType {
	/**
	 * Fast type.
	 */
	FAST,

	/**
	 * Less memory using type.
	 */
	MEMORY_SAVING
}
