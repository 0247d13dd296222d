// Stand-in server for the outside services (tests and the local start): a minimal JSON reader and
// writer for its data files and answers, so the stub server needs nothing beyond the JDK.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON into Map (objects, key order kept), List, String, Long, Double, Boolean and null, and
 * writes those back in plain ASCII, escaping the rest. The reader skips // and block comments, so
 * data files can start with one.
 */
final class Json {

	private final String text;
	private int pos;

	private Json(String text) {
		this.text = text;
	}

	static Object parse(String text) {
		Json json = new Json(text);
		Object value = json.value();
		json.skipBlank();
		if (json.pos < text.length())
			throw json.error("trailing text");
		return value;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> object(Object value) {
		return (Map<String, Object>) value;
	}

	@SuppressWarnings("unchecked")
	static List<Object> array(Object value) {
		return value == null ? new ArrayList<>() : (List<Object>) value;
	}

	static List<Map<String, Object>> objects(Object value) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Object item : array(value))
			list.add(object(item));
		return list;
	}

	static String string(Map<String, Object> map, String key) {
		Object value = map.get(key);
		return value == null ? "" : value.toString();
	}

	static long number(Map<String, Object> map, String key) {
		Object value = map.get(key);
		if (value instanceof Number)
			return ((Number) value).longValue();
		return value == null || value.toString().isEmpty() ? 0 : Long.parseLong(value.toString());
	}

	static double decimal(Map<String, Object> map, String key) {
		Object value = map.get(key);
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		return value == null || value.toString().isEmpty() ? 0 : Double.parseDouble(value.toString());
	}

	static String write(Object value) {
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	private static void write(Object value, StringBuilder out) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (!first)
					out.append(',');
				first = false;
				quote(entry.getKey().toString(), out);
				out.append(':');
				write(entry.getValue(), out);
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			boolean first = true;
			for (Object item : (List<?>) value) {
				if (!first)
					out.append(',');
				first = false;
				write(item, out);
			}
			out.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			out.append(value);
		} else {
			quote(value.toString(), out);
		}
	}

	private static void quote(String s, StringBuilder out) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': out.append("\\\""); break;
			case '\\': out.append("\\\\"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '\t': out.append("\\t"); break;
			default:
				// non-ASCII is escaped too, so the answer reads the same whatever charset decodes it
				if (c < 0x20 || c > 0x7e)
					out.append(String.format("\\u%04x", (int) c));
				else
					out.append(c);
			}
		}
		out.append('"');
	}

	private Object value() {
		skipBlank();
		if (pos >= text.length())
			throw error("unexpected end");
		char c = text.charAt(pos);
		if (c == '{')
			return readObject();
		if (c == '[')
			return readArray();
		if (c == '"')
			return readString();
		if (text.startsWith("true", pos)) {
			pos += 4;
			return Boolean.TRUE;
		}
		if (text.startsWith("false", pos)) {
			pos += 5;
			return Boolean.FALSE;
		}
		if (text.startsWith("null", pos)) {
			pos += 4;
			return null;
		}
		return readNumber();
	}

	private Map<String, Object> readObject() {
		Map<String, Object> map = new LinkedHashMap<>();
		pos++;
		skipBlank();
		if (peek() == '}') {
			pos++;
			return map;
		}
		while (true) {
			skipBlank();
			String key = readString();
			skipBlank();
			expect(':');
			map.put(key, value());
			skipBlank();
			if (peek() == ',') {
				pos++;
			} else {
				expect('}');
				return map;
			}
		}
	}

	private List<Object> readArray() {
		List<Object> list = new ArrayList<>();
		pos++;
		skipBlank();
		if (peek() == ']') {
			pos++;
			return list;
		}
		while (true) {
			list.add(value());
			skipBlank();
			if (peek() == ',') {
				pos++;
			} else {
				expect(']');
				return list;
			}
		}
	}

	private String readString() {
		expect('"');
		StringBuilder out = new StringBuilder();
		while (true) {
			if (pos >= text.length())
				throw error("unterminated string");
			char c = text.charAt(pos++);
			if (c == '"')
				return out.toString();
			// Raw control characters, such as a newline, are kept as they are, while standard JSON
			// requires them escaped.
			if (c != '\\') {
				out.append(c);
				continue;
			}
			char e = text.charAt(pos++);
			switch (e) {
			case 'n': out.append('\n'); break;
			case 'r': out.append('\r'); break;
			case 't': out.append('\t'); break;
			case 'b': out.append('\b'); break;
			case 'f': out.append('\f'); break;
			case 'u':
				out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				pos += 4;
				break;
			// An unknown escape such as \x gives just the character after the backslash, where
			// standard JSON rejects it; \", \\ and \/ come out right the same way.
			default: out.append(e);
			}
		}
	}

	private Object readNumber() {
		int start = pos;
		// Any run of these characters is taken as one number, so 01, +1 or 1. are read (as 1, 1
		// and 1.0) where standard JSON rejects them. A run that is not a number, such as 1-2,
		// fails in Long.valueOf or Double.valueOf with a NumberFormatException that carries no
		// offset.
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
			pos++;
		String number = text.substring(start, pos);
		if (number.isEmpty())
			throw error("unexpected character");
		if (number.contains(".") || number.contains("e") || number.contains("E"))
			return Double.valueOf(number);
		return Long.valueOf(number);
	}

	private void skipBlank() {
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (Character.isWhitespace(c)) {
				pos++;
			} else if (text.startsWith("//", pos)) {
				int end = text.indexOf('\n', pos);
				pos = end < 0 ? text.length() : end + 1;
			} else if (text.startsWith("/*", pos)) {
				int end = text.indexOf("*/", pos + 2);
				pos = end < 0 ? text.length() : end + 2;
			} else {
				return;
			}
		}
	}

	private char peek() {
		return pos < text.length() ? text.charAt(pos) : '\0';
	}

	private void expect(char c) {
		if (peek() != c)
			throw error("expected '" + c + "'");
		pos++;
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("JSON: " + message + " at offset " + pos);
	}
}
