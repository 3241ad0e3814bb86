/*
 * Parses channel and movie titles: it finds a language code either as a leading prefix or as a
 * bracketed token, maps it to an English language name, extracts a release year, and strips the
 * prefix and a trailing bracketed year for display. Every method is static and relies only on the
 * compiled patterns here.
 */
package app.ui2;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TitleParser {
    // ── Compiled regex ────────────────────────────────────────────────
    public static final Pattern languagePrefixPattern    = Pattern.compile("^\\s*[\\[(|]*([A-Z]{2,3})[\\])|]*\\s*[-:|]\\s+");
    /**
     * Matches a 2–3 letter capital code enclosed by brackets, parentheses or pipes anywhere, as FR
     * in Movie (FR); the prefix pattern instead needs the code at the start, followed by a dash,
     * colon or pipe and whitespace, as in EN - Movie.
     */
    public static final Pattern languageBracketPattern   = Pattern.compile("[\\[(|]([A-Z]{2,3})[\\])|]");
    public static final Pattern trailingYearPattern      = Pattern.compile("\\s*[\\[(]\\s*(19|20)\\d{2}\\s*[\\])]\\s*$");
    public static final Pattern trailingYearCapturePattern = Pattern.compile("\\s*[\\[(]\\s*((?:19|20)\\d{2})\\s*[\\])]\\s*$");
    /**
     * Matches a 19xx or 20xx year that does not touch other digits, so 12001 gives no match.
     */
    public static final Pattern yearPattern              = Pattern.compile("(?<!\\d)(19|20)\\d{2}(?!\\d)");

    // ── languageName ──────────────────────────────────────────────────
    public static String languageName(String code) {
        // Matching is case-sensitive, so callers upper-case the code first; an unknown code gives
        // the empty string that the other methods test for.
        switch (code) {
            case "TR": case "TUR":           return "Turkish";
            case "AR": case "ARA":           return "Arabic";
            case "EN": case "ENG":           return "English";
            case "DE": case "GER":           return "German";
            case "FR": case "FRA":           return "French";
            case "ES": case "SPA":           return "Spanish";
            case "IT": case "ITA":           return "Italian";
            case "FA": case "PER":           return "Persian";
            case "UR": case "URD":           return "Urdu";
            case "KO": case "KOR":           return "Korean";
            case "JA": case "JPN":           return "Japanese";
            case "ZH": case "ZHO": case "CHI": return "Chinese";
            case "RU": case "RUS":           return "Russian";
            case "HI": case "HIN":           return "Hindi";
            case "PL": case "POL":           return "Polish";
            case "NL": case "DUT":           return "Dutch";
            case "PT": case "POR":           return "Portuguese";
            case "PS": case "PUS":           return "Pashto";
            case "BN": case "BEN":           return "Bengali";
            case "TA": case "TAM":           return "Tamil";
            case "TE": case "TEL":           return "Telugu";
            case "ML": case "MAL":           return "Malayalam";
            case "TL": case "TGL":           return "Filipino";
            default:                          return "";
        }
    }

    // ── detectLanguage ────────────────────────────────────────────────
    public static String detectLanguage(MovieItem ch) {
        String titleStr = ch.name;
        String cat      = ch.category != null ? ch.category : "";
        // The name is checked before the category, and the first one that yields a known language
        // wins; a null category counts as empty.
        for (String n : new String[]{titleStr, cat}) {
            String code = null;
            Matcher m1 = languagePrefixPattern.matcher(n);
            if (m1.find()) code = m1.group(1);
            // An unknown prefix code does not end the search: XX - Film [DE] falls through to the
            // bracket scan and gives German.
            if (code == null || languageName(code.toUpperCase(Locale.ROOT)).isEmpty()) {
                Matcher m2 = languageBracketPattern.matcher(n);
                while (m2.find()) {
                    String candidate = m2.group(1).toUpperCase(Locale.ROOT);
                    if (!languageName(candidate).isEmpty()) { code = candidate; break; }
                }
            }
            String name = languageName(code != null ? code.toUpperCase(Locale.ROOT) : "");
            if (!name.isEmpty()) return name;
        }
        return "";
    }

    // ── parseYear ─────────────────────────────────────────────────────
    public static int parseYear(String text) {
        if (text == null) return 0;
        int maxYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        Matcher trailing = trailingYearCapturePattern.matcher(text);
        if (trailing.find()) {
            // The trailing bracketed year goes through the bare-year path, so it must also not
            // exceed next calendar year; Film 2010 (1999) gives 1999 although 2010 comes first.
            int y = parseYear(trailing.group(1));
            if (y > 0) return y;
        }
        Matcher m = yearPattern.matcher(text);
        // Otherwise the first year up to next calendar year wins; a larger one is skipped, not
        // returned, and 0 means none was found.
        while (m.find()) {
            int y = Integer.parseInt(m.group());
            if (y <= maxYear) return y;
        }
        return 0;
    }

    // ── cleanTitle (strip language prefix + trailing year) ────────────
    public static String cleanTitle(String raw) {
        if (raw == null) return "";
        String t = raw;
        Matcher m = languagePrefixPattern.matcher(t);
        if (m.find()) {
            String tok = m.group(1).toUpperCase(Locale.ROOT);
            // The prefix is removed only for a known code, so AB - Something keeps its start.
            if (!languageName(tok).isEmpty()) t = m.replaceFirst("");
        }
        t = trailingYearPattern.matcher(t).replaceFirst("");
        // If stripping leaves nothing, as for (2001) alone, the raw input is returned unchanged
        // and untrimmed.
        return t.trim().isEmpty() ? raw : t.trim();
    }
}
