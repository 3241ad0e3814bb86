/*
 * Background load of the series in one category for SeriesScreen, through
 * ProviderHelper.fetchSeries. An empty result becomes a status message. Any exception is logged,
 * leaves the list empty and sets a retry message. In both cases the list, the status and the
 * request id reach the UI thread through a kind-1 SeriesUpdater.
 */
package app.ui2;

import android.util.Log;

import java.util.ArrayList;

public final class SeriesLoadTask implements Runnable {
  public final SeriesScreen owner;
  public final String channelId;
  public final String categoryId;
  public final String categoryName;
  public final String seriesQuery;
  public final int requestId;

  public SeriesLoadTask(SeriesScreen owner, String channelId, String categoryId, String categoryName, String seriesQuery, int requestId) {
    this.owner = owner;
    this.channelId = channelId;
    this.categoryId = categoryId;
    this.categoryName = categoryName;
    this.seriesQuery = seriesQuery;
    this.requestId = requestId;
  }

  @Override
  public final void run() {
    String channelId = this.channelId;
    String categoryId = this.categoryId;
    String categoryName = this.categoryName;
    String seriesQuery = this.seriesQuery;
    SeriesScreen owner = this.owner;
    ArrayList loadedSeries = new ArrayList();
    String status;
    try {
      loadedSeries.addAll(ProviderHelper.fetchSeries(channelId, categoryId, categoryName, seriesQuery));
      status = loadedSeries.isEmpty() ? "No series in this category." : "";
    } catch (Exception exception) {
      Log.w("SampleSeries", "Could not load series list", exception);
      status = "Could not load this category. Try again.";
    }
    owner.activity.runOnUiThread(new SeriesUpdater(owner, requestId, loadedSeries, status, 1));
  }
}
