/*
 * Reports bytes done, bytes total and a text line; Engine.download and Engine.fetch each take one.
 */
package net.melladex.mobile;

public interface Progress {
  void onProgress(long doneBytes, long totalBytes, String line);
}
