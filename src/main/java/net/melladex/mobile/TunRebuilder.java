/*
 * Callback with no arguments, registered through Engine.setTunRebuilder.
 */
package net.melladex.mobile;

public interface TunRebuilder {
  void rebuild();
}
