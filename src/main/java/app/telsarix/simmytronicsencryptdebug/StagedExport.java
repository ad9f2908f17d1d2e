/*
 * Stages an export in a temp file of declared size. Bytes are appended in strict offset order,
 * complete checks both the counter and the file length, copyTo streams the file out, and close
 * deletes it.
 */
package app.telsarix.simmytronicsencryptdebug;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class StagedExport implements Closeable {
  static final int CHUNK_BYTES = 196608; // decoded size of a 256 KiB Base64 chunk
  static final long MAX_FILE_BYTES = 64L * 1024 * 1024;

  private final File file;
  private final long expected;
  private long written;
  private boolean closed;

  StagedExport(File dir, long expected) throws IOException {
    if (expected < 0 || expected > MAX_FILE_BYTES) throw new IOException("Invalid output size");
    this.expected = expected;
    file = File.createTempFile("lift-export-", ".tmp", dir);
  }

  void append(long offset, byte[] bytes) throws IOException {
    // After 100 bytes the next offset must be 100, and no chunk may push the total past expected.
    if (closed || offset != written || bytes.length == 0 || bytes.length > CHUNK_BYTES || written + bytes.length > expected) {
      throw new IOException("Invalid or out-of-order chunk");
    }
    // Each chunk reopens the file in append mode and closes it again, so no handle stays open
    // between calls.
    try (FileOutputStream output = new FileOutputStream(file, true)) {
      output.write(bytes);
    }
    written += bytes.length;
  }

  boolean complete() {
    // The file's size on disk must match as well as the counter.
    return !closed && written == expected && file.length() == expected;
  }

  void copyTo(OutputStream output) throws IOException {
    if (!complete()) throw new IOException("Incomplete save");
    try (FileInputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[64 * 1024];
      long copied = 0;
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
        copied += read;
      }
      output.flush();
      // Checks the bytes actually read, in case the file changed after complete was checked.
      if (copied != expected) throw new IOException("Incomplete output");
    }
  }

  @Override
  public void close() {
    closed = true;
    file.delete();
  }
}
