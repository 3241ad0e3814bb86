package tasks;

import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Locale;

import app.ui2.LoadProgress;
import app.ui2.SourceSetupScreen;

/**
 * Kind 5 shows the progress of a setup screen's load: the bar, the stages still running and an
 * estimate of the time left. It reposts itself every half second until the load ends, when
 * resetProgress clears pendingProgress and removes it.
 */
public final class UiTask implements Runnable {
    public static final long REFRESH_MS = 500L;

    public final Object owner;
    public final int kind;

    public UiTask(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        SourceSetupScreen screen = (SourceSetupScreen) owner;
        LoadProgress progress = screen.pendingProgress;
        if (progress == null) {
            return;
        }
        ProgressBar bar = screen.progressBar;
        if (bar != null) {
            bar.setVisibility(View.VISIBLE);
            // The bar runs on a 0-1000 scale.
            bar.setProgress((int) Math.round(progress.overallProgress() * 1000.0d));
        }
        // The running stages are named in order, with the count of the first one when it has a
        // unit, e.g. "Loading live channels and movies · 1,204 channels · about 20s left".
        ArrayList<String> running = new ArrayList<>();
        int firstStage = -1;
        for (int stage : progress.stageIndexes) {
            if (!progress.stageDone[stage]) {
                running.add(LoadProgress.stageLabels[stage]);
                if (firstStage < 0) {
                    firstStage = stage;
                }
            }
        }
        if (!running.isEmpty()) {
            StringBuilder text = new StringBuilder(LoadProgress.joinStageNames(running)).append('\u2026');
            if (progress.stageCounts[firstStage] > 0 && !LoadProgress.stageUnits[firstStage].isEmpty()) {
                text.append("  \u00b7  ").append(String.format(Locale.US, "%,d %s",
                        progress.stageCounts[firstStage], LoadProgress.stageUnits[firstStage]));
            }
            long remaining = progress.estimateRemainingSeconds(SystemClock.elapsedRealtime());
            if (remaining > 0) {
                text.append("  \u00b7  about ").append(LoadProgress.formatDuration(remaining)).append(" left");
            }
            screen.setStatus(text.toString(), false);
        }
        screen.playlistState.mainHandler.postDelayed(this, REFRESH_MS);
    }
}
