/*
 * Callbacks keyed by id: an end with reason and error, frames, and typed pushes.
 */
package net.melladex.mobile;

public interface RdListener {
  public void end(String id, String reason, String error);
  public void frame(String id, long seq, boolean key, long gen, byte[] annexb);
  public void push(String id, String type, String payload);
}
