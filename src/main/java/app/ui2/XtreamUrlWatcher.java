/*
 * Receives the whole text of an input field. When that text is a get.php URL with a scheme, a host
 * and non-empty username and password query parameters, it copies them into the setup screen's
 * server, username and password fields and calls setM3uMode(false). Any other text, or text that
 * fails to parse, leaves the screen unchanged.
 */
package app.ui2;

import android.net.Uri;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Detects a full Xtream "get.php" URL and fills the server, username and
 * password fields from it.
 */
public final class XtreamUrlWatcher implements Consumer {
    public final TileBuilder owner;

    public XtreamUrlWatcher(TileBuilder owner) {
        this.owner = owner;
    }

    @Override
    public final void accept(Object rawInput) {
        String input = (String) rawInput;
        SourceSetupScreen screen = this.owner.activity.menuController;
        if (input == null || input.trim().isEmpty()) return;
        // Undoes backslash-escaped colons and slashes, as found in JSON-escaped text, before
        // parsing.
        String cleaned = input.trim().replace("\\:", ":").replace("\\/", "/");
        try {
            Uri uri = Uri.parse(cleaned);
            String path = uri.getPath();
            if (path == null || !path.toLowerCase(Locale.ROOT).endsWith("get.php")) return;
            if (uri.getScheme() == null || uri.getAuthority() == null) return;
            String username = uri.getQueryParameter("username");
            String password = uri.getQueryParameter("password");
            if (username == null) username = "";
            if (password == null) password = "";
            if (username.isEmpty() || password.isEmpty()) return;

            // The server keeps only the scheme and authority, so the path and query are dropped
            // while a port is kept.
            screen.serverField.setText(uri.getScheme() + "://" + uri.getAuthority());
            screen.usernameField.setText(username);
            screen.passwordField.setText(password);
            // Switches back to Xtream mode.
            screen.setM3uMode(false);
            screen.setStatus("Xtream login detected. Review the details and connect.", false);
        } catch (Exception ignored) {
            // Not a parseable URL -- leave it alone.
        }
    }
}
