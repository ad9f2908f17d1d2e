/*
 * Exercises StagedExport directly on a temporary folder: the constructor bounds the declared size,
 * append takes only a chunk that starts at the next offset and fits both the size and CHUNK_BYTES,
 * copyTo works only once complete, and close deletes the staged file.
 */
package app.telsarix.simmytronicsencryptdebug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class StagedExportTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void takesChunksInOrderUpToTheDeclaredSize() throws Exception {
    assertThrows(IOException.class, () -> new StagedExport(folder.getRoot(), -1));
    assertThrows(IOException.class, () -> new StagedExport(folder.getRoot(), StagedExport.MAX_FILE_BYTES + 1));
    StagedExport staged = new StagedExport(folder.getRoot(), 3);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    staged.append(0, new byte[] { 1, 2 });
    // Each refused append leaves the state unchanged, so the later append at offset 2 still
    // succeeds and completes the three bytes.
    assertThrows(IOException.class, () -> staged.append(0, new byte[] { 1 }));
    assertThrows(IOException.class, () -> staged.append(2, new byte[] { 3, 4 }));
    assertThrows(IOException.class, () -> staged.append(2, new byte[StagedExport.CHUNK_BYTES + 1]));
    assertFalse(staged.complete());
    assertThrows(IOException.class, () -> staged.copyTo(output));
    staged.append(2, new byte[] { 3 });
    assertTrue(staged.complete());
    staged.copyTo(output);
    assertArrayEquals(new byte[] { 1, 2, 3 }, output.toByteArray());
    staged.close();
    // After close, complete is false and the folder is empty, so close also deletes the staged
    // file.
    assertFalse(staged.complete());
    assertEquals(0, folder.getRoot().list().length);
  }
}
