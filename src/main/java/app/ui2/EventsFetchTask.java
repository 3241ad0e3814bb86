/*
 * Background job that gathers sports events for the UTC day containing now and the following UTC
 * day across every ProviderHelper.SPORT_NAMES category into one JSON array. It stores the array in
 * preferences with a fetch timestamp, rebuilds the TitleMatcher index from it, then runs the
 * supplied ViewRefreshTask. Only tag 0 does any work. The outer finally clears
 * ProviderHelper.sportsFetchRunning on every exit, including the early return and caught failures.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;

import app.ui.ErrorEvent;

 /**
  * tag picks the job: 0 from the prefs constructor fetches today's and tomorrow's sports events
  * and rebuilds the title-match index from them.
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
                        // Adding 24 hours to now and formatting in UTC gives the next UTC day's
                        // label, independent of the device time zone.
                        String[] dates = new String[]{date.format(new java.util.Date(now)), date.format(new java.util.Date(now + 24L * 3600000L))};
                        int failures = 0;
                        for (String day : dates) {
                            for (String category : ProviderHelper.SPORT_NAMES) {
                                try {
                                    ProviderHelper.fetchEvents(day, category, all);
                                } catch (Exception item) {
                                    // one failed category does not discard already-collected events
                                    failures++;
                                }
                                // The 2000-entry cap is soft: break only leaves the category loop,
                                // so the next day still fetches its first category before the
                                // check stops it again.
                                if (all.length() >= 2000) {
                                    break;
                                }
                            }
                        }
                        // When nothing was collected and at least one fetch failed, the previously
                        // stored events are kept. An empty result with no failures is still saved.
                        if (all.length() == 0 && failures > 0) {
                            return;
                        }
                        String raw = all.toString();
                        // fetched_at records the wall-clock time of saving, not the now used to
                        // choose the dates.
                        prefs.edit().putLong("fetched_at", System.currentTimeMillis()).putString("events", raw).apply();
                        TitleMatcher.rebuildIndex(ProviderHelper.parseGuideEntries(raw));
                        done.run();
                    } catch (Exception | OutOfMemoryError ex) {
                        Log.w("NovaSports", "Could not refresh today's sports events.", ex);
                    }
                } finally {
                    ProviderHelper.sportsFetchRunning = false;
                }
                return;
            }
        }
    }
}
