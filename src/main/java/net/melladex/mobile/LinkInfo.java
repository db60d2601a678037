/*
 * Answers now() with a string; an implementation is registered through Engine.setLinkInfo.
 */
package net.melladex.mobile;

public interface LinkInfo {
  String now();
}
