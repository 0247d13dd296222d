package com.misavo.library.error;

/**
 * What went wrong with a stream.
 */
public enum ErrorCode {
	/** The stream did not get ready within the configured timeout. */
	LinearFileTimeout
}
