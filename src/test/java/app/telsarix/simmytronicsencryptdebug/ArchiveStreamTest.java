package app.telsarix.simmytronicsencryptdebug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ArchiveStreamTest {
  private boolean closed;
  private final ByteArrayOutputStream output = new ByteArrayOutputStream() {
    @Override
    public void close() {
      closed = true;
    }
  };

  @Test
  public void writesChunksOnlyInOrderAndWithinTheLimit() throws Exception {
    ArchiveStream stream = new ArchiveStream(output, 4, -1);
    stream.append(0, new byte[] { 1, 2 });
    assertThrows(IOException.class, () -> stream.append(0, new byte[] { 1, 2 })); // repeated
    assertThrows(IOException.class, () -> stream.append(3, new byte[] { 4 })); // skipped
    assertThrows(IOException.class, () -> stream.append(2, new byte[0]));
    assertThrows(IOException.class, () -> stream.append(2, new byte[3])); // past the limit
    assertThrows(IOException.class, () -> new ArchiveStream(output, ArchiveStream.MAX_ARCHIVE, -1).append(0, new byte[ArchiveStream.CHUNK + 1]));
    stream.append(2, new byte[] { 3 });
    stream.finish();
    assertArrayEquals(new byte[] { 1, 2, 3 }, output.toByteArray());
    assertTrue(closed);
    assertThrows(IOException.class, () -> stream.append(3, new byte[] { 4 }));
  }

  @Test
  public void requiresValidBoundsAndExactlyTheExpectedTotal() throws Exception {
    assertThrows(IOException.class, () -> new ArchiveStream(output, -1, -1));
    assertThrows(IOException.class, () -> new ArchiveStream(output, ArchiveStream.MAX_ARCHIVE + 1, -1));
    assertThrows(IOException.class, () -> new ArchiveStream(output, 4, 5));
    assertThrows(IOException.class, () -> new ArchiveStream(output, 4, -2));
    ArchiveStream stream = new ArchiveStream(output, 3, 3);
    stream.append(0, new byte[] { 1, 2 });
    assertEquals("Incomplete output", assertThrows(IOException.class, stream::finish).getMessage());
    stream.append(2, new byte[] { 3 });
    stream.finish();
    assertThrows(IOException.class, stream::finish);
  }

  @Test
  public void abortClosesTheOutput() throws Exception {
    ArchiveStream stream = new ArchiveStream(output, 3, 3);
    stream.abort();
    assertTrue(closed);
    assertThrows(IOException.class, () -> stream.append(0, new byte[] { 1 }));
  }

  @Test
  public void pathPartsRefusesUnsafePaths() throws Exception {
    assertArrayEquals(new String[] { "a", "b.txt" }, ArchiveStream.pathParts("a/b.txt"));
    for (String path : new String[] { null, "", "../x", "a/./b", "a//b", "a/b/", "/a", "C:x", "a\\b", "a\u0000b", "a\u007fb",
        "x".repeat(256), "a/".repeat(512) + "b" }) {
      assertThrows(path, IOException.class, () -> ArchiveStream.pathParts(path));
    }
  }
}
