package com.cyvoria.eReader.util.imageAssist;

/**
 * Reasons passed to ImageLoadingListener.onLoadingFailed when a load fails.
 */
public enum FailReason {
	/** Input/Output error */
	IO_ERROR,

	/** Out of memory error */
	MEMORY_OVERFLOW,

	/** Wrong context */
	WRONG_CONTEXT,

	/** Other errors */
	UNKNOWN
}
