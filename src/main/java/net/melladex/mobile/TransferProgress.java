/*
 * Receives one string payload per call while Engine.transfer runs.
 */
package net.melladex.mobile;

public interface TransferProgress {
  void onTransfer(String payload);
}
