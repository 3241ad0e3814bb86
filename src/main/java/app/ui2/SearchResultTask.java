/*
 * Worker step of the search. It filters items by query, using filterChannels with the request time
 * when flag is set (the channel tab) and filterByQuery otherwise. It then posts the list with its
 * unchanged request token to the main looper as a kind-1 SearchFilterTask, which discards the list
 * if requestCounter has moved on.
 */
package app.ui2;

import android.os.Handler;
import android.os.Looper;

import app.ui.PageController;

import java.util.ArrayList;
import java.util.List;

public final class SearchResultTask implements Runnable {
  public final PageController owner;
  public final boolean flag;
  public final List items;
  public final String query;
  public final long startMillis;
  public final int position;

  public SearchResultTask(PageController owner, boolean flag, List items, String query, long startMillis, int position) {
    this.owner = owner;
    this.flag = flag;
    this.items = items;
    this.query = query;
    this.startMillis = startMillis;
    this.position = position;
  }

  @Override
  public final void run() {
    PageController owner = this.owner;
    ChannelListState state = (ChannelListState) owner.primary;
    boolean flag = this.flag;
    List items = this.items;
    String query = this.query;
    long startMillis = this.startMillis;
    int requestCounter = this.position;
    ArrayList results = flag ? state.filterChannels(items, query, startMillis) : ChannelListState.filterByQuery(query, items);
    new Handler(Looper.getMainLooper()).post(new SearchFilterTask(owner, requestCounter, flag, results));
  }
}
