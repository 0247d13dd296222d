/*
 * Converts between org.json trees and a streaming JsonReader/JsonWriter, and wraps string, file
 * and stream I/O around callbacks supplied by the caller. extractJSONArray and extractJSONObject
 * call each other recursively, peeking one token at a time to build a JSONArray or JSONObject.
 * insertJSONArray and insertJSONObject walk such a tree back out through a writer. The read
 * helpers build a JsonReader over a source, pass it to a JsonReadingMethod, then close it; the
 * write helpers do the same with a JsonWriter and a JsonWritingMethod, flushing before close.
 */
package com.brimelia.util.json;

import com.brimelia.util.Tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    /**
     * Callback that pulls values from a reader built over the whole source; the helper closes that
     * reader after the callback returns normally.
     */
    public interface JsonReadingMethod {
        public void readFromJson(JsonReader json) throws IOException;
    }

    /**
     * Callback that emits values into a writer; the helper flushes and closes it afterwards, so
     * the callback need not.
     */
    public interface JsonWritingMethod {
        public void writeToJson(JsonWriter json) throws IOException;
    }

    /**
     * Expects the reader to sit on an array start and consumes through the matching end. Example:
     * [1, "a", true, null] yields ["1", "a", true, JSONObject.NULL], because numbers are kept as
     * their text.
     */
    public static JSONArray extractJSONArray(final JsonReader json) throws IOException, JSONException {
        final JSONArray arr = new JSONArray();
        json.beginArray();
        while (json.hasNext()) {
            final JsonToken token = json.peek();
            switch (token) {
                case BEGIN_ARRAY:
                    final JSONArray nested = JsonUtils.extractJSONArray(json);
                    arr.put(nested);
                    break;
                case BEGIN_OBJECT:
                    final JSONObject obj = JsonUtils.extractJSONObject(json);
                    arr.put(obj);
                    break;
                case STRING:
                case NUMBER:
                    // Numbers share the string branch, so the stored value is a String, not a
                    // parsed Number.
                    final String s = json.nextString();
                    arr.put(s);
                    break;
                case BOOLEAN:
                    final boolean b = json.nextBoolean();
                    arr.put(b);
                    break;
                case NULL:
                    // The null token still has to be consumed to advance the reader, and
                    // JSONObject.NULL holds its slot so element indexes match the source.
                    json.skipValue();
                    arr.put(JSONObject.NULL);
                    break;
                case END_ARRAY:
                case END_DOCUMENT:
                case END_OBJECT:
                case NAME:
                // Name and end tokens can't start an element here, so they abort the whole
                // extraction with an exception.
                default:
                    throw new JSONException("token: " + token + " is not valid in a JSON Array");
            }
        }
        json.endArray();
        return arr;
    }

    public static JSONObject extractJSONObject(final JsonReader json) throws IOException, JSONException {
        final JSONObject obj = new JSONObject();
        json.beginObject();
        while (json.hasNext()) {
            // The member name is consumed first, so the peeked token describes its value.
            final String name = json.nextName();
            final JsonToken token = json.peek();
            switch (token) {
                case BEGIN_ARRAY:
                    final JSONArray arr = JsonUtils.extractJSONArray(json);
                    obj.put(name, arr);
                    break;
                case BEGIN_OBJECT:
                    final JSONObject nested = JsonUtils.extractJSONObject(json);
                    obj.put(name, nested);
                    break;
                case STRING:
                case NUMBER:
                    final String s = json.nextString();
                    // A repeated name replaces the earlier value, because JSONObject.put
                    // overwrites an existing key.
                    obj.put(name, s);
                    break;
                case BOOLEAN:
                    final boolean b = json.nextBoolean();
                    obj.put(name, b);
                    break;
                case NULL:
                    json.skipValue();
                    obj.put(name, JSONObject.NULL);
                    break;
                case END_ARRAY:
                case END_DOCUMENT:
                case END_OBJECT:
                case NAME:
                default:
                    throw new IOException("token: " + token + " is not valid in a JSON Array");
            }
        }
        json.endObject();
        return obj;
    }

    /**
     * Writes each element by its runtime type in index order; an empty array produces only the
     * begin and end calls.
     */
    public static void insertJSONArray(final JsonWriter json, final JSONArray arr) throws IOException, JSONException {
        json.beginArray();
        final int s = arr.length();
        for (int i = 0; i < s; i++) {
            final Object o = arr.get(i);
            // Identity check against the JSONObject.NULL sentinel, made before the instanceof
            // tests so the null marker maps to nullValue.
            if (o == JSONObject.NULL) {
                json.nullValue();
            } else if (o instanceof JSONArray) {
                JsonUtils.insertJSONArray(json, (JSONArray) o);
            } else if (o instanceof JSONObject) {
                JsonUtils.insertJSONObject(json, (JSONObject) o);
            } else {
                // Any other element, including a Boolean or a Number, is passed as its toString
                // text to value(String). A true read by extractJSONArray therefore goes out as the
                // text "true".
                json.value(o.toString());
            }
        }
        json.endArray();
    }

    public static void insertJSONObject(final JsonWriter json, final JSONObject obj) throws IOException, JSONException {
        json.beginObject();
        // Keys are visited in whatever order keys() yields, so the output member order need not
        // match insertion order.
        final Iterator<?> keys = obj.keys();
        while (keys.hasNext()) {
            final String key = keys.next().toString();
            final Object o = obj.get(key);
            json.name(key);
            if (o == JSONObject.NULL) {
                json.nullValue();
            } else if (o instanceof JSONArray) {
                JsonUtils.insertJSONArray(json, (JSONArray) o);
            } else if (o instanceof JSONObject) {
                JsonUtils.insertJSONObject(json, (JSONObject) o);
            } else {
                json.value(o.toString());
            }
        }
        json.endObject();
    }

    /**
     * The reader is closed only when the callback returns normally; an exception propagates with
     * the reader left open. The asserts run only when assertions are enabled.
     */
    public static void readJsonFromString(final String str, final JsonReadingMethod json) throws Exception {
        assert str != null;
        assert json != null;
        final JsonReader reader = new JsonReader(new StringReader(str));
        json.readFromJson(reader);
        reader.close();
    }

    /**
     * Returns true on every normal completion, and any failure surfaces as an exception, never as
     * false. The finally block passes both the file reader and its buffer to Tools.close whether
     * or not the callback threw.
     */
    public static boolean readJsonFromFile(final File file, final JsonReadingMethod json) throws Exception {
        assert file != null;
        assert json != null;
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            final JsonReader reader = new JsonReader(br);
            json.readFromJson(reader);
            reader.close();
            return true;
        } finally {
            Tools.close(fr);
            Tools.close(br);
        }
    }

    public static void readJsonFromStream(final InputStream is, final JsonReadingMethod json) throws Exception {
        assert is != null;
        assert json != null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            // Decodes bytes with the platform default charset.
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            final JsonReader reader = new JsonReader(br);
            json.readFromJson(reader);
            reader.close();
        } finally {
            Tools.close(isr);
            Tools.close(br);
        }
    }

    /**
     * The writer is flushed before close, so everything buffered reaches the StringWriter, whose
     * full text is then returned.
     */
    public static String writeJsonToString(final JsonWritingMethod json) throws Exception {
        assert json != null;
        final StringWriter sw = new StringWriter();
        final JsonWriter writer = new JsonWriter(sw);
        json.writeToJson(writer);
        writer.flush();
        writer.close();
        return sw.toString();
    }

    public static void writeJsonToFile(final File file, final JsonWritingMethod json) throws Exception {
        assert file != null;
        assert json != null;
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            // FileWriter(File) replaces any existing content rather than appending, and it encodes
            // with the platform default charset.
            fw = new FileWriter(file);
            bw = new BufferedWriter(fw);
            final JsonWriter writer = new JsonWriter(bw);
            json.writeToJson(writer);
            writer.flush();
            writer.close();
        } finally {
            Tools.close(fw);
            Tools.close(bw);
        }
    }

    public static void writeJsonToStream(final OutputStream os, final JsonWritingMethod json) throws Exception {
        assert os != null;
        assert json != null;
        OutputStreamWriter ow = null;
        BufferedWriter bw = null;
        try {
            // Encodes text with the platform default charset.
            ow = new OutputStreamWriter(os);
            bw = new BufferedWriter(ow);
            final JsonWriter writer = new JsonWriter(bw);
            json.writeToJson(writer);
            writer.flush();
            writer.close();
        } finally {
            Tools.close(ow);
            Tools.close(bw);
        }
    }
}
