/*
 * Drives the LiftFiles plugin through Host: beginSave returns a token for a save of a declared
 * byteLength, appendSave stages Base64 chunks in order into a lift-export- file in the cache
 * folder, and finishSave opens the create-document picker and copies the staged bytes into the
 * chosen document. The tests check the bytes written, a cancelled picker, abort and the removal of
 * staged files, and the messages of refused calls.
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

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LiftFilesPluginTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private Host host;

  @Before
  public void launch() throws Exception {
    // A staged file left by an earlier run.
    new File(RuntimeEnvironment.getApplication().getCacheDir(), "lift-export-1.tmp").createNewFile();
    // The leftover exists before the activity starts, so finding no staged file before any save
    // shows that loading the plugin removes it.
    host = new Host(folder.getRoot());
  }

  private String begin(int byteLength) throws Exception {
    // The filename holds a slash and the mime a charset parameter, so the picker's title and type
    // show how the plugin cleans both.
    return host.call("LiftFiles", "beginSave", options("byteLength", byteLength, "filename", "a/b.txt",
      "mime", "text/plain; charset=utf-8")).getJSONObject("data").getString("token");
  }

  private JSONObject append(String token, int offset, String base64) throws Exception {
    return host.call("LiftFiles", "appendSave", options("token", token, "offset", offset, "base64", base64));
  }

  private String[] staged() {
    return host.activity.getCacheDir().list((dir, name) -> name.startsWith("lift-export-"));
  }

  @Test
  public void savesExactlyTheStagedBytesIntoTheChosenDocument() throws Exception {
    File chosen = folder.newFile("old.txt");
    Files.write(chosen.toPath(), "older and longer".getBytes());
    String token = begin(5);
    assertTrue(append(token, 0, "aGVs").getBoolean("success"));
    // Three bytes at offset 0 and two at offset 3 fill the declared five exactly.
    assertTrue(append(token, 3, "bG8=").getBoolean("success"));
    String id = host.send("LiftFiles", "finishSave", options("token", token));
    Intent intent = host.started();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.getAction());
    // The slash becomes an underscore and the mime loses its parameter in what the picker is
    // given.
    assertEquals("a_b.txt", intent.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("text/plain", intent.getType());
    // Answering with an existing, longer file shows the save replaces its content: hello remains,
    // with no tail of the older text.
    host.answer(intent, DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "./old.txt"));
    assertTrue(host.reply(id).getJSONObject("data").getBoolean("saved"));
    assertArrayEquals("hello".getBytes(), Files.readAllBytes(chosen.toPath()));
    assertEquals(0, staged().length);
  }

  @Test
  public void cancelledDialogAnswersNotSaved() throws Exception {
    String token = begin(1);
    append(token, 0, "YQ==");
    String id = host.send("LiftFiles", "finishSave", options("token", token));
    host.answer(host.started(), null);
    // A cancelled picker is a success with saved false, not an error.
    assertFalse(host.reply(id).getJSONObject("data").getBoolean("saved"));
  }

  @Test
  public void abortSaveDeletesTheStagedFileAndLoadDeletesLeftovers() throws Exception {
    assertEquals(0, staged().length);
    String token = begin(2);
    append(token, 0, "YQ==");
    // One staged file exists once the save holds data; abortSave deletes it and ends the token.
    assertEquals(1, staged().length);
    assertTrue(host.call("LiftFiles", "abortSave", options("token", token)).getBoolean("success"));
    assertEquals(0, staged().length);
    assertEquals("Save session is not active.", error(append(token, 1, "YQ==")));
  }

  @Test
  public void refusals() throws Exception {
    // A missing byteLength and one past MAX_FILE_BYTES give the same message.
    assertEquals("Invalid or oversized output.", error(host.call("LiftFiles", "beginSave", options())));
    assertEquals("Invalid or oversized output.", error(host.call("LiftFiles", "beginSave", options("byteLength", StagedExport.MAX_FILE_BYTES + 1))));
    String token = begin(3);
    // Only one save may be open at a time; the first token stays valid.
    assertEquals("Another save is already open.", error(host.call("LiftFiles", "beginSave", options("byteLength", 1))));
    assertEquals("Save session is not active.", error(append("other", 0, "YQ==")));
    // finishSave with none of the three declared bytes staged is refused, and the message tells
    // the user that nothing was lost.
    assertEquals("Save was incomplete. Your universe is still open.", error(host.call("LiftFiles", "finishSave", options("token", token))));
    // A chunk out of order discards the save.
    token = begin(3);
    // Offset 1 on an empty save skips byte 0; the plugin reports it as a staging failure and drops
    // the session and its file, so even offset 0 is then refused.
    assertEquals("Unable to stage the file. Check available device storage.", error(append(token, 1, "YQ==")));
    assertEquals("Save session is not active.", error(append(token, 0, "YQ==")));
    assertEquals(0, staged().length);
  }
}
