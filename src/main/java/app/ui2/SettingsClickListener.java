/*
 * Click handler for settings buttons, with kind choosing the action: 0 returns to the home screen,
 * 1 shows a fixed what's-new dialog, and any other kind switches the shared channel list state to
 * page 4 and rebuilds the login screen.
 */
package app.ui2;

import android.app.AlertDialog;
import android.view.View;

import app.media.AppModel;
import app.service.ServiceContext;
import tv.nova.player.MainActivity;

public final class SettingsClickListener implements View.OnClickListener {

    public final SettingsView settings;
    public final int kind;

    public SettingsClickListener(SettingsView settings, int kind) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                settings.activity.showHome();
                break;
            case 1:
                ServiceContext services = settings.model.serviceContext;
                // The dialog is built on the service context's activity, cast to MainActivity,
                // rather than on settings.activity; OK only dismisses it.
                new AlertDialog.Builder((MainActivity) services.activity)
                        .setTitle("What's new in v1.4.35")
                        .setMessage(
                                "• New Live TV layout: channel logos, a 16:9 preview and what is on now under it\n"
                                        + "• A clock at the top right\n"
                                        + "• Live TV shows your provider's categories in the provider's order\n"
                                        + "• Movies: Hollywood and English categories first\n"
                                        + "• Fixed: Left or Back in the channel list moves the selector to the open category\n"
                                        + "• Shorter category names: UK instead of UNITED KINGDOM\n"
                + "• Search all channels: find any channel without knowing its category\n"
                                        + "• Recent channels: the last 20 channels you watched\n"
                                        + "• Live TV opens the category you used last time")
                        .setPositiveButton("OK", null).show();
                break;
            default:
                // pageIndex is set first, so it already holds 4 when buildLayout runs; the cast
                // requires the service context's state to be a ChannelListState.
                AppModel model = settings.model;
                ((ChannelListState) model.serviceContext.state).pageIndex = 4;
                model.loginScreen.buildLayout();
                break;
        }
    }
}
