/*
 * Both methods throw Exception, so callers must handle any failure from either.
 */
package com.valbedex.arnage.common.library;

import java.io.InputStream;

/**
 * A copy of the core library: its version (null when there is none) and its bytes.
 */
public interface ILibrary
{
	public String getVersion() throws Exception;
	public InputStream getInputStream() throws Exception;
}
