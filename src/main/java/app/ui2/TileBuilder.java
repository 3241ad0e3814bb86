/*
 * Builds the focusable, clickable tiles of a horizontal row inside MainActivity, each a vertical
 * card with a large accent-coloured title over a single-line body. Focus styling and click
 * handling are delegated to listeners, and the click listener receives the tile's tag so that one
 * handler can tell the tiles apart.
 */
package app.ui2;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actions.ClickListener;
import tv.nova.player.MainActivity;

public final class TileBuilder {
    public final MainActivity activity;

    public TileBuilder(MainActivity activity) {
        this.activity = activity;
    }

    public void addTile(LinearLayout parent, String title, String body, int tag, boolean first) {
        // A width of 0 with weight 1 makes every tile in the row share the width equally; -1 is
        // MATCH_PARENT height.
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, -1, 1.0f);
        // Only tiles after the first get a 12dp start margin, which leaves gaps between tiles but
        // none at the row's start.
        if (!first) {
            params.setMarginStart(ProviderHelper.dpToPx(this.activity, 12));
        }
        LinearLayout tile = new LinearLayout(this.activity);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(17);
        tile.setFocusable(true);
        tile.setFocusableInTouchMode(true);
        tile.setClickable(true);
        tile.setBackground(ProviderHelper.roundedBackground(ThemePalette.surfaceColor, ProviderHelper.dpToPx(this.activity, 22), ProviderHelper.dpToPx(this.activity, 1), ThemePalette.cardColor));
        TextView titleView = ProviderHelper.createTextView(this.activity, title, 64, ThemePalette.accentColor, true);
        titleView.setGravity(17);
        titleView.setIncludeFontPadding(false);
        tile.addView(titleView, new LinearLayout.LayoutParams(-1, 0, 0.62f));
        TextView bodyView = ProviderHelper.createTextView(this.activity, body, 18, ThemePalette.textColor, true);
        bodyView.setGravity(17);
        bodyView.setSingleLine(true);
        bodyView.setIncludeFontPadding(false);
        tile.addView(bodyView, new LinearLayout.LayoutParams(-1, 0, 0.30f));
        tile.setOnFocusChangeListener(new FocusBackgroundListener(this.activity, tile, 1));
        tile.setOnClickListener(new ClickListener(tag, 1, this.activity));
        parent.addView(tile, params);
    }
}
