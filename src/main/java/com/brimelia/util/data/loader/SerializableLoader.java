/*
 * Reads and writes the resource with Java object serialization. write(Writer) emits toString()
 * text instead, so the character form cannot be read back by decodeStream.
 */
package com.brimelia.util.data.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

@SuppressWarnings("unchecked")
public class SerializableLoader<T extends Serializable> extends DataLoader<T> {

	public SerializableLoader() {
		super();
	}

	public SerializableLoader(T resource) {
		super(resource);
	}

	@Override
	public void read(Reader reader) throws IOException {
		
	}

	@Override
	public void decodeStream(InputStream stream) throws IOException {
		// Neither the caller's stream nor the ObjectInputStream around it is closed here.
		ObjectInputStream ois = new ObjectInputStream(stream);
		try {
			// The cast is unchecked, so an object of another type is not caught here. It fails
			// only where the value is later used as T.
			mResource = (T) ois.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void writeTo(OutputStream stream) throws IOException {
		// The ObjectOutputStream is not closed, so the caller's stream stays open after writing.
		ObjectOutputStream oos = new ObjectOutputStream(stream);
		oos.writeObject(mResource);
	}

	@Override
	public void write(Writer writer) throws IOException {
		writer.write(mResource.toString());
	}

	@Override
	public String mimeType() {
		return "object";
	}

}
