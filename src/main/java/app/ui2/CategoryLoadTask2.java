/*
 * Runs one of two background jobs, chosen by the constructor that was used. Kind 0 moves playback
 * on to the next channel after a failed attempt. Kind 1 loads the account's series categories and
 * hands them to the series screen on the UI thread. The shared fields hold different types for
 * each kind, so run casts them back according to kind.
 */
package app.ui2;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import androidx.media3.ui.PlayerView;

public final class CategoryLoadTask2 implements Runnable {
  public final int kind;
  public final Object owner;public final String baseUrl;public final Object value;public final Object other;public final int index;

  public CategoryLoadTask2(ChannelListController owner, int index, MovieItem value,
                           String baseUrl, PlayerView syncClient) {
    kind=0;
    
    
    this.owner=owner;this.index=index;this.value=value;this.baseUrl=baseUrl;this.other=syncClient;
  }

  @Override
  public final void run() {
    switch (kind) {case 0: {
      // The retry goes to the next position. A toast appears only while that position is below
      // both the visible list size and 5: index 2 with 10 channels gives 3 and a toast, and index
      // 4 gives 5 and no toast. tryPlayChannel runs in both cases.
      int indexnumber = index + 1;
    ChannelListController controller = ((ChannelListController)owner);
    if (indexnumber < Math.min(controller.visibleChannels.size(), 5)) {
      String codecMessage = ChannelNameParser.parseTitle(((MovieItem)value).name).name
          + " would not play. Trying the next channel.";
      Toast.makeText(controller.activity, codecMessage, Toast.LENGTH_SHORT)
          .show();
    }
    controller.tryPlayChannel(baseUrl, indexnumber, ((PlayerView)other));
break;
}
default: {
      String baseurl=baseUrl;String username=((String)value);String password=((String)other);SeriesScreen controller ;controller = ((SeriesScreen)owner);
      Activity activity = controller.activity;
  ArrayList<String[]> categories = new ArrayList<>();
  String status;
  try {
    org.json.JSONArray array = ProviderHelper.fetchCategoryArray(
        activity, baseurl, username, password, "get_series_categories");
    // Entries that are not objects, or that have an empty id or a blank name, are skipped. Names
    // are trimmed, and each kept entry becomes {id, name}.
    for (int i = 0; i < array.length(); i++) {
      org.json.JSONObject item = array.optJSONObject(i);
      if (item == null) continue;
      String id = item.optString("category_id", "");
      String name = item.optString("category_name", "").trim();
      if (!id.isEmpty() && !name.isEmpty())
        categories.add(new String[] { id, name });
    }
    status = categories.isEmpty()
        ? "No series categories were returned for this account."
        : "";
  } catch (Exception e) {
    // On failure, categories may already hold entries parsed before the exception, and these are
    // still passed on with the error status.
    Log.w("NovaSeries", "Could not load series categories", e);
    status = "Could not load series. Check your connection and try again.";
  }
  // Status is empty on success. SeriesUpdater is posted with runOnUiThread, so this job can run on
  // a worker thread.
  activity.runOnUiThread(new SeriesUpdater(controller, index, categories, status, 2));
  break;}}}

  public CategoryLoadTask2(SeriesScreen owner, String baseurl, String username, String password, int index) {
    kind=1;
    this.owner=owner;baseUrl=baseurl;this.value=username;this.other=password;this.index=index;
  }
}
