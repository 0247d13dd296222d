/*
 * Bridges byte streams and files to the read(Reader) and write(Writer) methods that concrete JSON
 * loaders supply, so a subclass only parses and emits characters. Each decode or encode method
 * wraps its source or sink in buffered character wrappers, hands them to read or write, and passes
 * both wrappers to Tools.close in a finally block, so the cleanup runs even when parsing fails.
 * toString reuses write against an in-memory buffer.
 */
package com.brimelia.util.json;

import com.brimelia.util.Tools;
import com.brimelia.util.data.loader.DataLoader;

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
import java.io.StringWriter;

/**
 * <p>
 * A base implementation of JSON {@link com.brimelia.util.data.loader.DataLoader}.
 *
 * @param <T> the type of the resource associated with this DataLoader
 */
public abstract class BaseJsonDataLoader<T> extends DataLoader<T> {

    protected BaseJsonDataLoader(T resource) {
        super(resource);
    }

    @Override
    public String mimeType() {
        return "application/json";
    }

    @Override
    public void decodeStream(InputStream is) throws IOException {
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            // No charset is given, so the bytes are decoded with the platform default charset, as
            // writeTo likewise encodes with it.
            inputStreamReader = new InputStreamReader(is);
            bufferedReader = new BufferedReader(inputStreamReader);
            read(bufferedReader);
        } finally {
            Tools.close(bufferedReader);
            Tools.close(inputStreamReader);
        }
    }

    @Override
    public void decodeFile(File file) throws IOException {
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            // A missing file is not an error: nothing is read and the resource keeps whatever it
            // held before.
            if (file.exists()) {
                fileReader = new FileReader(file);
                bufferedReader = new BufferedReader(fileReader);
                read(bufferedReader);
            }
        } finally {
            Tools.close(bufferedReader);
            Tools.close(fileReader);
        }
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(out);
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            write(bufferedWriter);
        } finally {
            Tools.close(bufferedWriter);
            Tools.close(outputStreamWriter);
        }
    }

    @Override
    public void encodeFile(File file, boolean append) throws IOException {
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // With append true, output goes after the existing content; otherwise FileWriter
            // truncates the file before write runs.
            fileWriter = new FileWriter(file, append);
            bufferedWriter = new BufferedWriter(fileWriter);
            write(bufferedWriter);
        } finally {
            Tools.close(bufferedWriter);
            Tools.close(fileWriter);
        }
    }

    @Override
    public String toString() {
        String string = "";
        try {
            // Rendering goes through the same write used for saving, so the text matches what
            // encodeFile would store; if write throws, the stack trace is printed and the initial
            // string is returned instead.
            StringWriter writer = new StringWriter();
            write(writer);
            string = writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return string;
    }

}
