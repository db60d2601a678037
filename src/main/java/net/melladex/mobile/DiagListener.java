/*
 * Receives diagnostic message strings; an implementation is registered through Engine.diagListen.
 */
package net.melladex.mobile;

public interface DiagListener {
  void point(String message);
}
