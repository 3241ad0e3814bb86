/*
 * Tracks progress across five fixed load stages so a loader can report overall progress and an
 * estimate of the time left. The constructor's stageIndexes choose which stage slots count, and
 * stageWeights, matched by position, weight them. setStage marks a slot complete, overallProgress
 * takes the weighted mean, and estimateRemainingSeconds extrapolates from the time since
 * startTime; these three synchronize on the instance.
 */
package app.ui2;

import java.util.ArrayList;
import java.util.Locale;

public final class LoadProgress {
    public static final String[] stageLabels = {
            "Signing in", "Loading categories", "Loading live channels",
            "Loading movies", "Downloading playlist"
    };
    public static final String[] stageUnits = {"", "", "channels", "movies", "channels"};
    /**
     * Every index passed to setStage or listed in stageIndexes must lie in 0–4.
     */
    private static final int STAGE_COUNT = 5;
    public final long startTime;
    public final double[] stageProgress;
    public final boolean[] stageDone;
    public final long[] stageStartTimes;
    public final int[] stageCounts;
    public final int[] stageIndexes;
    public final double[] stageWeights;

    public LoadProgress(long startTime, int[] stageIndexes, double[] stageWeights) {
        this.stageProgress = new double[STAGE_COUNT];
        this.stageDone = new boolean[STAGE_COUNT];
        this.stageStartTimes = new long[STAGE_COUNT];
        this.stageCounts = new int[STAGE_COUNT];
        this.startTime = startTime;
        this.stageIndexes = stageIndexes;
        this.stageWeights = stageWeights;
    }

    public static String formatDuration(long seconds) {
        if (seconds < 60L) {
            return seconds + "s";
        }
        return String.format(Locale.US, "%dm %02ds", seconds / 60L, seconds % 60L);
    }

    /**
     * Joins names as "A, B and C", dropping a leading "Loading " from every name but the first;
     * [Loading categories, Loading movies] gives "Loading categories and movies". An empty list
     * throws.
     */
    public static String joinStageNames(ArrayList<String> stages) {
        if (stages.size() == 1) {
            return stages.get(0);
        }
        StringBuilder names = new StringBuilder(stages.get(0));
        for (int i = 1; i < stages.size(); i++) {
            String stage = stages.get(i);
            names.append(i == stages.size() - 1 ? " and " : ", ");
            if (stage.startsWith("Loading ")) {
                stage = stage.substring("Loading ".length());
            }
            names.append(stage);
        }
        return names.toString();
    }

    public final synchronized void setStage(int stage) {
        stageDone[stage] = true;
        stageProgress[stage] = 1.0D;
    }

    public final synchronized long estimateRemainingSeconds(long nowMillis) {
        double progress = overallProgress();
        long elapsedMillis = Math.max(0L, nowMillis - startTime);
        // -1 means no estimate, returned below 10% progress, at completion, or within the first 3
        // s.
        if (progress < 0.10D || progress >= 1.0D || elapsedMillis < 3_000L) {
            return -1L;
        }
        double elapsedSeconds = elapsedMillis / 1_000.0D;
        // Remaining time is elapsed × (1 − p) / p; for example, p = 0.25 after 20 s gives 60 s,
        // and the result is never less than 1.
        return Math.max(1L, Math.round(((1.0D - progress) * elapsedSeconds) / progress));
    }

    public final synchronized double overallProgress() {
        double weighted = 0.0D;
        double total = 0.0D;
        for (int i = 0; i < stageIndexes.length; i++) {
            double weight = stageWeights[i];
            weighted += stageProgress[stageIndexes[i]] * weight;
            total += weight;
        }
        if (total <= 0.0D) {
            return 0.0D;
        }
        return Math.min(1.0D, weighted / total);
    }
}
