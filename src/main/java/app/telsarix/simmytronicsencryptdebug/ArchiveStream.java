/*
 * Wraps an output stream so bytes arrive only as in-order chunks, stay under a size limit and,
 * when an exact total is given, add up to it. finish flushes and closes the stream only once that
 * total is met, while abort closes it without checks. pathParts splits a slash-separated relative
 * path into checked name segments.
 */
package app.telsarix.simmytronicsencryptdebug;

import java.io.IOException;
import java.io.OutputStream;

final class ArchiveStream {
  static final int CHUNK = 192 * 1024;
  static final long MAX_ARCHIVE = 24L * 1024 * 1024 * 1024;
  static final long MAX_PAYLOAD = 5L * 1024 * 1024 * 1024;
  private final OutputStream output;
  private final long limit;
  private final long expected;
  private long written;
  private boolean closed;

  ArchiveStream(OutputStream output, long limit, long expected) throws IOException {
    // An expected value of -1 turns off the exact-total check; any other value must be between 0
    // and the limit.
    if (limit < 0 || limit > MAX_ARCHIVE || expected < -1 || expected > limit) throw new IOException("Invalid stream bounds");
    this.output = output;
    this.limit = limit;
    this.expected = expected;
  }

  /**
   * The offset must equal the bytes written so far, so after two full 196608-byte chunks the next
   * offset must be 393216.
   */
  void append(long offset, byte[] chunk) throws IOException {
    if (closed || offset != written || chunk.length == 0 || chunk.length > CHUNK ||
      written + chunk.length > limit || expected >= 0 && written + chunk.length > expected) {
      throw new IOException("Invalid or out-of-order output chunk");
    }
    output.write(chunk);
    written += chunk.length;
  }

  void finish() throws IOException {
    if (closed || expected >= 0 && written != expected) throw new IOException("Incomplete output");
    try {
      output.flush();
    } finally {
      closed = true;
      output.close();
    }
  }

  void abort() throws IOException {
    if (!closed) {
      closed = true;
      output.close();
    }
  }

  static String[] pathParts(String path) throws IOException {
    if (path == null || path.isEmpty() || path.length() > 1024 || path.indexOf('\\') >= 0 || path.indexOf(':') >= 0) {
      throw new IOException("Unsafe relative path");
    }
    for (int i = 0; i < path.length(); i++) if (path.charAt(i) < 0x20 || path.charAt(i) == 0x7f) {
      throw new IOException("Unsafe relative path");
    }
    // The -1 split limit keeps trailing empty segments, so "a/" yields ["a", ""] and the empty
    // part is rejected below.
    String[] parts = path.split("/", -1);
    for (String part : parts) {
      if (part.isEmpty() || part.equals(".") || part.equals("..") || part.length() > 255) throw new IOException("Unsafe relative path");
    }
    return parts;
  }
}
