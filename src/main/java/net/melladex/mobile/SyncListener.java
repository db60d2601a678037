/*
 * Receives one string payload per onSync call; an implementation is registered through
 * Engine.setSyncListener.
 */
package net.melladex.mobile;

public interface SyncListener {
  void onSync(String payload);
}
