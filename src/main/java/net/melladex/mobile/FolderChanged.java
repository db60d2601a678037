/*
 * Callback that takes no arguments, passed to Engine.watchFolder as onChange.
 */
package net.melladex.mobile;

public interface FolderChanged {
  void changed();
}
