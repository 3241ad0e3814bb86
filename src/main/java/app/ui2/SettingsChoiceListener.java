/*
 * Applies the choice picked in one of several settings dialogs, selected by type: accent border,
 * theme colors, smoothness profile, quality override, text palette or video player. Most choices
 * are saved to shared preferences and followed by a rebuild of either the settings content or the
 * whole view.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Toast;

import app.service.ServiceContext;

public final class SettingsChoiceListener implements DialogInterface.OnClickListener {
    
    public final int type;public final SettingsView owner;

    public SettingsChoiceListener(SettingsView owner, int type) {
        
        this.type=type;this.owner=owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (type) {case 0: {
            SettingsView settings = owner;
            dialog.dismiss();
            // The index is clamped to the range of accentNames, so -1 becomes 0. The static value
            // is saved under "pane_border" before the content view is rebuilt with it.
            ThemePalette.paneBorder = Math.max(0, Math.min(ThemePalette.accentNames.length - 1, which));
            settings.activity.getSharedPreferences("nova_theme", android.content.Context.MODE_PRIVATE)
                .edit()
                .putInt("pane_border", ThemePalette.paneBorder)
                .apply();
            settings.activity.setContentView(settings.buildView());
return;
}
case 1: {
            SettingsView settings = owner;
            dialog.dismiss();
            // Case 1 changes the accent and keeps the background, and case 3 does the reverse.
            settings.applyTheme(ThemePalette.backgroundIndex, which);
return;
}
case 2: {
            SettingsView settings = owner;
            settings.prefs().edit().putInt("smoothness_profile", which).apply();
            LivePlaybackController tracker = settings.model.serviceContext.playerController;
            // Profile 3 also resets the playback controller's fallback format to 1 and clears its
            // recorded stall times.
            if (which == 3) {
                tracker.fallbackFormat = 1;
                tracker.stallTimes.clear();
            }
            settings.rebuildContent();dialog.dismiss();
return;
}
case 3: {
            SettingsView settings = owner;
            dialog.dismiss();
            settings.applyTheme(which, ThemePalette.accentIndex);
return;
}
case 4: {
            SettingsView settings = owner;
            settings.prefs().edit().putInt("quality_override", which).apply();settings.rebuildContent();dialog.dismiss();
return;
}
case 5: {
            SettingsView settings = owner;
            dialog.dismiss();
            // Clamped like the accent index. Text colors are recomputed before buildView, so the
            // new view uses them.
            ThemePalette.surfaceIndex = Math.max(0, Math.min(ThemePalette.surfacePalettes.length - 1, which));
            settings.activity.getSharedPreferences("nova_theme", android.content.Context.MODE_PRIVATE)
                .edit()
                .putInt("text", ThemePalette.surfaceIndex)
                .apply();
            ThemePalette.updateTextColors();
            settings.activity.setContentView(settings.buildView());
return;
}
default: {
            SettingsView settings = owner;
            Context ctx = settings.activity;
            ctx.getSharedPreferences("nova_playback", android.content.Context.MODE_PRIVATE)
                    .edit().putInt("video_player", which == 1 ? 1 : 0).apply();
            if (which == 1) {
                // The VLC choice is saved even when the package is missing. The toast only warns
                // that the built-in player is used until VLC is installed.
                try { ctx.getPackageManager().getPackageInfo("org.videolan.vlc", 0); }
                catch (PackageManager.NameNotFoundException e) {
                    Toast.makeText(ctx, "VLC is not installed yet. Install \"VLC for Fire\" from the Appstore; until then the built-in player is used.", Toast.LENGTH_LONG).show();
                }
            }
            settings.rebuildContent(); dialog.dismiss();
return;
}
}
    }
}
