/*
 * Applies a finished channel-list result to the shared ChannelListState, dropping it while a load
 * is in progress or once the active service or list no longer matches the request. The kind field
 * picks the path: 0 treats target as a ChannelListController and fills allChannels from a search
 * result; any other value treats it as a MovieBrowserView and fills visibleChannels. Both paths
 * pass the items to putBoundedCache, then either skip an identical append or replace the list and
 * mark a refresh or reload the activity.
 */
package app.ui2;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Fields hold the request as issued; run() compares channelId and listId with the state when it
 * runs.
 */
public final class FeedUpdateTask implements Runnable {
	public final String channelId;
	public final ArrayList items;
	public final String listId;
	public final Object target;
	public final boolean append;
	/**
	 * 0 selects the controller path in run(); every other value selects the browser path.
	 */
	public final int kind;

	public FeedUpdateTask(Object target, String channelId, String listId, ArrayList items, boolean append, int kind) {
		this.target = target;
		this.channelId = channelId;
		this.listId = listId;
		this.items = items;
		this.append = append;
		this.kind = kind;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			default: {
				MovieBrowserView movieBrowserView = (MovieBrowserView) this.target;
				ChannelListState channelListState = movieBrowserView.state;
				// While loading, the result is discarded without being cached.
				if (!channelListState.isLoading) {
					String serviceKey = this.channelId;
					// Results are applied only if they still belong to the active service and list.
					if (serviceKey != null && serviceKey.equals(channelListState.currentServiceKey)) {
						String currentName = channelListState.displayName;
						String requestedListId = this.listId;
						// listId must be non-null, since equals is called on it.
						if (requestedListId.equals(currentName)) {
							ChannelListState.putBoundedCache(channelListState.recentChannelCache, requestedListId, this.items);
							ArrayList channels = channelListState.visibleChannels;
							// An append with identical contents leaves list and view flags
							// untouched; otherwise the list is replaced and the favorite and
							// category view are reset.
							if (!this.append || !ChannelListState.sameChannelList(channels, this.items)) {
								channels.clear();
								channels.addAll(this.items);
								channelListState.subtitle = requestedListId;
								channelListState.isFavoriteView = false;
								channelListState.categoryName = "";
								if (movieBrowserView.repository.session.player != null) {
									channelListState.needsRefresh = true;
								}
								// Only tab 2 reloads from here.
								if (channelListState.tabIndex == 2) {
									movieBrowserView.activity.reloadContent();
								}
								break;
							}
						}
					}
				}
				return;
			}
			case 0: {
				ChannelListController controller = (ChannelListController) this.target;
				ChannelListState channelListState = controller.state;
				if (!channelListState.isLoading) {
					String serviceKey = this.channelId;
					// Results are applied only if they still belong to the active service and search.
					if (serviceKey != null && serviceKey.equals(channelListState.currentServiceKey)) {
						String currentSearch = channelListState.searchText;
						String requestedListId = this.listId;
						if (requestedListId.equals(currentSearch)) {
							ChannelListState.putBoundedCache(channelListState.recentCategoryCache, requestedListId, this.items);
							ArrayList channels = channelListState.allChannels;
							boolean append = this.append;
							// With no adapter yet, an identical append still falls through and
							// replaces the list.
							if (append && ChannelListState.sameChannelList(channels, this.items) && controller.adapter != null) {
								return;
							}
							channels.clear();
							channels.addAll(this.items);
							channelListState.filterText = requestedListId;
							channelListState.hasFilter = false;
							// The incremental path needs an append on tab 1 with both adapter and
							// recyclerView present; every other case marks a refresh if a player
							// exists and reloads only on tab 1.
							if (!append || controller.adapter == null || controller.recyclerView == null || channelListState.tabIndex != 1) {
								if (controller.playbackController.session.player != null) {
									channelListState.needsRefresh = true;
								}
								if (channelListState.tabIndex == 1) {
									controller.activity.reloadContent();
									break;
								}
							} else {
								channelListState.pendingChannels = new ArrayList<>(channels);
								ArrayList filtered = channelListState.filterChannels(channelListState.pendingChannels, channelListState.pendingSearch, System.currentTimeMillis());
								controller.setChannels(filtered);
								// Log the launch-to-visible time once, the first time channels are shown.
								if (!channelListState.isPaused && !filtered.isEmpty()) {
									channelListState.isPaused = true;
									long elapsedMs = SystemClock.elapsedRealtime() - channelListState.lastLoadTime;
									Log.i("NovaPerformance", "launch_to_channel_list_visible_ms=" + elapsedMs);
									break;
								}
							}
						}
					}
				}
				return;
			}
		}
	}
}
