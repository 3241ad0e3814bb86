/*
 * A Runnable that sends one analytics event to the player behind its owner. Each constructor keeps
 * only the owner and an integer kind. Every other argument is discarded, apart from the stage in
 * the Object constructor, which becomes the kind. The task is posted to a handler. When it runs,
 * the kind picks a fixed event id and action object, and these are sent through
 * owner.listener.player.analytics with a fresh event time.
 */
package app.media;

import app.analytics.AnalyticsHub;
import app.analytics.EventAction;
import app.analytics.ListenerAction;
import app.common.TrackFormat;
import app.player.ExoPlayerEngine;
import app.player.ReuseEvaluation;
import app.util.Platform;

public final class EventDispatchTask implements Runnable {
    /**
     * The player and analytics are looked up through this owner only when run executes, not when
     * the task is built.
     */
    public final ViewModelHolder owner;
    /**
     * Cases 0 to 8 have their own branches in run. Any other value, including 9, falls to the
     * default branch.
     */
    public final int kind;

    /**
     * Kind 6 sends event 1008 with ListenerAction(9). The tag and timing values are not kept.
     */
    public EventDispatchTask(ViewModelHolder owner, String tag, long startTime, long duration) {
        this.owner = owner;
        this.kind = 6;
    }

    public EventDispatchTask(ViewModelHolder owner, long position) {
        this.owner = owner;
        this.kind = 8;
    }

    /**
     * No case handles 9, so this task sends the default event 1011 with EventAction(3).
     */
    public EventDispatchTask(ViewModelHolder owner, int bufferSize, long bufferDurationMs, long elapsedMs) {
        this.owner = owner;
        this.kind = 9;
    }

    /**
     * The stage is used directly as the kind. For example, an audio sink error posts stage 4,
     * which sends event 1014 with ListenerAction(29).
     */
    public EventDispatchTask(ViewModelHolder owner, Object context, int stage) {
        this.owner = owner;
        this.kind = stage;
    }

    public EventDispatchTask(ViewModelHolder owner, TrackFormat format, ReuseEvaluation evaluation) {
        this.owner = owner;
        this.kind = 5;
    }

    @Override
    public void run() {
        // Each branch reads the analytics hub at run time, sends exactly one event stamped with
        // newEventTime(), and returns.
        switch (kind) {
            case 0: {
                int sdk = Platform.SDK_INT;
                ExoPlayerEngine engine = owner.listener.player;
                // Calling getClass() throws NullPointerException right away if the player is null,
                // before analytics is read.
                engine.getClass();
                AnalyticsHub analytics = engine.analytics;
                analytics.send(analytics.newEventTime(), 1007, new EventAction(14));
                return;
            }
            case 1: {
                int sdk = Platform.SDK_INT;
                AnalyticsHub analytics = owner.listener.player.analytics;
                analytics.send(analytics.newEventTime(), 1031, new EventAction(10));
                return;
            }
            case 2: {
                int sdk = Platform.SDK_INT;
                AnalyticsHub analytics = owner.listener.player.analytics;
                analytics.send(analytics.newEventTime(), 1032, new EventAction(11));
                return;
            }
            case 3: {
                int sdk = Platform.SDK_INT;
                AnalyticsHub analytics = owner.listener.player.analytics;
                analytics.send(analytics.newEventTime(), 1029, new ListenerAction(27));
                return;
            }
            case 4: {
                int sdk = Platform.SDK_INT;
                AnalyticsHub analytics = owner.listener.player.analytics;
                analytics.send(analytics.newEventTime(), 1014, new ListenerAction(29));
                return;
            }
            case 5: {
                int sdk = Platform.SDK_INT;
                ExoPlayerEngine engine = owner.listener.player;
                engine.getClass();
                AnalyticsHub analytics = engine.analytics;
                analytics.send(analytics.newEventTime(), 1009, new ListenerAction(24));
                return;
            }
            case 6: {
                int sdk = Platform.SDK_INT;
                AnalyticsHub analytics = owner.listener.player.analytics;
                analytics.send(analytics.newEventTime(), 1008, new ListenerAction(9));
                return;
            }
            case 7: {
                int sdk = Platform.SDK_INT;
                AnalyticsHub analytics = owner.listener.player.analytics;
                analytics.send(analytics.newEventTime(), 1012, new EventAction(16));
                return;
            }
            case 8: {
                int sdk = Platform.SDK_INT;
                AnalyticsHub analytics = owner.listener.player.analytics;
                analytics.send(analytics.newEventTime(), 1010, new ListenerAction(7));
                return;
            }
            default: {
                int sdk = Platform.SDK_INT;
                AnalyticsHub analytics = owner.listener.player.analytics;
                analytics.send(analytics.newEventTime(), 1011, new EventAction(3));
                return;
            }
        }
    }
}
