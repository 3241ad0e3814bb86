/*
 * Takes the movie detail page back to its grid by working directly on the browser's shared state.
 * It resets focusedItem, and then showScreen redraws from that state, so the two calls must stay
 * in this order.
 */
package app.clicks;

import android.view.View;

import app.ui2.MovieBrowserView;

/**
 * The BACK button of the movie detail page (kind 8, the only kind). showScreen reopens the detail
 * page while focusedItem is set, so it is cleared first and the grid is shown again.
 */
public final class BackClickListener implements View.OnClickListener {
    public final MovieBrowserView browser;
    public final int kind;

    public BackClickListener(MovieBrowserView browser, int kind) {
        this.browser = browser;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        MovieBrowserView browser = this.browser;
        browser.focusedItem = null;
        browser.showScreen();
    }
}
