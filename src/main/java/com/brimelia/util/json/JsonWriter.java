/*
 * Streams JSON straight to mOut as callers issue begin, name, value and end calls, buffering
 * nothing itself. Each open array or object pushes a JsonScope onto mStack. name and beforeValue
 * read the top entry to pick the separator and then advance it, and closeScope pops it. The bottom
 * entry stands for the document and moves from EMPTY_DOCUMENT to NONEMPTY_DOCUMENT. close replaces
 * the whole stack with one CLOSED entry, so every later write fails. Calls must nest as JSON does:
 * inside an object each value follows a name, and each end matches its begin.
 */
package com.brimelia.util.json;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Writes a compact JSON (RFC 8259) document to a character stream one token at a time. A stack of
 * {@link JsonScope} states decides where commas and colons go, and a call that would make the
 * document invalid throws IllegalStateException. In lenient mode several top-level values may be
 * written, one per line.
 */
public class JsonWriter implements Closeable, Flushable {

    /**
     * Owned by this writer: close closes it whether or not the document was complete.
     */
    private final Writer mOut;
    /**
     * False unless setLenient is called; only beforeValue reads it, when a second top-level value
     * arrives.
     */
    private boolean mLenient;
    /**
     * Starts with room for 16 scopes and doubles in push; only indexes below mStackSize are live.
     */
    private JsonScope[] mStack = new JsonScope[16];
    /**
     * Never below 1 after construction, because closeScope pops only array and object entries and
     * close pushes CLOSED after clearing, so mStack[mStackSize - 1] is always the current scope.
     */
    private int mStackSize;

    public JsonWriter(Writer out) {
        if (out == null) {
            throw new NullPointerException("out == null");
        }
        mOut = out;
        push(JsonScope.EMPTY_DOCUMENT);
    }

    public void setLenient(boolean lenient) {
        mLenient = lenient;
    }

    public JsonWriter beginArray() throws IOException {
        return openScope(JsonScope.EMPTY_ARRAY, '[');
    }

    public JsonWriter endArray() throws IOException {
        return closeScope(JsonScope.EMPTY_ARRAY, JsonScope.NONEMPTY_ARRAY, ']');
    }

    public JsonWriter beginObject() throws IOException {
        return openScope(JsonScope.EMPTY_OBJECT, '{');
    }

    public JsonWriter endObject() throws IOException {
        return closeScope(JsonScope.EMPTY_OBJECT, JsonScope.NONEMPTY_OBJECT, '}');
    }

    /**
     * Writes a member name inside an object; the next call must write its value.
     */
    public JsonWriter name(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException("name == null");
        }
        // Two names in a row fail here, because the first left the top entry at DANGLING_NAME.
        JsonScope scope = mStack[mStackSize - 1];
        if (scope == JsonScope.NONEMPTY_OBJECT) {
            mOut.write(',');
        } else if (scope != JsonScope.EMPTY_OBJECT) {
            throw new IllegalStateException("A name is not allowed in scope " + scope);
        }
        writeString(name);
        mOut.write(':');
        // DANGLING_NAME makes the next value write no comma and turn the entry to NONEMPTY_OBJECT,
        // and makes endObject throw until that value is written.
        mStack[mStackSize - 1] = JsonScope.DANGLING_NAME;
        return this;
    }

    /**
     * Writes a string value, or null if value is null.
     */
    public JsonWriter value(String value) throws IOException {
        if (value == null) {
            return nullValue();
        }
        beforeValue();
        writeString(value);
        return this;
    }

    public JsonWriter nullValue() throws IOException {
        beforeValue();
        mOut.write("null");
        return this;
    }

    public void flush() throws IOException {
        if (mStack[mStackSize - 1] == JsonScope.CLOSED) {
            throw new IllegalStateException("JsonWriter is closed");
        }
        mOut.flush();
    }

    /**
     * Closes the underlying writer, then throws IOException if the document was not complete.
     * Closing again has no effect.
     */
    public void close() throws IOException {
        // The writer is closed first, so it ends up closed even when the IOException below is
        // thrown.
        mOut.close();
        if (mStack[mStackSize - 1] == JsonScope.CLOSED) {
            return;
        }
        // Only the document entry may remain, and it must hold a value: an unclosed beginArray
        // leaves two entries, and a writer that wrote nothing leaves EMPTY_DOCUMENT, both
        // incomplete.
        boolean complete = mStackSize == 1 && mStack[0] == JsonScope.NONEMPTY_DOCUMENT;
        mStackSize = 0;
        push(JsonScope.CLOSED);
        if (!complete) {
            throw new IOException("Incomplete JSON document");
        }
    }

    private JsonWriter openScope(JsonScope empty, char bracket) throws IOException {
        // beforeValue runs for the enclosing scope before the push, so the comma goes there and
        // that scope is marked nonempty; after [1 a beginArray writes ",[".
        beforeValue();
        push(empty);
        mOut.write(bracket);
        return this;
    }

    private JsonWriter closeScope(JsonScope empty, JsonScope nonempty, char bracket) throws IOException {
        JsonScope scope = mStack[mStackSize - 1];
        // Catches a mismatched end, such as endArray inside an object, and endObject right after
        // name, where the top is DANGLING_NAME.
        if (scope != empty && scope != nonempty) {
            throw new IllegalStateException("Unexpected '" + bracket + "' in scope " + scope);
        }
        mStackSize--;
        mOut.write(bracket);
        return this;
    }

    /**
     * Writes the separator a value needs at this point and records that the scope now has one.
     */
    private void beforeValue() throws IOException {
        int top = mStackSize - 1;
        switch (mStack[top]) {
            case EMPTY_DOCUMENT:
                mStack[top] = JsonScope.NONEMPTY_DOCUMENT;
                break;
            case NONEMPTY_DOCUMENT:
                if (!mLenient) {
                    throw new IllegalStateException("JSON must have only one top-level value");
                }
                mOut.write('\n');
                break;
            case EMPTY_ARRAY:
                mStack[top] = JsonScope.NONEMPTY_ARRAY;
                break;
            case NONEMPTY_ARRAY:
                mOut.write(',');
                break;
            case DANGLING_NAME:
                mStack[top] = JsonScope.NONEMPTY_OBJECT;
                break;
            case CLOSED:
                throw new IllegalStateException("JsonWriter is closed");
            default:
                // Reached for EMPTY_OBJECT and NONEMPTY_OBJECT, where a value without a name is
                // not allowed.
                throw new IllegalStateException("Expected a name before the value");
        }
    }

    /**
     * Writes s in double quotes, escaping quotes, backslashes, control characters and the line
     * and paragraph separators, which JavaScript does not allow unescaped in strings.
     */
    private void writeString(String s) throws IOException {
        mOut.write('"');
        // start marks the first character not yet written, and runs of plain characters are copied
        // in one write; for a"b the writes are a, then the escaped quote, then b.
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String escape;
            switch (c) {
                case '"':
                    escape = "\\\"";
                    break;
                case '\\':
                    escape = "\\\\";
                    break;
                case '\b':
                    escape = "\\b";
                    break;
                case '\f':
                    escape = "\\f";
                    break;
                case '\n':
                    escape = "\\n";
                    break;
                case '\r':
                    escape = "\\r";
                    break;
                case '\t':
                    escape = "\\t";
                    break;
                default:
                    if (c >= 0x20 && c != '\u2028' && c != '\u2029') {
                        continue;
                    }
                    escape = String.format(Locale.ROOT, "\\u%04x", (int) c);
                    break;
            }
            mOut.write(s, start, i - start);
            mOut.write(escape);
            start = i + 1;
        }
        // The tail after the last escape, or the whole string when nothing needed escaping.
        mOut.write(s, start, s.length() - start);
        mOut.write('"');
    }

    private void push(JsonScope scope) {
        if (mStackSize == mStack.length) {
            mStack = Arrays.copyOf(mStack, mStackSize * 2);
        }
        mStack[mStackSize++] = scope;
    }
}
