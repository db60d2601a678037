/*
 * Receives down and push notices per machine; an implementation is registered through
 * Engine.sessListen.
 */
package net.melladex.mobile;

public interface SessListener {
  void down(String machine, String reason);
  void push(String machine, String type, String payload);
}
