package app.ui2;

import app.util.LruCache2;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Scores titles by sports keywords and by matches against an index of event titles.
 */
public abstract class TitleMatcher {

	public static final java.util.regex.Pattern[] keywordPatterns;
	public static final Object[][] keywordScores = {
			{"world cup", 100}, {"champions league", 100}, {"el clasico", 100},
			{"european championship", 100}, {"euro 20", 98}, {"rugby world cup", 100},
			{"formula 1", 96}, {"formula one", 96},
			{"grand prix", 92}, {"\\bf1\\b", 92},
			{"premier league", 95}, {"ufc \\d+", 95},
			{"\\bufc\\b", 88}, {"six nations", 92}, {"la ?liga", 90},
			{"serie a", 88}, {"bundesliga", 88}, {"europa league", 85},
			{"ligue 1", 82}, {"\\bfa cup", 80},
			{"\\bnfl\\b", 85}, {"\\bnba\\b", 85},
			{"copa libertadores", 80}, {"motogp", 80},
			{"conference league", 72},
			{"carabao|efl cup|league cup", 70},
			{"premiership rugby", 75},
			{"united rugby championship", 70}, {"super rugby", 70},
			{"\\bnhl\\b", 70},
			{"\\bmls\\b|major league soccer", 65}, {"championship", 60},
			{"eredivisie", 62},
			{"primeira liga|liga portugal", 62}, {"scottish premiership", 58}
	};
	static {
		keywordPatterns = new java.util.regex.Pattern[keywordScores.length];
		for (int i = 0; i < keywordScores.length; i++) {
			keywordPatterns[i] = java.util.regex.Pattern.compile((String) keywordScores[i][0]);
		}
	}

	// Generic club/city prefix words weak enough to ignore on their own.
	public static final java.util.regex.Pattern suffixPattern = java.util.regex.Pattern.compile("\\b(fc|afc|cf|sc|ac|fk|sk|bk|if|calcio)\\b");
	public static final java.util.List genericWords = java.util.Arrays.asList(
			"real", "sporting", "athletic", "atletico", "united", "inter", "olympique",
			"racing", "borussia", "deportivo", "club", "royal", "dynamo", "dinamo",
			"red", "young", "new", "west", "saint", "union");
	public static volatile Map index = Collections.emptyMap();
	public static volatile boolean hasEntries;
	public static final LruCache2 cache = new LruCache2(256, 0.75f, true, 1);
	public static volatile int version;

	public static void addIndexEntry(HashMap map, String key, EventInfo value, int flags) {
		List<Object[]> list = (List<Object[]>) map.get(key);
		if (list == null) {
			list = new ArrayList<>(2);
			map.put(key, list);
		}
		list.add(new Object[]{value, flags});
	}

	public static void addIndexKeys(HashMap map, String text, EventInfo value, int flag) {
		if (text.length() < 4) return;
		addIndexEntry(map, text, value, flag);
		int firstSpaces = text.indexOf(' ');
		if (firstSpaces > 0) {
			String first = text.substring(0, firstSpaces);
			if (first.length() >= 6 && !genericWords.contains(first)) {
				addIndexEntry(map, first, value, flag);
			}
		}
	}

	public static int maxKeywordScore(String normalizedText) {
		for (int i = 0; i < keywordPatterns.length; i++) {
			if (keywordPatterns[i].matcher(normalizedText).find()) {
				int best = (Integer) keywordScores[i][1];
				for (int j = i + 1; j < keywordPatterns.length; j++) {
					int score = (Integer) keywordScores[j][1];
					if (score > best && keywordPatterns[j].matcher(normalizedText).find()) {
						best = score;
					}
				}
				return best;
			}
		}
		return 0;
	}

	public static String normalize(String text) {
		if (text == null) return "";
		String n = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
		return n.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
	}

	public static int matchScore(String channelTitle, String channelPart2) {
		String cacheKey = channelTitle + "\u0001" + (channelPart2 == null ? "" : channelPart2);
		synchronized (cache) {
			Integer hit = (Integer) cache.get(cacheKey);
			if (hit != null) return hit;
		}
		// A rebuild while scoring bumps version; that score is then not cached.
		int seenVersion = version;

		int total = 0;
		String text = normalize(channelTitle + " " + (channelPart2 == null ? "" : channelPart2));
		if (!text.isEmpty()) {
			int maxScore = maxKeywordScore(text);

			Map map = index;
			if (!map.isEmpty()) {
				String[] words = text.split(" ");
				HashMap<EventInfo, Integer> candidates = new HashMap<>();
				for (int start = 0; start < words.length; start++) {
					StringBuilder bigram = new StringBuilder();
					for (int len = 1; len <= 6 && start + len <= words.length; len++) {
						if (len > 1) bigram.append(' ');
						bigram.append(words[start + len - 1]);
						List<Object[]> hits = (List<Object[]>) map.get(bigram.toString());
						if (hits != null) {
							for (Object[] hit : hits) {
								EventInfo info = (EventInfo) hit[0];
								int flags = (Integer) hit[1];
								Integer prev = (Integer) candidates.get(info);
								int combined = (prev == null ? 0 : prev) | flags;
								candidates.put(info, combined);
							}
						}
					}
				}

				for (Map.Entry<EventInfo, Integer> entry : candidates.entrySet()) {
					int coverage = (Integer) entry.getValue();
					int minutes = entry.getKey().score;
					if ((coverage & 1) != 0 && (coverage & 2) != 0) minutes += 10;
					if (minutes > total) {
						total = minutes;
					}
				}
			}
			total = Math.max(maxScore, total);
		}

		synchronized (cache) {
			if (seenVersion == version) cache.put(cacheKey, total);
		}
		return total;
	}

	public static void rebuildIndex(ArrayList candidates) {
		HashMap map = new HashMap();
		for (int i = 0; i < candidates.size(); i++) {
			EventInfo info = (EventInfo) candidates.get(i);
			addIndexKeys(map, info.title, info, 1);
			addIndexKeys(map, info.subtitle, info, 2);
			if (info.title.isEmpty() && info.description.length() >= 8) {
				addIndexEntry(map, info.description, info, 4);
			}
		}
		synchronized (cache) {
			index = map;
			hasEntries = !candidates.isEmpty();
			cache.clear();
			version += 1;
		}
	}
}
