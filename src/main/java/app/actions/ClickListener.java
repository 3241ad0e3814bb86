/*
 * Handles clicks on home tiles: every click passes the stored section number to the activity's
 * showSection, whichever view was clicked.
 */
package app.actions;

import android.view.View;

import tv.nova.player.MainActivity;

/**
 * Click on a home tile (kind 1). The tag is the section the tile opens, as MainActivity.showSection
 * numbers them.
 */
public final class ClickListener implements View.OnClickListener {
    /**
     * The section number given to showSection on every click.
     */
    public final int tag;
    public final int kind;
    public final MainActivity activity;

    public ClickListener(int tag, int kind, MainActivity activity) {
        this.tag = tag;
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.showSection(tag);
    }
}
