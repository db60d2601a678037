// Stand-in for the binding runtime that ships with the engine's native library (not in this
// repository, served by no registry). On a phone it loads the library and keeps the reference
// counts that tie Java handles to engine objects; here the engine is the Robolectric stand-in in
// stubs/engine, so it only keeps the Java side of those references.
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
  private static final Map<Integer, Object> refs = new ConcurrentHashMap<>();

  private Seq() {}

  /** A Java handle of an engine object: hands its number back into the engine. */
  public interface Proxy {
    int incRefnum();
  }

  /** Loads the native library on a phone; the stand-in needs none. */
  public static void touch() {}

  public static void incGoRef(int refnum, Object o) {
    refs.put(refnum, o);
  }

  public static void trackGoRef(int refnum, Object o) {
    refs.put(refnum, o);
  }
}
