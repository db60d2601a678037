/*
 * Launches the app through Host as the launcher would, then checks that EngineService has a
 * running engine and that the first screen's visible texts include both start tabs and this
 * phone's list heading.
 */
package net.melladex.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launcherStartShowsThisPhonesFilesWithTabs() {
    MainActivity main = Host.launch().get();
    assertNotNull("the engine runs through EngineService", EngineService.engine());
    List<String> shown = Host.texts(main);
    assertTrue(shown.toString(), shown.contains("phone.settings.start_files"));
    assertTrue(shown.toString(), shown.contains("phone.settings.start_sessions"));
    assertTrue(shown.toString(), shown.contains("phone.list.this_device"));
  }
}
