/*
 * Receives text one line per call; an implementation is registered through Engine.setLogSink.
 */
package net.melladex.mobile;

public interface LogSink {
  void line(String text);
}
