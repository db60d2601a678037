package net.melladex.mobile;

/**
 * Registered with Engine.rdSoundListen; native code delivers sound data, format headers and end
 * events here.
 */
public interface RdSoundListener {
  void sound(String id, long sampleRate, byte[] data);
  void soundEnd(String id, String event, String error);
  void soundFormat(String id, String header);
}
