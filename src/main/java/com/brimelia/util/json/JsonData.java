/*
 * Defines objects that read and write themselves through JsonReader and JsonWriter, plus static
 * helpers that convert a JSON array or object to a List or Map of them and back. The helpers emit
 * the brackets and names and delegate each element, using a factory for fresh instances when
 * reading.
 */
package com.brimelia.util.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class JsonData implements Cloneable {
    public static final String LOG_TAG = JsonData.class.getSimpleName();

    /**
     * Supplies an empty instance for each element the read helpers parse.
     */
    public interface JsonDataFactory<Data extends JsonData> {
        public Data newJsonData();
    }

    public abstract void readFromJson(JsonReader in) throws IOException;

    public abstract void writeToJson(JsonWriter out) throws IOException;

    /**
     * Appends to the given list without clearing it, so two existing items plus a three-element
     * array give five; a null list becomes a new ArrayList, so callers must keep the returned
     * reference.
     */
    public static <D extends JsonData> List<D> readJsonList(JsonReader in, List<D> list, JsonDataFactory<D> factory)
            throws IOException {
        assert factory != null;
        if (list == null) {
            list = new ArrayList<D>();
        }
        in.beginArray();
        while (in.hasNext()) {
            D datum = factory.newJsonData();
            datum.readFromJson(in);
            list.add(datum);
        }
        in.endArray();
        return list;
    }

    public static <D extends JsonData> void writeJsonList(JsonWriter out, List<D> list) throws IOException {
        if (list == null) {
            out.nullValue();
            return;
        }
        out.beginArray();
        for (D datum : list) {
            datum.writeToJson(out);
        }
        out.endArray();
    }

    public static <Data extends JsonData> Map<String, Data> readJsonMap(JsonReader in, Map<String, Data> map,
            JsonDataFactory<Data> factory) throws IOException {
        assert factory != null;
        if (map == null) {
            map = new HashMap<String, Data>();
        }
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            Data datum = factory.newJsonData();
            datum.readFromJson(in);
            // A repeated name overwrites the earlier entry, since each datum is put under its
            // name.
            map.put(name, datum);
        }
        in.endObject();
        return map;
    }

    public static <Data extends JsonData> void writeJsonMap(JsonWriter out, Map<String, Data> map) throws IOException {
        if (map == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        // Entries follow the map's key iteration order, which a HashMap leaves unspecified.
        Set<String> keys = map.keySet();
        for (String key : keys) {
            Data data = map.get(key);
            out.name(key);
            data.writeToJson(out);
        }
        out.endObject();
    }
}
