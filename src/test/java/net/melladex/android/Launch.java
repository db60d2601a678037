package net.melladex.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command: launches the app as the launcher does and prints what its first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void start() {
    MainActivity main = Host.launch().get();
    System.out.println("---- first screen ----");
    for (String text : Host.texts(main)) System.out.println(text);
  }
}
