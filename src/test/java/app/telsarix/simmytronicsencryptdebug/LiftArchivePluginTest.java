/*
 * Drives the LiftArchive plugin through Host's bridge messages against a temporary folder:
 * chooseArchive or chooseFolder starts a job once the picker is answered, and the returned token
 * then names that job in append, beginEntry, endEntry, finish and abort calls. The tests check
 * that the archive file or the recovered folder tree holds exactly the appended bytes, that abort
 * and activity destruction remove partial output, that the window keeps the screen on while a job
 * is active, and the messages of refused calls.
 */
package app.telsarix.simmytronicsencryptdebug;

import static app.telsarix.simmytronicsencryptdebug.Host.error;
import static app.telsarix.simmytronicsencryptdebug.Host.options;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.DocumentsContract;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LiftArchivePluginTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private Host host;

  @Before
  public void launch() {
    host = new Host(folder.getRoot());
  }

  /**
   * Host.choose answers by the Intent's action: a tree Uri of the whole folder, or a new document
   * named by the filename option, here x.smtbundle.
   */
  private String choose(String methodName) throws Exception {
    return host.callPicking("LiftArchive", methodName, options("filename", "x.smtbundle")).getJSONObject("data").getString("token");
  }

  private JSONObject call(String methodName, Object... options) throws Exception {
    return host.call("LiftArchive", methodName, options(options));
  }

  /**
   * Folder mode writes into a new subfolder whose name starts with Simmytronics-recovered-; this
   * takes the first match, so each test must start at most one folder job.
   */
  private File recovered() {
    return folder.getRoot().listFiles((dir, name) -> name.startsWith("Simmytronics-recovered-"))[0];
  }

  private boolean screenKeptOn() {
    return (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  @Test
  public void writesOneArchiveFileInOrder() throws Exception {
    String token = choose("chooseArchive");
    // The second chunk starts at offset 2, right where the two-byte first chunk ends; the
    // assertion below shows they decode to ab and c.
    assertTrue(call("append", "token", token, "offset", 0, "base64", "YWI=").getBoolean("success"));
    assertTrue(call("append", "token", token, "offset", 2, "base64", "Yw==").getBoolean("success"));
    assertTrue(call("finish", "token", token).getBoolean("success"));
    assertArrayEquals("abc".getBytes(), Files.readAllBytes(new File(folder.getRoot(), "x.smtbundle").toPath()));
  }

  @Test
  public void writesRecoveredFilesIntoANewFolder() throws Exception {
    String token = choose("chooseFolder");
    for (String path : new String[] { "a/b/x.txt", "a/b/y.txt", "z" }) {
      assertTrue(call("beginEntry", "token", token, "path", path, "size", 2, "mime", "text/plain").getBoolean("success"));
      // While an entry is open and short of its declared size, finish is refused, and the entry
      // stays open for the append that follows.
      assertEquals("Recovered file is incomplete.", error(call("finish", "token", token)));
      call("append", "token", token, "offset", 0, "base64", "aGk=");
      assertTrue(call("endEntry", "token", token).getBoolean("success"));
    }
    assertTrue(call("finish", "token", token).getBoolean("success"));
    File recovered = recovered();
    // Both entries land in one a/b: had the plugin created a or b again, the provider would have
    // renamed it to a (1), so this shows existing folders are reused.
    assertArrayEquals(new String[] { "x.txt", "y.txt" }, new File(recovered, "a/b").list((dir, name) -> true));
    assertArrayEquals("hi".getBytes(), Files.readAllBytes(new File(recovered, "z").toPath()));
  }

  @Test
  public void abortDeletesThePartialOutput() throws Exception {
    String token = choose("chooseFolder");
    call("beginEntry", "token", token, "path", "a/x", "size", 2);
    call("append", "token", token, "offset", 0, "base64", "aA==");
    // Abort removes the recovered folder with its half-written entry, and for an archive job the
    // partial file, so the root ends empty.
    assertTrue(call("abort", "token", token).getBoolean("success"));
    token = choose("chooseArchive");
    call("append", "token", token, "offset", 0, "base64", "aA==");
    assertTrue(call("abort", "token", token).getBoolean("success"));
    assertEquals(0, folder.getRoot().list().length);
    // Output that the provider cannot delete: here, gone already.
    token = choose("chooseArchive");
    // With the file gone, the provider's deleteDocument throws, and abort reports the failure
    // instead of succeeding.
    new File(folder.getRoot(), "x.smtbundle").delete();
    assertEquals("Storage provider could not delete the partial output. Delete it manually.", error(call("abort", "token", token)));
  }

  @Test
  public void keepsTheScreenOnWhileAJobIsActive() throws Exception {
    assertFalse(screenKeptOn());
    String token = choose("chooseFolder");
    // Picking the destination starts the job and sets FLAG_KEEP_SCREEN_ON; finish ends the job and
    // clears it.
    assertTrue(screenKeptOn());
    call("finish", "token", token);
    assertFalse(screenKeptOn());
  }

  @Test
  public void destroyDeletesAnOpenSaveAndTheActiveJobsOutput() throws Exception {
    // One open LiftFiles save and one LiftArchive folder job are both left running when the
    // activity is destroyed.
    host.call("LiftFiles", "beginSave", options("byteLength", 2));
    choose("chooseFolder");
    host.controller.pause().stop().destroy();
    // Polls up to ten seconds for the folder to empty, so deletion that completes after destroy
    // returns still passes.
    for (long end = System.currentTimeMillis() + 10000; folder.getRoot().list().length > 0 && System.currentTimeMillis() < end; ) Thread.sleep(5);
    assertEquals(0, folder.getRoot().list().length);
    assertEquals(0, host.activity.getCacheDir().list((dir, name) -> name.startsWith("lift-export-")).length);
  }

  @Test
  public void refusals() throws Exception {
    String id = host.send("LiftArchive", "chooseArchive", options());
    Intent picker = host.started();
    // The job counts as active while its picker is still open, so a second choose is refused;
    // cancelling with a null Uri then fails the first call.
    assertEquals("Another archive job is already active.", error(call("chooseFolder")));
    host.answer(picker, null);
    assertEquals("Destination selection cancelled.", error(host.reply(id)));
    id = host.send("LiftArchive", "chooseArchive", options());
    // A tree Uri given to chooseArchive is refused, since an archive job writes one document.
    host.answer(host.started(), DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "."));
    assertEquals("Choose an archive file, not a folder.", error(host.reply(id)));

    String token = choose("chooseFolder");
    // Each refusal changes a single field of an otherwise valid call, so the message shows which
    // check caught it: token, a fractional or negative size, the path, then the size limit.
    assertEquals("Archive session is not active", error(call("beginEntry", "token", "other", "path", "x", "size", 1)));
    assertEquals("Invalid numeric field", error(call("beginEntry", "token", token, "path", "x", "size", 1.5)));
    assertEquals("Invalid numeric field", error(call("beginEntry", "token", token, "path", "x", "size", -1)));
    assertEquals("Unsafe relative path", error(call("beginEntry", "token", token, "path", "../x", "size", 1)));
    assertEquals("Recovered payload exceeds 5 GiB.", error(call("beginEntry", "token", token, "path", "x", "size", ArchiveStream.MAX_PAYLOAD + 1)));
    // An existing name makes the provider create taken (1) instead, and the plugin refuses the
    // entry rather than keep a changed name.
    new File(recovered(), "taken").createNewFile();
    assertEquals("Storage provider changed a filename. Use another destination to preserve names exactly.",
      error(call("beginEntry", "token", token, "path", "taken", "size", 1)));
    call("beginEntry", "token", token, "path", "x", "size", 2);
    call("append", "token", token, "offset", 0, "base64", "aA==");
    // endEntry with one of two declared bytes fails with the same message ArchiveStream.finish
    // gives for a short stream.
    assertEquals("Incomplete output", error(call("endEntry", "token", token)));
  }
}
