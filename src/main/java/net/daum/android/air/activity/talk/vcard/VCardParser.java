/*
 * Parses vCard text in one pass over unfolded lines, tracking record depth and calling the builder
 * in a fixed order. The order is start, then per record startRecord, one startProperty…endProperty
 * group per property line, and endRecord, then finally end. Within a property the builder gets the
 * group if any, the name, each parameter as a type/value pair, and then the value components.
 * Lines outside a record are ignored. The no-record and unbalanced-record errors are thrown only
 * after end has been called.
 */
package net.daum.android.air.activity.talk.vcard;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads vCard 2.1 and 3.0 text and reports each record and property to a VBuilder. Handles line
 * folding, grouped names (item1.TEL), bare 2.1 types (TEL;HOME;VOICE) and TYPE=a,b parameters,
 * QUOTED-PRINTABLE values (with soft line breaks and CHARSET) and backslash escapes. Values are
 * split into components at unescaped ';'. BASE64 values are passed on undecoded.
 */
public class VCardParser {

	public void parse(String text, String charset, VBuilder builder) throws VCardException {
		// A leading byte-order mark would otherwise become part of the first line's name.
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		List<String> lines = unfold(text);
		int depth = 0;
		boolean found = false;
		builder.start();
		for (String line : lines) {
			if (line.trim().length() == 0) {
				continue;
			}
			int colon = indexOfUnquoted(line, ':', 0);
			// Inside a record, a line with no unquoted colon is an error; outside one it is
			// ignored.
			if (colon < 0) {
				if (depth > 0) {
					throw new VCardException("Invalid line: " + line);
				}
				continue;
			}
			List<String> head = split(line.substring(0, colon), ';', false);
			String value = line.substring(colon + 1);
			String name = head.get(0).trim();
			String group = null;
			// The last dot splits off the group, so "a.b.TEL" gives group "a.b" and name "TEL".
			int dot = name.lastIndexOf('.');
			if (dot >= 0) {
				group = name.substring(0, dot);
				name = name.substring(dot + 1);
			}
			name = name.toUpperCase(Locale.US);

			// Only BEGIN:VCARD opens a record; any other BEGIN line inside a record falls through
			// as an ordinary property.
			if ("BEGIN".equals(name) && "VCARD".equalsIgnoreCase(value.trim())) {
				builder.startRecord("VCARD");
				depth++;
				found = true;
				continue;
			}
			if ("END".equals(name) && "VCARD".equalsIgnoreCase(value.trim())) {
				// Each nested BEGIN raises depth, and an END with no open record is an error.
				if (depth == 0) {
					throw new VCardException("END without BEGIN");
				}
				builder.endRecord();
				depth--;
				continue;
			}
			// Properties outside any record are dropped.
			if (depth == 0) {
				continue;
			}

			builder.startProperty();
			if (group != null) {
				builder.propertyGroup(group);
			}
			builder.propertyName(name);
			String encoding = null;
			// Starts from the caller's charset; a CHARSET parameter overrides it only for this
			// property's quoted-printable value.
			String valueCharset = charset;
			for (int i = 1; i < head.size(); i++) {
				String param = head.get(i).trim();
				int eq = param.indexOf('=');
				String key;
				String paramValue;
				if (eq < 0) {
					// 2.1 bare parameter: a type, or an encoding
					paramValue = param.toUpperCase(Locale.US);
					// "TEL;HOME;VOICE" yields two TYPE values, HOME and VOICE, while a bare
					// QUOTED-PRINTABLE is taken as the encoding.
					key = isEncoding(paramValue) ? "ENCODING" : "TYPE";
				} else {
					key = param.substring(0, eq).trim().toUpperCase(Locale.US);
					paramValue = unquote(param.substring(eq + 1).trim());
				}
				if ("ENCODING".equals(key)) {
					// Upper-cased for the checks below; with the key=value form, the builder still
					// gets the value as written.
					encoding = paramValue.toUpperCase(Locale.US);
				} else if ("CHARSET".equals(key)) {
					valueCharset = paramValue;
				}
				if ("TYPE".equals(key)) {
					// "TYPE=home,voice" reaches the builder as two TYPE pairs, HOME and VOICE.
					for (String type : paramValue.split(",")) {
						builder.propertyParamType(key);
						builder.propertyParamValue(type.trim().toUpperCase(Locale.US));
					}
				} else {
					builder.propertyParamType(key);
					builder.propertyParamValue(paramValue);
				}
			}

			List<String> values;
			if ("BASE64".equals(encoding) || "B".equals(encoding)) {
				values = new ArrayList<String>();
				// Base64 data is kept whole, with folding whitespace removed, and is never split
				// at ';'.
				values.add(value.replaceAll("\\s", ""));
			} else {
				if ("QUOTED-PRINTABLE".equals(encoding)) {
					value = decodeQuotedPrintable(value, valueCharset);
				}
				// Decoding comes before splitting, so an encoded ';' also separates components.
				values = split(value, ';', true);
			}
			builder.propertyValues(values);
			builder.endProperty();
		}
		builder.end();
		// Checked after end, so the builder has already received everything parsed.
		if (!found) {
			throw new VCardException("No vCard record");
		}
		if (depth != 0) {
			throw new VCardException("BEGIN without END");
		}
	}

	/**
	 * Joins folded lines: a line starting with a space or tab continues the previous one, as do
	 * the lines after a QUOTED-PRINTABLE line ending in '=' and the lines of a 2.1 BASE64 value.
	 */
	private static List<String> unfold(String text) {
		List<String> result = new ArrayList<String>();
		StringBuilder current = null;
		// The -1 limit keeps trailing empty lines; they are skipped later as blank.
		for (String line : text.split("\r\n|\r|\n", -1)) {
			if (current != null) {
				String head = headOf(current);
				// When a line's head mentions QUOTED-PRINTABLE and the line ends in '=', the next
				// line is joined without the '=': "NOTE;ENCODING=QUOTED-PRINTABLE:ab=" then "cd"
				// gives "NOTE;ENCODING=QUOTED-PRINTABLE:abcd".
				boolean qpSoftBreak = head.contains("QUOTED-PRINTABLE") && current.length() > 0 && current.charAt(current.length() - 1) == '=';
				if (qpSoftBreak) {
					current.setLength(current.length() - 1);
					current.append(line);
					continue;
				}
				if (line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
					// Only the one leading space or tab is removed.
					current.append(line.substring(1));
					continue;
				}
				// A non-empty line with no colon continues a BASE64 value; an empty line ends it.
				if (line.length() > 0 && line.indexOf(':') < 0 && head.contains("BASE64")) {
					current.append(line);
					continue;
				}
				result.add(current.toString());
			}
			current = new StringBuilder(line);
		}
		if (current != null) {
			result.add(current.toString());
		}
		return result;
	}

	private static String headOf(CharSequence line) {
		String s = line.toString();
		int colon = indexOfUnquoted(s, ':', 0);
		// Upper-cased so the checks in unfold match the encoding in any letter case.
		return (colon < 0 ? s : s.substring(0, colon)).toUpperCase(Locale.US);
	}

	private static boolean isEncoding(String value) {
		return "QUOTED-PRINTABLE".equals(value) || "BASE64".equals(value) || "B".equals(value) || "8BIT".equals(value) || "7BIT".equals(value);
	}

	private static int indexOfUnquoted(String s, char c, int from) {
		boolean quoted = false;
		for (int i = from; i < s.length(); i++) {
			char ch = s.charAt(i);
			// Double quotes toggle a quoted span in which c is not matched.
			if (ch == '"') {
				quoted = !quoted;
			} else if (ch == c && !quoted) {
				return i;
			}
		}
		return -1;
	}

	private static String unquote(String s) {
		return s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"' ? s.substring(1, s.length() - 1) : s;
	}

	/**
	 * Splits at separators that are neither quoted nor backslash-escaped; with unescape, also
	 * resolves \; \, \\ and \n in each part.
	 */
	private static List<String> split(String s, char separator, boolean unescape) {
		List<String> parts = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// A backslash at the very end has nothing after it and is kept as an ordinary
			// character.
			if (ch == '\\' && i + 1 < s.length()) {
				char next = s.charAt(++i);
				if (!unescape) {
					sb.append(ch).append(next);
				} else if (next == 'n' || next == 'N') {
					sb.append('\n');
				} else {
					sb.append(next);
				}
			} else if (ch == '"' && !unescape) {
				quoted = !quoted;
				sb.append(ch);
			} else if (ch == separator && !quoted) {
				parts.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(ch);
			}
		}
		// The last part is always added, so "Doe;John;;" gives four parts, the last two empty, and
		// an empty string gives one empty part.
		parts.add(sb.toString());
		return parts;
	}

	private static String decodeQuotedPrintable(String s, String charset) throws VCardException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// "=" followed by two hex digits becomes that byte, and a '=' without them is kept:
			// "caf=C3=A9" with UTF-8 gives "café".
			if (ch == '=' && isHex(s, i + 1) && isHex(s, i + 2)) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				// Any other character is added as its UTF-8 bytes, and the whole buffer is then
				// decoded with charset.
				byte[] bytes = String.valueOf(ch).getBytes(Charset.forName("UTF-8"));
				out.write(bytes, 0, bytes.length);
			}
		}
		try {
			return new String(out.toByteArray(), Charset.forName(charset));
		} catch (Exception e) {
			// An unknown or null charset name makes Charset.forName throw, which is reported as
			// VCardException.
			throw new VCardException("Unsupported charset: " + charset);
		}
	}

	private static boolean isHex(String s, int i) {
		return i < s.length() && Character.digit(s.charAt(i), 16) >= 0;
	}
}
