/*
 * Loads and saves Android Bitmaps. Decoding goes through BitmapFactory from bytes, streams or
 * resources, and saving compresses the held bitmap with the format and quality in its
 * CompressConfig. read and write do nothing, so only the byte paths carry a bitmap. mimeType and
 * writeTo both read the CompressConfig, so one must be set before writing, posting or asking for a
 * MIME type.
 */
package com.brimelia.util.data.loader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class BitmapLoader extends DataLoader<Bitmap> {
    /**
     * Shared by every decode that passes OPTIONS, so those decodes hold its lock to take turns on
     * its one temp buffer. Its size is read from BUFFER_SIZE once, at class load.
     */
    public static final BitmapFactory.Options OPTIONS = new BitmapFactory.Options();

    static {
        OPTIONS.inTempStorage = new byte[BUFFER_SIZE];
    }

    /**
     * Format and quality passed to Bitmap.compress; quality runs from 0 to 100, and lossless
     * formats such as PNG disregard it.
     */
    public static class CompressConfig {
        private Bitmap.CompressFormat mCompressFormat;
        private int mQuality;

        public CompressConfig(Bitmap.CompressFormat compressFormat, int quality) {
            this.mCompressFormat = compressFormat;
            this.mQuality = quality;
        }

        public Bitmap.CompressFormat getCompressFormat() {
            return mCompressFormat;
        }

        public int getQuality() {
            return mQuality;
        }

        public void setCompressFormat(Bitmap.CompressFormat compressFormat) {
            this.mCompressFormat = compressFormat;
        }

        public void setQuality(int quality) {
            this.mQuality = quality;
        }
    }

    private CompressConfig mCompressConfig;

    public BitmapLoader() {
        super();
    }

    public BitmapLoader(Bitmap content) {
        super(content);
    }

    public CompressConfig getCompressConfig() {
        return mCompressConfig;
    }

    public void setCompressConfig(Bitmap.CompressFormat format, int quality) {
        mCompressConfig = new CompressConfig(format, quality);
    }

    public void setCompressConfig(CompressConfig compressConfig) {
        this.mCompressConfig = compressConfig;
    }

    @Override
    public String mimeType() {
        Bitmap.CompressFormat format = mCompressConfig.mCompressFormat;
        // JPEG gives image/jpeg, PNG gives image/png, and any other format gives null, in which
        // case buildHttpEntity sets no content type.
        return (format == Bitmap.CompressFormat.JPEG) ? "image/jpeg" : (format == Bitmap.CompressFormat.PNG) ? "image/png" : null;
    }

    /**
     * A bitmap has no character form, so these two methods leave the stream and mResource
     * untouched.
     */
    @Override
    public void write(Writer writer) throws IOException {
        // Unable to handle this
    }

    @Override
    public void read(Reader reader) throws IOException {
        // Unable to handle this
    }

    @Override
    public void decodeByteArray(byte[] array, int offset, int length) throws IOException {
        try {
            // The lock keeps two decodes from filling the shared temp buffer at once.
            synchronized (OPTIONS) {
                mResource = BitmapFactory.decodeByteArray(array, offset, length, OPTIONS);
            }
        } catch (OutOfMemoryError e) {
            // After a collection hint, the OutOfMemoryError is turned into an unchecked
            // NullPointerException holding its message, so callers see an Exception rather than an
            // Error.
            System.gc();
            throw new NullPointerException(e.getMessage());
        }
    }

    @Override
    public void decodeStream(InputStream is) throws IOException {
        // The whole stream is copied into memory before decoding; this decode skips OPTIONS, so it
        // takes no lock.
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        BufferedOutputStream out = new BufferedOutputStream(dataStream, BUFFER_SIZE);
        
        try {
            copy(is, out);
            out.flush();
            
            byte[] bytes = dataStream.toByteArray();
            mResource = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            
            // Undecodable data gives a NullPointerException, and an image one pixel wide or high,
            // such as 1x40, gives an InvalidObjectException. Only the latter is an IOException, so
            // handleResponse on a 4xx reply swallows it but not the former.
            if (mResource == null) {
            	//bitmap is not usable
            	throw new NullPointerException();
            } else if (mResource.getWidth() <= 1 || mResource.getHeight() <= 1) {
            	//bitmap is not usable
            	throw new InvalidObjectException("empty bitmap");
            }
        } catch (OutOfMemoryError e) {
            // Here the OutOfMemoryError is rethrown unchanged.
            System.gc();
            throw e; 
        } finally {
            // The input stream is closed here, so a stream passed in can't be read after this.
            is.close();
            out.close();
            dataStream.close();
        }
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        // Both mResource and the CompressConfig must be set; this also feeds encodeFile and the
        // request bodies built by buildHttpEntity.
        mResource.compress(mCompressConfig.mCompressFormat,
                mCompressConfig.mQuality, os);
    }

    @Override
    public void inflate(Resources res, int id) throws IOException {
        try {
            synchronized (OPTIONS) {
                mResource = BitmapFactory.decodeResource(res, id, OPTIONS);
            }
        } catch (OutOfMemoryError e) {
            System.gc();
            throw new NullPointerException(e.getMessage());
        }
    }
}
