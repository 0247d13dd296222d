/*
 * JSON form of a string-encoded loader: its text is the held value's toString, and its HTTP entity
 * is labelled application/json with a charset.
 */
package com.brimelia.util.data.loader;

import java.io.IOException;

import org.apache.http.entity.StringEntity;

public abstract class BaseJSONLoader<T> extends StringEncodedDataLoader<T> {
    protected BaseJSONLoader() {
        super();
    }

    protected BaseJSONLoader(T json) {
        super(json);
    }

    public String toString() {
        return mResource.toString();
    }

    @Override
    public String mimeType() {
        return "application/json";
    }

    @Override
    public StringEntity buildHttpEntity() throws IOException {
        StringEntity entity = super.buildHttpEntity();
        String charset = this.getEncoding();
        // With no encoding set, the header reads, for example, application/json;
        // charset=ISO-8859-1.
        if (charset == null)
            charset = "ISO-8859-1";
        entity.setContentType(mimeType() + "; charset=" + charset);
        
        return entity;
    }

}
