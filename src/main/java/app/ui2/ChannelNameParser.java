package app.ui2;

import app.model.ParsedTitle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a raw channel name into a display title and a " \u00b7 "-joined
 * label string built from leading prefixes, e.g.
 *   "AR: TNT Sports"     -> labels "AR", title "TNT Sports"
 *   "| AR | TNT Sports"  -> labels "AR", title "TNT Sports"
 *   "AR | MX | Channel"  -> labels "AR \u00b7 MX", title "Channel"
 *   "1 : Channel"        -> labels "1", title "Channel"
 * Falls back to the trimmed raw name when no title would remain.
 */
public abstract class ChannelNameParser {

    /**
     * Prefixes are tried in this order on each pass, and the first match wins: "(...)" up to 20
     * characters, "|XX|", "XX:" or "XX|" in uppercase, then a number of up to 4 digits.
     */
    public static final Pattern parenPattern = Pattern.compile("^\\(([^()]{1,20})\\)\\s*");
    public static final Pattern pipePattern = Pattern.compile("^\\|\\s*([A-Za-z]{2,4})\\s*\\|\\s*");
    public static final Pattern codePattern = Pattern.compile("^([A-Z]{2,4})\\s*[:|]\\s*");
    public static final Pattern numberPattern = Pattern.compile("^(\\d{1,4})\\s*[:|]\\s*");

    public static ParsedTitle parseTitle(String raw) {
        if (raw == null) {
            // Null input gives an empty title and no labels.
            return new ParsedTitle(1, "", "");
        }
        String candidate = raw.trim();
        List<String> tags = new ArrayList<>();
        boolean stripped = true;
        while (stripped && !candidate.isEmpty()) {
            stripped = false;
            // A bare leading pipe is dropped without adding a label, so "| AR | TNT Sports"
            // becomes "AR | TNT Sports" for the code pattern.
            if (candidate.startsWith("| ") || candidate.startsWith("|\t")) {
                candidate = candidate.substring(1).trim();
                stripped = true;
                continue;
            }
            for (Pattern pattern : new Pattern[]{parenPattern, pipePattern, codePattern, numberPattern}) {
                Matcher m = pattern.matcher(candidate);
                // A prefix that would use up the whole string is not stripped, so "AR:" on its own
                // stays as the title.
                if (!m.find() || m.end() >= candidate.length()) {
                    continue;
                }
                tags.add(m.group(1).trim());
                candidate = candidate.substring(m.end()).trim();
                stripped = true;
                break;
            }
        }
        // Only pipes with whitespace on both sides split here. "Sports | Channel" gives label
        // "Sports" and title "Channel", but "Sports | TV" stays whole because the last part is
        // under 3 characters.
        String[] pipeParts = candidate.split("\\s+\\|\\s+");
        if (pipeParts.length > 1 && pipeParts[pipeParts.length - 1].trim().length() >= 3) {
            for (int i = 0; i < pipeParts.length - 1; i++) {
                if (!pipeParts[i].trim().isEmpty()) {
                    tags.add(pipeParts[i].trim());
                }
            }
            candidate = pipeParts[pipeParts.length - 1].trim();
        }
        // The candidate can only be empty here if the raw name was a lone "| ", which comes back
        // as "|".
        if (candidate.isEmpty()) {
            String fallback = raw.trim();
            return new ParsedTitle(1, fallback, "");
        }
        StringBuilder joined = new StringBuilder();
        Iterator<String> it = tags.iterator();
        while (it.hasNext()) {
            joined.append(it.next());
            if (it.hasNext()) {
                joined.append(" \u00b7 ");
            }
        }
        String labelText = joined.toString();
        return new ParsedTitle(1, candidate, labelText);
    }
}
