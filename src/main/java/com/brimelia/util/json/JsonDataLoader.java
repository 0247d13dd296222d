package com.brimelia.util.json;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * <p>
 * A basic JSON {@link DataLoader} for a {@link JsonData} object.
 * 
 * @param <Data> the type of jsonData object in the resource.
 */
public class JsonDataLoader<Data extends JsonData> extends BaseJsonDataLoader<Data> {

    public JsonDataLoader(Data data) {
        super(data);
    }

    @Override
    public void read(Reader reader) throws IOException {
        JsonReader jsonReader = new JsonReader(reader);
        jsonReader.setLenient(true);

        // The resource fills itself from the stream, so it must be non-null before reading.
        getResource().readFromJson(jsonReader);

        jsonReader.close();
    }

    @Override
    public void write(Writer writer) throws IOException {
        JsonWriter jsonWriter = new JsonWriter(writer);
        jsonWriter.setLenient(true);

        getResource().writeToJson(jsonWriter);

        // Flush first so buffered output reaches the writer before it is closed.
        jsonWriter.flush();
        jsonWriter.close();
    }

}
