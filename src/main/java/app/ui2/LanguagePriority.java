package app.ui2;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Heuristic for sorting stream/group labels with English-language
 * channels first.
 *
 * Rules in priority order:
 *   1. {@code hollywood} appears anywhere in the string → 0
 *   2. {@code english} anywhere, {@code en} / {@code eng} as a token, or
 *      country prefix UK/US/USA → 1
 *   3. Otherwise → 2
 *
 * Rule 2 matches labels such as:
 *   "UK|SKY| SPORTS 11"             (country prefix + pipe delimiter)
 *   "NL: ENGLISH - MOVIES"          (language as a token, colon delimiter)
 *   "ENGLISH IPTV"                  (start of string)
 *   "ENG|NOWTV| EDITION+1 02"        (3-letter ISO token)
 * and excludes words like "Engineering" / "ENGage" (where eng is
 * a substring but not a word) via the boundary anchors.
 */
public abstract class LanguagePriority {

    /**
     * Matched against lower-cased text, so it is case-insensitive. \beng?\b covers "en" and "eng"
     * as whole tokens. The country codes count only at the start, after optional spaces.
     */
    public static final Pattern LANGUAGE_PATTERN = Pattern.compile(
            "english|\\beng?\\b|^\\s*(uk|us|usa)\\b");

    /**
     * Returns the priority bucket for a stream/group label. Lower numbers
     * display first. Null-safe: null input is treated as no-match (rank 2).
     *
     * @return 0 for hollywood, 1 for english/en/eng/uk/us/usa, 2 for anything else
     */
    public static int languageRank(String label) {
        String l = label == null ? "" : label.toLowerCase(Locale.ROOT);
        // Checked before the pattern, so a label containing both hollywood and english ranks 0.
        if (l.contains("hollywood")) return 0;
        if (LANGUAGE_PATTERN.matcher(l).find()) return 1;
        return 2;
    }
}
