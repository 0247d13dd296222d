/*
 * Loads and saves a list of JsonData objects as a JSON array through JsonData's list helpers,
 * using the stored factory to create each parsed element.
 */
package com.brimelia.util.json;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

/**
 * <p>
 * A basic JSON {@link DataLoader} for list of a {@link JsonData} objects.
 *
 * @param <Data> the type of JsonData object in the resource list.
 */
public class JsonDataListLoader<Data extends JsonData> extends BaseJsonDataLoader<List<Data>> {
    /**
     * Stays null with the one-argument constructor; readJsonList then cannot create elements, so
     * reading a non-empty array fails.
     */
    private JsonData.JsonDataFactory<Data> mDataFactory;

    public JsonDataListLoader(List<Data> data, JsonData.JsonDataFactory<Data> dataFactory) {
        super(data);
        mDataFactory = dataFactory;
    }

    public JsonDataListLoader(List<Data> data) {
        this(data, null);
    }

    public JsonData.JsonDataFactory<Data> getDataFactory() {
        return mDataFactory;
    }

    @Override
    public void read(Reader reader) throws IOException {
        JsonReader jsonReader = new JsonReader(reader);
        jsonReader.setLenient(true);

        // Reassigned because the helper creates a list when the resource is null; an existing list
        // receives the parsed elements appended.
        mResource = JsonData.readJsonList(jsonReader, getResource(), this.mDataFactory);

        jsonReader.close();
    }

    @Override
    public void write(Writer writer) throws IOException {
        JsonWriter jsonWriter = new JsonWriter(writer);
        jsonWriter.setLenient(true);

        JsonData.writeJsonList(jsonWriter, this.mResource);

        jsonWriter.flush();
        jsonWriter.close();
    }
}
