package app.ui2;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;

import app.event.IntEvent;
import app.media.ViewModelHolder;
import app.player.ExoPlayerEngine;
import app.res.ResourceIds;
import app.ui.ErrorEvent;
import app.ui.EventBus;
import app.ui.EventToken;

 /**
  * tag picks the job: 0 from the prefs constructor fetches events, 1 from the holder constructor
  * posts an error.
  */
 public final class EventsFetchTask implements Runnable {

    public final int tag;
    public final long time;
    public final Object state;
    public final Object payload;

    public EventsFetchTask(long now, SharedPreferences prefs, ViewRefreshTask done) {
        this.tag = 0;
        this.time = now;
        this.state = prefs;
        this.payload = done;
    }

    public void run() {
        switch (tag) {
            case 0: {
                long now = time;
                SharedPreferences prefs = (SharedPreferences) state;
                ViewRefreshTask done = (ViewRefreshTask) payload;
                try {
                    try {
                        JSONArray all = new JSONArray();
                        java.text.SimpleDateFormat date = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
                        date.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                        // Today and tomorrow in UTC; 24 × 3,600,000 ms = 86,400,000 ms.
                        String[] dates = new String[]{date.format(new java.util.Date(now)), date.format(new java.util.Date(now + 24L * 3600000L))};
                        int failures = 0;
                        for (String day : dates) {
                            for (String category : ProviderHelper.EVENT_SPORTS) {
                                try {
                                    ProviderHelper.fetchEvents(day, category, all);
                                } catch (Exception item) {
                                    // one failed category does not discard already-collected events
                                    failures++;
                                }
                                // The 2000 cap is checked after each category; break only leaves
                                // the category loop, so the next day is still fetched.
                                if (all.length() >= 2000) {
                                    break;
                                }
                            }
                        }
                        // With nothing collected and at least one failure, the stored events stay
                        // and done is not run; with no failures an empty list is stored.
                        if (all.length() == 0 && failures > 0) {
                            return;
                        }
                        String raw = all.toString();
                        // The timestamp is the clock at save time, not now.
                        prefs.edit().putLong("fetched_at", System.currentTimeMillis()).putString("events", raw).apply();
                        TitleMatcher.rebuildIndex(ProviderHelper.parseGuideEntries(raw));
                        done.run();
                    } catch (Exception | OutOfMemoryError ex) {
                        Log.w("NovaSports", "Could not refresh today's sports events.", ex);
                    }
                } finally {
                    // Reset on every exit, the early return included.
                    ProviderHelper.vaultReady = false;
                }
                return;
            }
            default: {
                ViewModelHolder holder = (ViewModelHolder) state;
                int ignored = ResourceIds.BASE;
                ExoPlayerEngine engine = holder.session.player;
                EventBus bus = engine.eventBus;
                EventToken token = bus.createToken();
                long when = time;
                Object item = payload;
                bus.post(token, 26, new ErrorEvent(token, item, when));
                // Identity check: the IntEvent goes out only while this item is still the engine's
                // current one.
                if (engine.currentItem == item) {
                    IntEvent event = new IntEvent(12);
                    engine.listeners.send(26, event);
                }
                return;
            }
        }
    }
    /**
     * mask is stored as time and passed into the ErrorEvent.
     */
    public EventsFetchTask(ViewModelHolder this_, Object track, long mask) {
        this.tag = 1;
        this.state = this_;
        this.payload = track;
        this.time = mask;
    }
}
