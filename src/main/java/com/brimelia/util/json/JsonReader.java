/*
 * Every public read goes through peek(), which calls advance() at most once per token and caches
 * the result. advance dispatches on the top JsonScope, reads from a 1024-char sliding buffer
 * through fill() and nextNonWhitespace(), moves or pushes scopes, and leaves scalar text in
 * mValue. Callers walk a document with begin, a hasNext loop of nextName and value calls, then
 * end. Numbers come back as text, and a NULL token has no method of its own, so only skipValue
 * passes it.
 */
package com.brimelia.util.json;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Reads a JSON (RFC 8259) document from a character stream one token at a time. A stack of
 * {@link JsonScope} states records what may come next at each nesting level. Malformed input is
 * reported as an IOException (an EOFException when the input ends too early); calling a method
 * that does not match the next token throws IllegalStateException. In lenient mode the reader
 * also accepts unquoted or single-quoted names and strings, comments (slash-slash, slash-star and
 * hash), '=' or '=>' after a name, ';' in place of ',' and several top-level values.
 */
public class JsonReader implements Closeable {

    /**
     * For example, "-0.5e3" matches, but "01", "1." and "+1" do not; such words are errors in
     * strict mode and STRING tokens in lenient mode.
     */
    private static final Pattern NUMBER = Pattern.compile("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?");

    private final Reader mIn;
    /**
     * mPos is the next unread char and mLimit the end of the data read so far; 0 <= mPos <= mLimit
     * <= 1024.
     */
    private final char[] mBuffer = new char[1024];
    private int mPos;
    private int mLimit;

    /**
     * Offsets in the whole input of mBuffer[0] and of the start of the current line, used only in
     * error messages.
     */
    private long mBufferStart;
    private long mLineStart;
    private int mLine = 1;

    private boolean mLenient;
    /**
     * The bottom entry is the document scope, or CLOSED after close, so advance never sees an
     * empty stack.
     */
    private JsonScope[] mStack = new JsonScope[16];
    private int mStackSize;

    /**
     * The token returned by peek() and not consumed yet, or null. The scope stack is updated as
     * soon as a token is peeked, so consuming it only clears this field.
     */
    private JsonToken mToken;

    /**
     * The text of the last NAME, STRING, NUMBER or BOOLEAN token read.
     */
    private String mValue;

    /**
     * Starting at EMPTY_DOCUMENT makes the first advance skip a byte order mark and read one
     * top-level value.
     */
    public JsonReader(Reader in) {
        if (in == null) {
            throw new NullPointerException("in == null");
        }
        mIn = in;
        push(JsonScope.EMPTY_DOCUMENT);
    }

    /**
     * Affects only tokens read after the call; a token already cached by peek keeps the form it
     * was read in.
     */
    public void setLenient(boolean lenient) {
        mLenient = lenient;
    }

    public void beginArray() throws IOException {
        consume(JsonToken.BEGIN_ARRAY);
    }

    public void endArray() throws IOException {
        consume(JsonToken.END_ARRAY);
    }

    public void beginObject() throws IOException {
        consume(JsonToken.BEGIN_OBJECT);
    }

    public void endObject() throws IOException {
        consume(JsonToken.END_OBJECT);
    }

    /**
     * Returns true if the current array, object or (lenient) document has another element.
     */
    public boolean hasNext() throws IOException {
        // Peeks, so the token stays cached. In strict mode the top level gives END_DOCUMENT after
        // its one value only if just whitespace follows; anything else makes peek throw.
        JsonToken token = peek();
        return token != JsonToken.END_ARRAY && token != JsonToken.END_OBJECT && token != JsonToken.END_DOCUMENT;
    }

    public JsonToken peek() throws IOException {
        if (mToken == null) {
            mToken = advance();
        }
        return mToken;
    }

    public String nextName() throws IOException {
        consume(JsonToken.NAME);
        return mValue;
    }

    /**
     * Returns a string, or the literal text of a number.
     */
    public String nextString() throws IOException {
        // For example, 1e5 in the input comes back as "1e5", and lenient unquoted words also come
        // back here.
        JsonToken token = peek();
        if (token != JsonToken.STRING && token != JsonToken.NUMBER) {
            throw new IllegalStateException("Expected STRING but was " + token + location());
        }
        mToken = null;
        return mValue;
    }

    public boolean nextBoolean() throws IOException {
        consume(JsonToken.BOOLEAN);
        // mValue is exactly "true" or "false" here, because readValue makes BOOLEAN only from
        // those words.
        return mValue.equals("true");
    }

    /**
     * Skips the next value, with everything nested in it. If the next token is a name, the name
     * and its value are skipped.
     */
    public void skipValue() throws IOException {
        // For example, with NAME next over "a": [1, {"b": 2}], the name keeps the loop going, the
        // brackets move depth to 1, 2, 1 and 0, and the loop stops after ']'. At depth 0 the check
        // throws when only an END token is left; hasNext reuses the cached token.
        int depth = 0;
        JsonToken token;
        do {
            token = peek();
            if (depth == 0 && !hasNext()) {
                throw new IllegalStateException("Expected a value but was " + token + location());
            }
            mToken = null;
            if (token == JsonToken.BEGIN_ARRAY || token == JsonToken.BEGIN_OBJECT) {
                depth++;
            } else if (token == JsonToken.END_ARRAY || token == JsonToken.END_OBJECT) {
                depth--;
            }
        } while (depth > 0 || token == JsonToken.NAME);
    }

    /**
     * Closes the underlying reader. Any later call except close throws IllegalStateException.
     */
    public void close() throws IOException {
        // Clearing mToken keeps peek from returning a cached token, and the lone CLOSED scope
        // sends every later advance to its default case.
        mToken = null;
        mStackSize = 0;
        push(JsonScope.CLOSED);
        mIn.close();
    }

    private void consume(JsonToken expected) throws IOException {
        JsonToken token = peek();
        // On a mismatch the token stays cached, so the caller can peek and use the matching
        // method.
        if (token != expected) {
            throw new IllegalStateException("Expected " + expected + " but was " + token + location());
        }
        mToken = null;
    }

    /**
     * Reads the next token and moves the top of the scope stack to the state that follows it.
     */
    private JsonToken advance() throws IOException {
        // top is the innermost scope. Each case rewrites it, pops it after a closing bracket, or
        // leaves a pushed child for the next call.
        int top = mStackSize - 1;
        int c;
        switch (mStack[top]) {
            case EMPTY_DOCUMENT:
                // Switched before reading, so the next call checks for the end of the document.
                // Empty input fails in readValue with an EOFException.
                mStack[top] = JsonScope.NONEMPTY_DOCUMENT;
                if (fill(1) && mBuffer[mPos] == '\ufeff') {
                    mPos++; // byte order mark
                }
                return readValue();
            case NONEMPTY_DOCUMENT:
                // Stays END_DOCUMENT on every later call, since the state does not change. In
                // lenient mode mPos-- puts back the char just read, so "1 2" gives NUMBER, NUMBER,
                // END_DOCUMENT.
                if (nextNonWhitespace(false) == -1) {
                    return JsonToken.END_DOCUMENT;
                }
                requireLenient("Expected end of document");
                mPos--;
                return readValue();
            case EMPTY_ARRAY:
                // Marked nonempty first, so the second element must follow a comma. For "[,1]" the
                // ',' is put back and readValue throws "Expected a value".
                mStack[top] = JsonScope.NONEMPTY_ARRAY;
                if (nextNonWhitespace(true) == ']') {
                    mStackSize--;
                    return JsonToken.END_ARRAY;
                }
                mPos--;
                return readValue();
            case NONEMPTY_ARRAY:
                c = nextNonWhitespace(true);
                if (c == ']') {
                    mStackSize--;
                    return JsonToken.END_ARRAY;
                }
                // A trailing comma, as in "[1,]", passes here, but readValue then sees ']' as an
                // empty literal and throws even in lenient mode.
                if (c != ',' && !(c == ';' && mLenient)) {
                    throw syntaxError("Expected ',' or ']'");
                }
                return readValue();
            case EMPTY_OBJECT:
            case NONEMPTY_OBJECT:
                return readName();
            case DANGLING_NAME:
                // Set first, so the call after the value expects ',' or '}'. In strict mode '='
                // falls through to the ':' check and throws.
                mStack[top] = JsonScope.NONEMPTY_OBJECT;
                c = nextNonWhitespace(true);
                if (c == '=' && mLenient) {
                    if (fill(1) && mBuffer[mPos] == '>') {
                        mPos++;
                    }
                } else if (c != ':') {
                    throw syntaxError("Expected ':'");
                }
                return readValue();
            default:
                throw new IllegalStateException("JsonReader is closed");
        }
    }

    private JsonToken readName() throws IOException {
        int top = mStackSize - 1;
        int c = nextNonWhitespace(true);
        // '}' closes both an empty object and one after a value. A trailing comma, as in {"a":1,},
        // fails below as an unquoted name in strict mode or as an empty name in lenient mode.
        if (c == '}') {
            mStackSize--;
            return JsonToken.END_OBJECT;
        }
        if (mStack[top] == JsonScope.NONEMPTY_OBJECT) {
            if (c != ',' && !(c == ';' && mLenient)) {
                throw syntaxError("Expected ',' or '}'");
            }
            c = nextNonWhitespace(true);
        }
        // Set before the name is read, so the next advance expects ':'.
        mStack[top] = JsonScope.DANGLING_NAME;
        if (c == '"') {
            mValue = readString('"');
        } else {
            requireLenient("Expected a double-quoted name");
            if (c == '\'') {
                mValue = readString('\'');
            } else {
                // Unquoted names end at the first delimiter: {a:1} gives the name "a".
                mPos--;
                mValue = readLiteral();
                if (mValue.length() == 0) {
                    throw syntaxError("Expected a name");
                }
            }
        }
        return JsonToken.NAME;
    }

    private JsonToken readValue() throws IOException {
        int c = nextNonWhitespace(true);
        switch (c) {
            case '{':
                // advance has already moved the parent scope on, so only the new child is pushed.
                push(JsonScope.EMPTY_OBJECT);
                return JsonToken.BEGIN_OBJECT;
            case '[':
                push(JsonScope.EMPTY_ARRAY);
                return JsonToken.BEGIN_ARRAY;
            case '"':
                mValue = readString('"');
                return JsonToken.STRING;
            case '\'':
                requireLenient("Expected a double-quoted string");
                mValue = readString('\'');
                return JsonToken.STRING;
            default:
                mPos--;
                mValue = readLiteral();
                if (mValue.length() == 0) {
                    throw syntaxError("Expected a value");
                }
                // The words are case-sensitive: "True" is a STRING in lenient mode and an error in
                // strict mode.
                if (mValue.equals("true") || mValue.equals("false")) {
                    return JsonToken.BOOLEAN;
                }
                if (mValue.equals("null")) {
                    return JsonToken.NULL;
                }
                if (NUMBER.matcher(mValue).matches()) {
                    return JsonToken.NUMBER;
                }
                requireLenient("Unexpected value '" + mValue + "'");
                return JsonToken.STRING;
        }
    }

    /**
     * Reads the characters after an opening quote up to and including the closing one.
     */
    private String readString(char quote) throws IOException {
        StringBuilder builder = new StringBuilder();
        while (true) {
            if (!fill(1)) {
                throw new EOFException("Unterminated string" + location());
            }
            char c = mBuffer[mPos++];
            // The closing quote is consumed but not kept; inside single quotes, '"' needs no
            // escape.
            if (c == quote) {
                return builder.toString();
            } else if (c == '\\') {
                builder.append(readEscape());
            } else {
                if (c < 0x20) {
                    // Lenient mode keeps control chars as read and counts newlines, so later
                    // locations stay right.
                    requireLenient("Unescaped control character in string");
                    if (c == '\n') {
                        mLine++;
                        mLineStart = mBufferStart + mPos;
                    }
                }
                builder.append(c);
            }
        }
    }

    private char readEscape() throws IOException {
        if (!fill(1)) {
            throw new EOFException("Unterminated escape sequence" + location());
        }
        char c = mBuffer[mPos++];
        switch (c) {
            case 'u':
                // Takes exactly four hex digits, read before mPos moves so the error can quote
                // them; for example, 00e9 gives ((0*16+0)*16+14)*16+9 = 233. Each escape yields
                // one UTF-16 char, so a surrogate pair needs two escapes.
                if (!fill(4)) {
                    throw new EOFException("Unterminated escape sequence" + location());
                }
                int code = 0;
                for (int i = 0; i < 4; i++) {
                    char h = mBuffer[mPos + i];
                    int digit = Character.digit(h, 16);
                    // Character.digit also accepts non-ASCII digits and fullwidth letters, all of
                    // which sort above 'f', so this check keeps only ASCII hex.
                    if (digit < 0 || h > 'f') {
                        throw syntaxError("Invalid escape \\u" + new String(mBuffer, mPos, 4));
                    }
                    code = code * 16 + digit;
                }
                mPos += 4;
                return (char) code;
            case 'b':
                return '\b';
            case 'f':
                return '\f';
            case 'n':
                return '\n';
            case 'r':
                return '\r';
            case 't':
                return '\t';
            case '"':
            case '\\':
            case '/':
                return c;
            default:
                // Lenient mode keeps the char itself, so "\q" gives 'q'; strict mode rejects even
                // \', which is not among the cases above.
                requireLenient("Invalid escape \\" + c);
                return c;
        }
    }

    /**
     * Reads a bare word: a number, true, false, null, or in lenient mode an unquoted string.
     */
    private String readLiteral() throws IOException {
        StringBuilder builder = new StringBuilder();
        while (fill(1)) {
            char c = mBuffer[mPos];
            // The delimiter is not consumed, so the next nextNonWhitespace sees it. A word that
            // starts at a delimiter or at the end of input gives "", which callers reject.
            if (" \t\r\n,:[]{}\"'/;=#".indexOf(c) >= 0) {
                break;
            }
            builder.append(c);
            mPos++;
        }
        return builder.toString();
    }

    /**
     * Consumes whitespace (and, in lenient mode, comments) and returns the next character, which
     * is consumed too. At the end of input, throws EOFException if required, else returns -1.
     */
    private int nextNonWhitespace(boolean required) throws IOException {
        while (fill(1)) {
            char c = mBuffer[mPos++];
            if (c == '\n') {
                mLine++;
                mLineStart = mBufferStart + mPos;
            } else if (c == ' ' || c == '\t' || c == '\r') {
                continue;
            } else if (c == '#' && mLenient) {
                skipComment(false);
            } else if (c == '/' && mLenient && fill(1) && (mBuffer[mPos] == '/' || mBuffer[mPos] == '*')) {
                skipComment(mBuffer[mPos++] == '*');
            } else {
                return c;
            }
        }
        if (required) {
            throw new EOFException("End of input" + location());
        }
        return -1;
    }

    /**
     * Skips a block comment up to its closing star-slash, or a line comment up to the newline.
     */
    private void skipComment(boolean block) throws IOException {
        // A block comment needs two chars in view to match its end, and it stops at the first
        // star-slash, so comments do not nest. A line comment stops before its newline, which
        // nextNonWhitespace then counts.
        while (fill(block ? 2 : 1)) {
            char c = mBuffer[mPos];
            if (c == '\n' && !block) {
                return;
            }
            if (c == '*' && block && mBuffer[mPos + 1] == '/') {
                mPos += 2;
                return;
            }
            mPos++;
            if (c == '\n') {
                mLine++;
                mLineStart = mBufferStart + mPos;
            }
        }
        if (block) {
            throw new EOFException("Unterminated comment" + location());
        }
        // A line comment may run to the end of the input, which leaves nothing to read.
        mPos = mLimit;
    }

    /**
     * Makes at least minimum characters available from mPos, reading more input if needed, and
     * returns false if the input ends first. The character before mPos is kept in the buffer, so
     * the last character read can always be pushed back with mPos--.
     */
    private boolean fill(int minimum) throws IOException {
        if (mLimit - mPos >= minimum) {
            return true;
        }
        // keep is the index of the last consumed char; the shift moves it to index 0 and adds keep
        // to mBufferStart. For example, mPos = mLimit = 1024 gives keep 1023, copies one char,
        // leaves mPos = mLimit = 1, then reads up to 1023 chars.
        int keep = mPos - 1;
        if (keep > 0) {
            System.arraycopy(mBuffer, keep, mBuffer, 0, mLimit - keep);
            mBufferStart += keep;
            mLimit -= keep;
            mPos -= keep;
        }
        // Reads again while too few chars are present, since a Reader may return fewer chars than
        // asked for.
        while (mLimit - mPos < minimum) {
            int count = mIn.read(mBuffer, mLimit, mBuffer.length - mLimit);
            if (count == -1) {
                return false;
            }
            mLimit += count;
        }
        return true;
    }

    private void push(JsonScope scope) {
        if (mStackSize == mStack.length) {
            // Doubles the array: 16 entries become 32 on the 17th push.
            mStack = Arrays.copyOf(mStack, mStackSize * 2);
        }
        mStack[mStackSize++] = scope;
    }

    private void requireLenient(String message) throws IOException {
        if (!mLenient) {
            throw syntaxError(message);
        }
    }

    private IOException syntaxError(String message) {
        return new IOException(message + location());
    }

    private String location() {
        return " at line " + mLine + " column " + (mBufferStart + mPos - mLineStart + 1);
    }
}
