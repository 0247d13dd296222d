/*
 * Holds a per-request copy of a UrlDefinition's parameters, lets callers read, add, delete and set
 * them under the rules of each Param's nature and type, and turns the result into a UrlRequest.
 * The constructor clones each Param into its own Hashtable, and the value readers and mutators
 * work only on that table. Each get, put or post builder calls toString, which checks required
 * params and assembles the base, a '?' and the encoded name=value pairs. It then hands that URL
 * and an optional HttpEntity to UrlRequest. Body-building helpers turn charset failures and loader
 * IOExceptions into UrlException.
 */
package com.brimelia.util.url;

import android.util.Log;

import com.brimelia.util.Tools;
import com.brimelia.util.data.loader.DataLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @see UrlDefinition
 */
public class UrlInstance {
    /**
     * Tag under which toString logs each URL it builds, at verbose level.
     */
    public static final String LOG_TAG = UrlInstance.class.getSimpleName();

    /**
     * Definition this instance was built from, kept only so getDefinition can return it; parameter
     * state lives in mParams.
     */
    private UrlDefinition mDefinition;

    private String mBase;
    /**
     * Maps a param name to this instance's own cloned Param; add, del, set and clean change only
     * this table and its clones.
     */
    private Hashtable<String, UrlDefinition.Param> mParams;

    public UrlInstance(String base) {
        this(new UrlDefinition(base));
    }

    /**
     * Clones each definition Param, so setValue on this instance changes the clones and leaves the
     * definition's Param objects as they were. A Param that refuses cloning makes the constructor
     * throw UrlException carrying the base.
     */
    public UrlInstance(UrlDefinition definition) {
        mDefinition = definition;
        mBase = definition.getBase();
        final Hashtable<String, UrlDefinition.Param> params = definition.getParams();
        mParams = new Hashtable<String, UrlDefinition.Param>(params.size());
        try {
            for (final String name : params.keySet()) {
                final UrlDefinition.Param param = params.get(name);
                mParams.put(name, (UrlDefinition.Param) param.clone());
            }
        } catch (CloneNotSupportedException e) {
            throw new UrlException(mBase);
        }
    }

    public String getBase() {
        return mBase;
    }

    public UrlDefinition getDefinition() {
        return mDefinition;
    }

    /**
     * Drops every param created by add (nature ADDED) and keeps the defined ones with whatever
     * values set gave them. Names are gathered first and removed afterwards, because removing
     * entries while iterating the Hashtable's key set would break the iterator.
     */
    public UrlInstance clean() {
        final List<String> removeList = new ArrayList<String>(mParams.size());
        for (final String name : mParams.keySet()) {
            final UrlDefinition.Param param = mParams.get(name);
            if (param.mNature == UrlDefinition.Nature.ADDED) {
                removeList.add(name);
            }
        }
        for (final String name : removeList) {
            mParams.remove(name);
        }
        removeList.clear();
        return this;
    }

    /**
     * Returns the Hashtable's live key view, so later add, del or clean calls show through it.
     */
    public Set<String> names() {
        return mParams.keySet();
    }

    public boolean has(String name) {
        return mParams.containsKey(name);
    }

    public Object value(String name) {
        final UrlDefinition.Param param = mParams.get(name);
        return param == null ? null : param.mValue;
    }

    /**
     * An absent param gives defaultValue without calling Tools; a present param's value is
     * converted by Tools, which also receives defaultValue.
     */
    public boolean booleanValue(String name, boolean defaultValue) {
        final UrlDefinition.Param param = mParams.get(name);
        return param != null ? Tools.getBoolean(param.mValue, defaultValue) : defaultValue;
    }

    public int intValue(String name, int defaultValue) {
        final UrlDefinition.Param param = mParams.get(name);
        return param != null ? Tools.getInt(param.mValue, defaultValue) : defaultValue;
    }

    public long longValue(String name, long defaultValue) {
        final UrlDefinition.Param param = mParams.get(name);
        return param != null ? Tools.getLong(param.mValue, defaultValue) : defaultValue;
    }

    public double doubleValue(String name, double defaultValue) {
        final UrlDefinition.Param param = mParams.get(name);
        return param != null ? Tools.getDouble(param.mValue, defaultValue) : defaultValue;
    }

    /**
     * Returns null both for an absent name and for a param whose value is null, so the two cases
     * can't be told apart here.
     */
    public String stringValue(String name) {
        final UrlDefinition.Param param = mParams.get(name);
        return param == null || param.mValue == null ? null : param.mValue.toString();
    }

    /**
     * The declared type must be the requested Class itself, compared by identity: a param typed
     * Integer read with Number.class throws UrlException. An absent name returns null without any
     * check.
     */
    public <T> T value(String name, Class<T> type) {
        final UrlDefinition.Param param = mParams.get(name);
        final Object res;
        if (param == null) {
            res = null;
        } else {
            if (param.mType != type) {
                throw new UrlException(mBase, "Param <" + name + "> is typed as: " + param.mType + ", but it is read as: " + type);
            }
            res = param.mValue;
        }
        //noinspection unchecked
        return (T) res;
    }

    /**
     * Accepts only params declared as an array whose component type is exactly type; for example,
     * a String[] param read with String.class passes, but read with Object.class it throws. An
     * absent name returns null.
     */
    public <T> T[] getArray(String name, Class<T> type) {
        final UrlDefinition.Param param = mParams.get(name);
        final Object result;
        final Class<?> paramType;
        if (param == null) {
            result = null;
        } else {
            paramType = param.mType;
            if (!paramType.isArray() || paramType.getComponentType() != type) {
                throw new UrlException(mBase, "Param <" + name + "> is typed as: " + param.mType + ", but it is read as: " + type);
            }
            result = param.mValue;
        }
        //noinspection unchecked
        return (T[]) result;
    }

    /**
     * New params get nature ADDED, which lets del and clean remove them later. Reusing a defined
     * or added name, or passing null, throws UrlException instead of overwriting.
     */
    public UrlInstance add(String name, Object value) {
        if (mParams.containsKey(name)) {
            throw new UrlException(mBase, "Param <" + name + "> already defined");
        }
        if (value == null) {
            throw new UrlException(mBase, "Param <" + name + "> value must not be null");
        }
        mParams.put(name, new UrlDefinition.Param(UrlDefinition.Nature.ADDED, value));
        return this;
    }

    /**
     * A name that is not present does nothing. FIXED and REQUIRED params throw UrlException, and
     * ADDED ones are removed.
     */
    public UrlInstance del(String name) {
        final UrlDefinition.Param param = mParams.get(name);
        if (param != null && param.mNature != UrlDefinition.Nature.OPTIONAL) {
            if (param.mNature == UrlDefinition.Nature.FIXED) {
                throw new UrlException(mBase, "Param <" + name + "> is fixed, it can't be deleted");
            }
            if (param.mNature == UrlDefinition.Nature.REQUIRED) {
                throw new UrlException(mBase, "Param <" + name + "> is required, it can't be deleted");
            }
            mParams.remove(name);
        }
        return this;
    }

    /**
     * A null value returns at once, so set never clears a value. Otherwise the param must exist,
     * must not be FIXED, and must have a declared type equal to value.getClass(): a param typed
     * Integer rejects 5L. A ChoiceParam also requires the value to be one of its choices.
     */
    public UrlInstance set(String name, Object value) {
        if (value != null) {
            final UrlDefinition.Param param = mParams.get(name);
            if (param == null) {
                throw new UrlException(mBase, "Param <" + name + "> not found, it should be defined");
            }
            if (param.mNature == UrlDefinition.Nature.FIXED) {
                throw new UrlException(mBase, "Param <" + name + "> is fixed, it can't be modified");
            }
            if (!param.mType.equals(value.getClass())) {
                throw new UrlException(mBase, "Param <" + name + "> type error, received:" + value.getClass().getSimpleName() + ", expected:" + param.mType.getSimpleName());
            }
            if (param instanceof UrlDefinition.ChoiceParam) {
                final UrlDefinition.ChoiceParam choiceParam = (UrlDefinition.ChoiceParam) param;
                if (!Tools.arrayContains(choiceParam.mChoice, value)) {
                    throw new UrlException(mBase, "'" + value + "' is not a possible value for param <" + name + ">");
                }
            }
            param.setValue(value);
        }
        return this;
    }

    //
    // UrlRequest
    //

    /**
     * Builds a GET request
     */
    public UrlRequest get() {
        // toString runs here, so a required param without a value surfaces as UrlException while
        // the request is built; a GET carries no body.
        return new UrlRequest(toString(), null, UrlRequest.HttpMethod.GET);
    }

    /**
     * Builds a PUT request
     */
    public UrlRequest put() { return putString(""); }

    /**
     * Builds the body from the loader; an IOException from buildHttpEntity becomes a UrlException
     * with the same message.
     */
    public <T> UrlRequest putData(DataLoader< T> loader) {
        try {
            final HttpEntity postEntity = loader.buildHttpEntity();
            return put(postEntity);
        } catch (IOException ex) {
            throw new UrlException(mBase, ex.getMessage());
        }
    }

    /**
     * Without a charset this goes through putString, so the body is ISO-8859-1 and no
     * application/json content type is set, unlike in the charset overload.
     */
    public UrlRequest putJSONObject(JSONObject json) { return putString(json.toString()); }

    /**
     * Marks the body as application/json; an unknown charset name throws UrlException.
     */
    public UrlRequest putJSONObject(JSONObject json, String charset) {
        final StringEntity postEntity;
        try {
            postEntity = new StringEntity(json.toString(), charset);
            postEntity.setContentType("application/json");
        } catch (UnsupportedEncodingException ex) {
            throw new UrlException(mBase, ex.getMessage());
        }
        return put(postEntity);
    }

    public UrlRequest putJSONArray(JSONArray json) {
        return putString(json.toString());
    }

    /**
     * Routes through putString, so unlike putJSONObject with a charset it sets no JSON content
     * type.
     */
    public UrlRequest putJSONArray(JSONArray json, String charset) {
        return putString(json.toString(), charset);
    }

    public UrlRequest putString(String content) {
        // ISO-8859-1 is the default body charset for the string and form overloads that take none.
        return putString(content, "ISO-8859-1");
    }

    public UrlRequest putString(String content, String charset) {
        final HttpEntity postEntity;
        try {
            postEntity = new StringEntity(content, charset);
        } catch (UnsupportedEncodingException ex) {
            throw new UrlException(mBase, ex.getMessage());
        }
        return put(postEntity);
    }

    public UrlRequest putParam(String name, String value) { return putParam(name, value, "ISO-8859-1"); }

    /**
     * Sends one name=value pair as a URL-encoded form body in the given encoding.
     */
    public UrlRequest putParam(String name, String value, String encoding) {
        final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair(name, value));
        return putParams(parameters, encoding);
    }

    public UrlRequest putFile(File file, String contentType) { return put(new FileEntity(file, contentType)); }

    public UrlRequest putByteArray(byte[] bytes) { return put(new ByteArrayEntity(bytes)); }

    public UrlRequest putInputStream(InputStream instream) { return putInputStream(instream, -1); }

    /**
     * A negative length, as the one-argument overload passes, tells InputStreamEntity that the
     * size is unknown.
     */
    public UrlRequest putInputStream(InputStream instream, long length) { return put(new InputStreamEntity(instream, length)); }

    private UrlRequest putParams(List<NameValuePair> parameters, String encoding) {
        final UrlEncodedFormEntity postEntity;
        try {
            postEntity = new UrlEncodedFormEntity(parameters, encoding);
        } catch (UnsupportedEncodingException ex) {
            throw new UrlException(mBase, ex.getMessage());
        }
        return put(postEntity);
    }

    /**
     * Each PUT builder ends here, and toString runs only after the body was built, so a body error
     * is thrown before a missing-param error.
     */
    private UrlRequest put(HttpEntity postEntity) {
        return new UrlRequest(this.toString(), postEntity, UrlRequest.HttpMethod.PUT);
    }

    /**
     * Builds a POST request
     */
    public UrlRequest post() { return postString(""); }

    /**
     * Mirrors the put family; the two families differ only in the HttpMethod handed to UrlRequest.
     */
    public <T> UrlRequest postData(DataLoader<T> loader) {
        try {
            final HttpEntity postEntity = loader.buildHttpEntity();
            return post(postEntity);
        } catch (IOException ex) {
            throw new UrlException(mBase, ex.getMessage());
        }
    }

    /**
     * As with putJSONObject, the charset-less form sends ISO-8859-1 with no JSON content type.
     */
    public UrlRequest postJSONObject(JSONObject json) { return postString(json.toString()); }

    public UrlRequest postJSONObject(JSONObject json, String charset) {
        final StringEntity postEntity;
        try {
            postEntity = new StringEntity(json.toString(), charset);
            postEntity.setContentType("application/json");
        } catch (UnsupportedEncodingException ex) {
            throw new UrlException(mBase, ex.getMessage());
        }
        return post(postEntity);
    }

    public UrlRequest postJSONArray(JSONArray json) {
        return postString(json.toString());
    }

    public UrlRequest postJSONArray(JSONArray json, String charset) {
        return postString(json.toString(), charset);
    }

    public UrlRequest postString(String content) {
        return postString(content, "ISO-8859-1");
    }

    public UrlRequest postString(String content, String charset) {
        final HttpEntity postEntity;
        try {
            postEntity = new StringEntity(content, charset);
        } catch (UnsupportedEncodingException ex) {
            throw new UrlException(mBase, ex.getMessage());
        }
        return post(postEntity);
    }

    public UrlRequest postParam(String name, String value) { return postParam(name, value, "ISO-8859-1"); }

    public UrlRequest postParam(String name, String value, String encoding) {
        final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair(name, value));
        return postParams(parameters, encoding);
    }

    public UrlRequest postFile(File file, String contentType) { return post(new FileEntity(file, contentType)); }

    public UrlRequest postByteArray(byte[] bytes) { return post(new ByteArrayEntity(bytes)); }

    public UrlRequest postInputStream(InputStream instream) { return postInputStream(instream, -1); }

    /**
     * A length of -1 from the one-argument overload means the size is unknown.
     */
    public UrlRequest postInputStream(InputStream instream, long length) { return post(new InputStreamEntity(instream, length)); }

    private UrlRequest postParams(List<NameValuePair> parameters, String encoding) {
        final UrlEncodedFormEntity postEntity;
        try {
            postEntity = new UrlEncodedFormEntity(parameters, encoding);
        } catch (UnsupportedEncodingException ex) {
            throw new UrlException(mBase, ex.getMessage());
        }
        return post(postEntity);
    }

    /**
     * Each POST builder ends here, with toString evaluated after the entity exists.
     */
    private UrlRequest post(HttpEntity postEntity) {
        return new UrlRequest(this.toString(), postEntity, UrlRequest.HttpMethod.POST);
    }

    //
    // Base
    //

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(mBase).append('?');
        boolean first = true;
        // Params come out in Hashtable order, not in definition order. For example, a=1 and
        // tags={x,y} give base?a=1&tags=x,y or base?tags=x,y&a=1. Names and values are appended
        // URL-encoded, except those already encoded.
        for (final String name : mParams.keySet()) {
            final UrlDefinition.Param param = mParams.get(name);
            final Object value = param.mValue;
            // A null value writes no pair; only a REQUIRED param with a null value aborts with
            // UrlException.
            if (value == null) {
                if (param.mNature == UrlDefinition.Nature.REQUIRED) {
                    throw new UrlException(mBase, "Required param <" + name + "> is missing");
                } // else keep null value, by default should be treated as absent.
            } else {
                // first flips only after a pair is written, so skipped null params never leave a
                // stray '&'.
                if (!first) {
                    sb.append('&');
                }
                sb.append(encode(name)).append('=');
                // Array items are encoded one by one and joined with plain commas; an empty array
                // gives just "name=".
                if (param.mType.isArray()) {
                    final Object[] array = (Object[]) value;
                    int len = array.length;
                    for (int i = 0; i < len; i++) {
                        sb.append(encode(array[i]));
                        if (i < len - 1) { // Other item to process.
                            sb.append(',');
                        }
                    }
                } else {
                    sb.append(encode(value));
                }
                first = false;
            }
        }
        final String res = sb.toString();
        // Each URL built is logged at verbose level, including the parameter values it carries.
        Log.v(LOG_TAG, res);
        return res;
    }

    /**
     * The string form URL-encoded as UTF-8, or as it is when decoding would change it, so that a
     * value the caller encoded, such as "a+b", is not encoded twice.
     */
    private static String encode(Object value) {
        // A null array item reaches here and becomes the text "null".
        final String text = String.valueOf(value);
        return UrlDefinition.isEncoded(text) ? text : Tools.encodeUTF8(text);
    }
}
