package com.mirafen.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers shared by the library and the plugin.
 */
public class Utils {
	private static Logger log = Logger.getLogger(Utils.class);

	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/** Date format of JSON content, e.g. 2024-05-01T10:20:30+0200 */
	private static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	/** Date format of XML content (xs:dateTime), e.g. 2024-05-01T10:20:30+02:00 */
	private static final String XML_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
	/** Characters allowed in a name when special characters are not */
	private static final String PLAIN_NAME_REGEX = "[A-Za-z0-9_.-]*";
	/**
	 * The domain must end in a dot and at least two letters, so a host name with no dot fails.
	 */
	private static final String EMAIL_REGEX = "[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}";

	// ================ checks ================
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isNullOrEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static boolean isNullOrEmpty(int[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isNullOrEmpty(String[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isNullOrWhitespace(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Length within min and max (inclusive); unless allowSpecialChars, only letters, digits,
	 * '_', '.' and '-' are accepted.
	 */
	public static boolean nameIsValid(String name, int minLen, int maxLen, boolean allowSpecialChars) {
		if (name == null || name.length() < minLen || name.length() > maxLen)
			return false;
		// matches tests the whole name, and the length check comes first, so with minLen 0 an
		// empty name is valid.
		return allowSpecialChars || name.matches(PLAIN_NAME_REGEX);
	}

	public static boolean emailIsValid(String email) {
		return email != null && email.matches(EMAIL_REGEX);
	}

	// ================ XML ================
	/**
	 * Creates the element, sets its text when not null and appends it to parent.
	 */
	public static Element createAndFillElement(Document doc, Element parent, String name, String text) {
		Element elem = doc.createElement(name);
		if (text != null)
			elem.setTextContent(text);
		parent.appendChild(elem);
		return elem;
	}

	/** Sets the attribute when value is not null. */
	public static void createAndFillAttribute(Document doc, Element elem, String name, String value) {
		if (value != null)
			elem.setAttribute(name, value);
	}

	/** First element named name among the descendants of root, or null. */
	public static Node getNode(Element root, String name) {
		NodeList nodes = getNodes(root, name);
		if (nodes == null || nodes.getLength() == 0)
			return null;
		return nodes.item(0);
	}

	/** All elements named name among the descendants of root (document order); null for no root. */
	public static NodeList getNodes(Element root, String name) {
		if (root == null)
			return null;
		// Searches all descendants, not only direct children.
		return root.getElementsByTagName(name);
	}

	/** The attribute value, or null when root or the attribute is missing. */
	public static String getAttribute(Element root, String name) {
		if (root == null || !root.hasAttribute(name))
			return null;
		return root.getAttribute(name);
	}

	/** The document as text (UTF-8 declaration, no indentation); "" on error. */
	public static String getXMLContent(Document doc) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, "no");
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(sw));
			return sw.toString();
		} catch (Exception e) {
			log.error("Cannot create XML content due to " + e);
			return "";
		}
	}

	// ================ strings ================
	public static String mergeIntoCommaSeparatedString(int[] values, char sep) {
		return merge(values, sep);
	}

	public static String mergeIntoCommaSeparatedString(long[] values, char sep) {
		return merge(values, sep);
	}

	public static String mergeIntoCommaSeparatedString(Integer[] values, char sep) {
		return merge(values, sep);
	}

	/** The items of an array of any element type, joined with sep; "" for null. */
	private static String merge(Object values, char sep) {
		StringBuilder sb = new StringBuilder();
		if (values != null)
			for (int i = 0; i < Array.getLength(values); i++) {
				if (i > 0)
					sb.append(sep);
				sb.append(Array.get(values, i));
			}
		return sb.toString();
	}

	/** Joins parts[from] .. parts[to - 1] with sep. */
	public static String join(String[] parts, String sep, int from, int to) {
		StringBuilder sb = new StringBuilder();
		// from >= to gives ""; indices outside parts throw.
		for (int i = from; i < to; i++) {
			if (i > from)
				sb.append(sep);
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	public static String print(Collection<?> c) {
		return String.valueOf(c);
	}

	public static String printNullSafe(Object o) {
		// A null argument gives the four-letter text "null".
		return String.valueOf(o);
	}

	public static String printWithQuotes(String s) {
		return "\"" + (s == null ? "" : s) + "\"";
	}

	public static String trimNullSafe(String s) {
		return s == null ? null : s.trim();
	}

	/** Removes every trailing occurrence of end. */
	public static String trimEnd(String s, String end) {
		if (s == null || isNullOrEmpty(end))
			return s;
		// Strips repeatedly: trimEnd("a,,", ",") gives "a".
		while (s.endsWith(end))
			s = s.substring(0, s.length() - end.length());
		return s;
	}

	/** Shortens s to at most max characters, the last three being "..." when cut. */
	public static String trimWithDots(String s, int max) {
		if (s == null || s.length() <= max)
			return s;
		// "abcdefgh" with max 6 gives "abc...". For max below 3 the result is "...", which is
		// longer than max.
		return s.substring(0, Math.max(0, max - 3)) + "...";
	}

	public static String trimStartingTabsOrSpaces(String s) {
		if (s == null)
			return null;
		int i = 0;
		while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t'))
			i++;
		return s.substring(i);
	}

	/**
	 * Splits on whitespace; words between double quotes make one tag (quotes removed), so
	 * buildTagList(snippet.stringTags()) gives the tags back.
	 */
	public static List<String> buildTagList(String text) {
		List<String> tags = new ArrayList<String>();
		if (text == null)
			return tags;
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		// The loop runs one step past the end with a space as sentinel, so the last tag is
		// flushed. Example: a "b c" d gives [a, b c, d]. An unclosed quote makes the rest one tag,
		// and quotes inside a word are dropped, joining it with what follows.
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ' ';
			if (c == '"') {
				quoted = !quoted;
			} else if (i == text.length() || (Character.isWhitespace(c) && !quoted)) {
				String tag = cur.toString().trim();
				if (tag.length() > 0)
					tags.add(tag);
				cur.setLength(0);
			} else {
				cur.append(c);
			}
		}
		return tags;
	}

	/** The single words of text, split on whitespace and double quotes. */
	public static List<String> splitWords(String text) {
		List<String> words = new ArrayList<String>();
		if (text != null)
			for (String w : text.split("[\\s\"]+"))
				if (w.length() > 0)
					words.add(w);
		return words;
	}

	/** Lowercase hex MD5 (32 chars) of the UTF-8 bytes; null for null. */
	public static String computeMD5Hash(String text) {
		if (text == null)
			return null;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			log.error("Cannot compute MD5 due to " + e);
			return null;
		}
	}

	// ================ dates ================
	public static String formatDate(Date date, boolean xml) {
		if (date == null)
			return null;
		// A new format per call, as SimpleDateFormat is not thread-safe; it uses the default time
		// zone. A UTC date comes out as +0000 for JSON and Z for XML.
		return new SimpleDateFormat(xml ? XML_DATE_FORMAT : JSON_DATE_FORMAT).format(date);
	}

	/** Reads what formatDate wrote with the same flag; null for null, empty or bad text. */
	public static Date parseDate(String text, boolean xml) {
		if (isNullOrEmpty(text))
			return null;
		try {
			// Parsing is lenient and ignores any text after a valid date.
			return new SimpleDateFormat(xml ? XML_DATE_FORMAT : JSON_DATE_FORMAT).parse(text);
		} catch (ParseException e) {
			log.warn("Cannot parse date " + text);
			return null;
		}
	}

	// ================ collections ================
	public static int[] getArrayFromIntList(List<Integer> list) {
		// A null list gives null; a null element throws on unboxing.
		if (list == null)
			return null;
		int[] res = new int[list.size()];
		for (int i = 0; i < res.length; i++)
			res[i] = list.get(i);
		return res;
	}

	public static <T> List<T> asList(T[] items, Class<T> clazz) {
		List<T> res = new ArrayList<T>();
		if (items != null)
			for (T item : items)
				res.add(clazz.cast(item));
		return res;
	}

	// ================ files ================
	/** The lines of the file (UTF-8); empty when it cannot be read. */
	public static List<String> readFile(String path) {
		List<String> lines = new ArrayList<String>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
			String line;
			while ((line = br.readLine()) != null)
				lines.add(line);
		} catch (IOException e) {
			log.error("Cannot read file " + path + " due to " + e);
		} finally {
			close(br);
		}
		return lines;
	}

	/**
	 * Unlike readFile, errors propagate to the caller.
	 */
	public static String readFileAsString(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	public static void saveContentToFile(String content, String path) throws IOException {
		// An existing file is overwritten.
		saveToFile(path, content.getBytes(StandardCharsets.UTF_8));
	}

	/** Copies the stream into the file and closes the stream; errors are logged. */
	public static void saveInputStreamToFile(InputStream in, String path) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			copy(in, out);
		} catch (IOException e) {
			log.error("Cannot save stream into " + path + " due to " + e);
		} finally {
			// The caller's stream is closed here even when the copy fails.
			close(in);
			close(out);
		}
	}

	public static void saveToFile(String path, byte[] content) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			out.write(content);
		} finally {
			out.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}

	/** Closes c when not null; errors are logged. */
	private static void close(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			log.error("Cannot close " + c + " due to " + e);
		}
	}
}
