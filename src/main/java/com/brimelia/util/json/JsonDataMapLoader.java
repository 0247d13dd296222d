package com.brimelia.util.json;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

/**
 * <p>
 * A basic JSON {@link DataLoader} for Map of a {@link JsonData} objects keyed by Strings.
 *
 * @param <Data> the type of jsonData object in the resource list.
 */
public class JsonDataMapLoader<Data extends JsonData> extends BaseJsonDataLoader<Map<String, Data>> {
    private JsonData.JsonDataFactory<Data> mDataFactory;

    public JsonDataMapLoader(Map<String, Data> data, JsonData.JsonDataFactory<Data> dataFactory) {
        super(data);
        mDataFactory = dataFactory;
    }

    public JsonDataMapLoader(Map<String, Data> data) {
        // Without a factory, only an empty JSON object can be read.
        this(data, null);
    }

    public JsonData.JsonDataFactory<Data> getDataFactory() {
        return this.mDataFactory;
    }

    @Override
    public void read(Reader reader) throws IOException {
        JsonReader jsonReader = new JsonReader(reader);
        jsonReader.setLenient(true);

        // Entries are merged into the existing resource map. Matching keys are overwritten and
        // other entries are kept.
        mResource = JsonData.readJsonMap(jsonReader, this.mResource, this.mDataFactory);

        jsonReader.close();
    }

    @Override
    public void write(Writer writer) throws IOException {
        JsonWriter jsonWriter = new JsonWriter(writer);
        jsonWriter.setLenient(true);

        JsonData.writeJsonMap(jsonWriter, this.mResource);

        jsonWriter.flush();
        // Closing the JSON writer also closes the writer passed in.
        jsonWriter.close();
    }

}
