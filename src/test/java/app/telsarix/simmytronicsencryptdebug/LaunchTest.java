/*
 * Launches MainActivity through Host with a temporary folder as the provider's folder, and checks
 * that each of the two plugins answers a call sent by its plugin name with a non-empty token.
 */
package app.telsarix.simmytronicsencryptdebug;

import static app.telsarix.simmytronicsencryptdebug.Host.options;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void bothPluginsAnswerByName() throws Exception {
    Host host = new Host(folder.getRoot());
    assertTrue(host.call("LiftFiles", "beginSave", options("byteLength", 3, "filename", "a.txt"))
      .getJSONObject("data").getString("token").length() > 0);
    // chooseArchive waits on the picker, so callPicking answers it with a new document in the
    // folder; beginSave needs no picker and plain call is enough.
    assertTrue(host.callPicking("LiftArchive", "chooseArchive", options("filename", "a.smtbundle"))
      .getJSONObject("data").getString("token").length() > 0);
  }
}
