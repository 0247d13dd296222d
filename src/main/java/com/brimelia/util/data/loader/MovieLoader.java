/*
 * Decodes an animated android.graphics.Movie from a byte range, an input stream or a resource ID.
 * Each call replaces the held resource with the newly decoded movie.
 */
package com.brimelia.util.data.loader;

import android.content.res.Resources;
import android.graphics.Movie;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class MovieLoader extends DataLoader<Movie> {

	@Override
	public String mimeType() {
		return null;
	}

	@Override
	public void decodeByteArray(byte[] data, int offset, int length) throws IOException {
		mResource = Movie.decodeByteArray(data, offset, length);
	}

	@Override
	public void decodeStream(InputStream stream) throws IOException {
		// The stream is not closed here, so closing it stays with the caller.
		mResource = Movie.decodeStream(stream);
	}

	@Override
	public void writeTo(OutputStream stream) throws IOException {

	}

	@Override
	public void read(Reader reader) throws IOException {

	}

	@Override
	public void write(Writer writer) throws IOException {

	}
	
	@Override
	public void inflate(Resources resources, int itemId) throws IOException {
		// Looks the movie up by resource ID through Resources.getMovie, replacing any movie
		// decoded earlier.
		mResource = resources.getMovie(itemId);
	}

}
