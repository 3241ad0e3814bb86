/*
 * Immutable result of splitting a channel title: a kind code, the display name and the prefix
 * labels joined into one description string, all set once in the constructor.
 */
package app.model;

/**
 * A channel name split by ChannelNameParser.parseTitle into the name to show and the labels its
 * prefixes carried, e.g. "UK: Sky Sports | HD" gives the name "Sky Sports" and the labels "UK".
 * Labels are joined with " · " and are "" when the name had none.
 */
public final class ParsedTitle {
    public final int kind;
    public final String name;
    public final String description;

    public ParsedTitle(int kind, String name, String description) {
        this.kind = kind;
        this.name = name;
        this.description = description;
    }
}
