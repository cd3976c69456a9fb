/*
 * Creates daemon threads named by type: 0 search, 1 search cover, 2 overlay, and any other value
 * history file. As daemons, they don't keep the process from exiting.
 */
package app.launcher;

import java.util.concurrent.ThreadFactory;

public record NamedThreadFactory(int type) implements ThreadFactory {
  @Override
  public Thread newThread(Runnable r) {
    return switch (type) {
      case 0 -> {
        var t = new Thread(r, "aura-search");
        t.setDaemon(true);
        yield t;
      }
      case 1 -> {
        var t = new Thread(r, "aura-search-cover");
        t.setDaemon(true);
        yield t;
      }
      case 2 -> {
        var t = new Thread(r, "aura-overlay");
        t.setDaemon(true);
        yield t;
      }
      default -> {
        var t = new Thread(r, "aura-history-file");
        t.setDaemon(true);
        yield t;
      }
    };
  }
}
