// Stands in for the snippet web service's search engine: words (name, description, code, tags),
// "#tag", "*", quoted phrases and Name=value clauses (properties, channels, creator) joined by
// AND / OR and parentheses, and the closest known words for words that are not known.
package stubs.service;

import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.SnippetProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SnippetSearch {
	/** "(Name with spaces=value)" as composeSearchString writes it, then bare "Name=value". */
	private static final Pattern[] CLAUSES = {
			Pattern.compile("\\(\\s*([^()\"=]+?)\\s*=\\s*(\"[^\"]*\"|[^()\\s]*)\\s*\\)"),
			Pattern.compile("([^\\s()\"=]+)=(\"[^\"]*\"|[^\\s()]*)") };
	private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"?|[()]|[^\\s()\"]+");
	private static final String WORD_SEPARATORS = "[^\\p{L}\\p{N}_#+]+";

	final List<String> words = new ArrayList<String>();
	private final List<Predicate<World.Item>> clauses = new ArrayList<Predicate<World.Item>>();
	private final List<String> tokens = new ArrayList<String>();
	private int pos;
	final Predicate<World.Item> matcher;

	SnippetSearch(String query) {
		for (Pattern p : CLAUSES) {
			Matcher m = p.matcher(query);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				clauses.add(clause(unquote(m.group(1)).trim(), m.group(2)));
				m.appendReplacement(sb, " \u0001" + (clauses.size() - 1) + " ");
			}
			query = m.appendTail(sb).toString();
		}
		Matcher m = TOKEN.matcher(query);
		while (m.find())
			tokens.add(m.group());
		Predicate<World.Item> all = it -> true;
		for (; pos < tokens.size(); pos++) { // pos++ passes an unbalanced ")"
			Predicate<World.Item> next = or();
			if (next != null)
				all = all.and(next);
		}
		matcher = all;
	}

	private Predicate<World.Item> or() {
		Predicate<World.Item> res = and();
		while (pos < tokens.size() && tokens.get(pos).equals("OR")) {
			pos++;
			Predicate<World.Item> next = and();
			res = res == null ? next : next == null ? res : res.or(next);
		}
		return res;
	}

	private Predicate<World.Item> and() {
		Predicate<World.Item> res = null;
		while (pos < tokens.size() && !tokens.get(pos).equals(")") && !tokens.get(pos).equals("OR")) {
			String t = tokens.get(pos++);
			Predicate<World.Item> next;
			if (t.equals("AND"))
				continue;
			if (t.equals("(")) {
				next = or();
				if (pos < tokens.size())
					pos++; // the closing ")"
			} else
				next = atom(t);
			if (next != null)
				res = res == null ? next : res.and(next);
		}
		return res;
	}

	private Predicate<World.Item> atom(String t) {
		if (t.charAt(0) == '\u0001')
			return clauses.get(Integer.parseInt(t.substring(1)));
		if (t.equals("*"))
			return it -> true;
		if (t.startsWith("#") && t.length() > 1)
			return it -> containsIgnoreCase(it.snip.getTags(), t.substring(1));
		if (!t.startsWith("\""))
			words.add(t);
		String text = unquote(t).toLowerCase();
		return it -> it.snip.getName().toLowerCase().contains(text) || it.snip.getDescr().toLowerCase().contains(text)
				|| it.snip.getCode().toLowerCase().contains(text)
				|| it.snip.getTags().stream().anyMatch(tag -> tag.toLowerCase().contains(text));
	}

	/** Channel ids, the creator's nickname or a property; values comma separated, or "*" for any. */
	private static Predicate<World.Item> clause(String name, String value) {
		boolean any = value.equals("*");
		List<String> values = value.startsWith("\"") ? List.of(unquote(value)) : Arrays.asList(value.split(","));
		if (name.equalsIgnoreCase(DefaultProperty.Channel))
			return it -> any ? !it.channels.isEmpty()
					: it.channels.stream().anyMatch(ch -> containsIgnoreCase(values, String.valueOf(ch)));
		if (name.equalsIgnoreCase("Creator"))
			return it -> any || containsIgnoreCase(values, it.snip.getCreatorName());
		return it -> {
			for (SnippetProperty p : it.snip.getProperties())
				if (p.getName().equalsIgnoreCase(name) && (any || containsIgnoreCase(values, p.getValue())))
					return true;
			return false;
		};
	}

	/** For each query word not among the known words, the known words closest to it (comma separated). */
	HashMap<String, String> suggestions(List<World.Item> items) {
		Set<String> known = new TreeSet<String>();
		for (World.Item it : items) {
			String text = it.snip.getName() + " " + it.snip.getDescr() + " " + String.join(" ", it.snip.getTags());
			for (String w : text.toLowerCase().split(WORD_SEPARATORS))
				if (w.length() > 1)
					known.add(w);
		}
		HashMap<String, String> res = new HashMap<String, String>();
		for (String word : words) {
			String w = word.toLowerCase();
			if (known.contains(w))
				continue;
			int best = Math.min(2, w.length() - 1);
			List<String> closest = new ArrayList<String>();
			for (String k : known) {
				int d = distance(w, k);
				if (d < best)
					closest.clear();
				if (d <= best) {
					best = d;
					closest.add(k);
				}
			}
			if (!closest.isEmpty())
				res.put(word, String.join(",", closest));
		}
		return res;
	}

	/** Levenshtein distance. */
	private static int distance(String a, String b) {
		int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++)
			prev[j] = j;
		for (int i = 1; i <= a.length(); i++) {
			cur[0] = i;
			for (int j = 1; j <= b.length(); j++)
				cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
			int[] t = prev;
			prev = cur;
			cur = t;
		}
		return prev[b.length()];
	}

	private static boolean containsIgnoreCase(List<String> list, String s) {
		for (String v : list)
			if (v.trim().equalsIgnoreCase(s))
				return true;
		return false;
	}

	private static String unquote(String s) {
		return s.replace("\"", "");
	}
}
