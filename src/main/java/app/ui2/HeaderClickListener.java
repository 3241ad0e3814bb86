/*
 * Handles a click on a header element of MainActivity, chosen by the action code: 0 shows the home
 * screen, and any other value resets the content loader and then has the navigator open the menu
 * controller.
 */
package app.ui2;

import android.view.View;

import tv.nova.player.MainActivity;

public final class HeaderClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public HeaderClickListener(MainActivity host, int action) {
        this.action = action;
        this.activity = host;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0:
                this.activity.showHome();
                break;
            default:
                MainActivity activity = this.activity;
                activity.contentLoader.reset();
                activity.navigator.open(activity.menuController);
                break;
        }
    }
}
