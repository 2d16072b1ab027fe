// Part of the stand-in for the app's servers (StubServer): a tiny JSON reader and writer, as the JDK has none.
package sollerix.stubs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects become LinkedHashMap, arrays ArrayList, integers Long, other numbers Double.
 */
final class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json p = new Json(text);
		Object value = p.value();
		p.skipSpace();
		if (p.i < text.length())
			throw new IllegalArgumentException("text after the value at " + p.i);
		return value;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> object(String text) {
		return (Map<String, Object>) parse(text);
	}

	private void skipSpace() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	private boolean next(char c) {
		skipSpace();
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!next(c))
			throw new IllegalArgumentException("'" + c + "' expected at " + i);
	}

	private Object value() {
		skipSpace();
		if (i >= s.length())
			throw new IllegalArgumentException("value expected at " + i);
		if (next('{')) {
			Map<String, Object> map = new LinkedHashMap<>();
			if (next('}'))
				return map;
			do {
				String key = string();
				expect(':');
				map.put(key, value());
			} while (next(','));
			expect('}');
			return map;
		}
		if (next('[')) {
			List<Object> list = new ArrayList<>();
			if (next(']'))
				return list;
			do {
				list.add(value());
			} while (next(','));
			expect(']');
			return list;
		}
		if (s.charAt(i) == '"')
			return string();
		for (String word : new String[] { "true", "false", "null" })
			if (s.startsWith(word, i)) {
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
			i++;
		String number = s.substring(start, i);
		if (number.isEmpty())
			throw new IllegalArgumentException("value expected at " + start);
		// Up to 18 digits with an optional minus become Long, so every such value fits in a long;
		// "1.0", "1e3" or a 19-digit integer become Double.
		return number.matches("-?\\d{1,18}") ? (Object) Long.valueOf(number) : Double.valueOf(number);
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		for (char c; (c = s.charAt(i++)) != '"';) {
			if (c != '\\') {
				b.append(c);
				continue;
			}
			c = s.charAt(i++);
			switch (c) {
			case 'n': b.append('\n'); break;
			case 't': b.append('\t'); break;
			case 'r': b.append('\r'); break;
			case 'b': b.append('\b'); break;
			case 'f': b.append('\f'); break;
			case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
			// Any other escaped character stands for itself, so "\x" reads as "x"; JSON defines
			// only a fixed set of escapes, and this reader takes any.
			default: b.append(c);
			}
		}
		return b.toString();
	}

	static String write(Object value) {
		StringBuilder b = new StringBuilder();
		write(b, value);
		return b.toString();
	}

	private static void write(StringBuilder b, Object value) {
		if (value instanceof Map) {
			b.append('{');
			String separator = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				b.append(separator);
				quote(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
				separator = ",";
			}
			b.append('}');
		} else if (value instanceof Collection) {
			b.append('[');
			String separator = "";
			for (Object item : (Collection<?>) value) {
				b.append(separator);
				write(b, item);
				separator = ",";
			}
			b.append(']');
		} else if (value instanceof String) {
			quote(b, (String) value);
		} else if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (d == Math.rint(d) && Math.abs(d) < 1e15)
				b.append((long) d);
			else
				b.append(d);
		} else {
			b.append(value);
		}
	}

	private static void quote(StringBuilder b, String text) {
		b.append('"');
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c == '\n')
				b.append("\\n");
			else if (c < ' ')
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		b.append('"');
	}
}
