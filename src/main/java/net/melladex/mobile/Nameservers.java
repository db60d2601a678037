/*
 * Supplies a string from now() when called; an implementation is registered through
 * Engine.setNameservers.
 */
package net.melladex.mobile;

public interface Nameservers {
  String now();
}
