/*
 * Callback with no arguments; Engine.watch and Engine.watchService each take an implementation.
 */
package net.melladex.mobile;

public interface Watcher {
  void changed();
}
