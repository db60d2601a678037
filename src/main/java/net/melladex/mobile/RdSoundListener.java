/*
 * Receives a format header, AAC chunks with sequence numbers and an end notice per id; registered
 * through Engine.rdSoundListen.
 */
package net.melladex.mobile;

public interface RdSoundListener {
  void sound(String id, long seq, byte[] aac);
  void soundEnd(String id, String reason, String error);
  void soundFormat(String id, String header);
}
