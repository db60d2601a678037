/*
 * File operations keyed by string items and registered through Engine.setPhoneFiles; each may
 * throw, and create and openRead return a long.
 */
package net.melladex.mobile;

public interface PhoneFiles {
  long create(String item) throws Exception;
  boolean isDir(String item) throws Exception;
  String list(String item) throws Exception;
  void mkdir(String item, String name) throws Exception;
  long openRead(String item) throws Exception;
  void remove(String item) throws Exception;
  void rename(String item, String name) throws Exception;
}
