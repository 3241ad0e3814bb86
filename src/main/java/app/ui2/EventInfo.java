/*
 * Builds one event record from raw strings. Title and subtitle are normalized, have suffixPattern
 * matches replaced by spaces, have whitespace collapsed and are trimmed. The description is only
 * normalized, and the score is TitleMatcher.maxKeywordScore over the normalized raw row.
 */
package app.ui2;

import java.util.regex.Pattern;

/**
 * One upcoming match event. score falls back to 35.
 */
public final class EventInfo {
    public final String title;
    public final String subtitle;
    public final String description;
    public final int score;

    public EventInfo(String title, String subtitle, String description, String rawEventInfo) {
        // Null title or subtitle becomes an empty string before normalizing, and the
        // replaceAll/trim chain always yields a String, so both fields are non-null.
        String normalizedTitle = TitleMatcher.normalize(title == null ? "" : title);
        Pattern strip = TitleMatcher.suffixPattern;
        this.title = strip.matcher(normalizedTitle).replaceAll(" ").replaceAll("\\s+", " ").trim();
        this.subtitle = strip.matcher(TitleMatcher.normalize(subtitle == null ? "" : subtitle)).replaceAll(" ").replaceAll("\\s+", " ").trim();
        this.description = TitleMatcher.normalize(description);
        String row = TitleMatcher.normalize(rawEventInfo == null ? "" : rawEventInfo);
        int minutes = TitleMatcher.maxKeywordScore(row);
        // A score of zero or below falls back to 35.
        this.score = minutes <= 0 ? 35 : minutes;
    }
}
