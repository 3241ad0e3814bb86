/*
 * Loads a provider's category list as a Callable: kind 0 fetches live categories and turns any
 * failure into a RuntimeException explaining that login had already succeeded, while every other
 * kind loads VOD categories through ProviderHelper without wrapping.
 */
package app.ui2;

import java.util.concurrent.Callable;

public final class CategoryLoadTask implements Callable {
  public final int kind;
  public final SourceSetupScreen repository;
  public final String username;
  public final String password;
  public final String serverUrl;

  public CategoryLoadTask(SourceSetupScreen repository, String username, String password, String serverUrl, int kind) {
    this.kind = kind;
    this.repository = repository;
    this.username = username;
    this.password = password;
    this.serverUrl = serverUrl;
  }

  @Override
  public Object call() {
    switch (kind) {
      case 0:
        try {
          return ProviderHelper.fetchLiveCategories(repository.activity, username, password, serverUrl);
        } catch (Exception e) {
          String message = e.getMessage();
          // Uses the trimmed message, or the exception's simple class name when the message is
          // null or blank; for example, an IOException with a null message yields "...could not be
          // loaded: IOException".
          throw new RuntimeException(
              "Login check passed, but live categories could not be loaded: "
                  + (message != null && !message.trim().isEmpty()
                      ? message.trim()
                      : e.getClass().getSimpleName()),
              e);
        }
      default:
        return ProviderHelper.loadVodCategories(repository.activity, username, password, serverUrl);
    }
  }
}
