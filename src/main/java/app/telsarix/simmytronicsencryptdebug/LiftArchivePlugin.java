/*
 * Capacitor plugin that writes recovered data through the system document picker, either into one
 * archive file or into a new folder of files. chooseArchive or chooseFolder marks a session active
 * and opens the picker. chosen then hands off to prepare on a background thread, which opens the
 * destination and returns a random token that later calls must echo. In archive mode, append
 * writes to one stream until finish. In folder mode, each file runs beginEntry, then append calls,
 * then endEntry, with created directories cached by path.
 */
package app.telsarix.simmytronicsencryptdebug;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@CapacitorPlugin(name = "LiftArchive")
public class LiftArchivePlugin extends Plugin {
  /**
   * True in folder mode and false in single-archive mode; it selects which calls are accepted.
   */
  private boolean folder;
  private boolean active;
  /**
   * Random per session and null until prepare succeeds, so require rejects calls made while the
   * picker is still showing.
   */
  private String token;
  private Uri root;
  private ArchiveStream stream;
  /**
   * Running total of declared entry sizes in folder mode, capped by MAX_PAYLOAD across all entries
   * of the session.
   */
  private long recoveredBytes;
  /**
   * Maps a slash-joined directory prefix to its created document, and the empty prefix maps to the
   * recovery folder itself.
   */
  private final Map<String, Uri> directories = new HashMap<>();

  /**
   * Window flags must change on the UI thread, while prepare and destroy cleanup run through
   * execute.
   */
  private void keepScreen(boolean enabled) {
    Activity activity = getActivity();
    if (activity == null) return;
    activity.runOnUiThread(() -> {
      if (enabled && !activity.isFinishing()) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    });
  }

  private void require(PluginCall call) throws IOException {
    if (!active || token == null || !token.equals(call.getString("token"))) throw new IOException("Archive session is not active");
  }

  /**
   * Accepts only finite, non-negative, whole JSON numbers up to MAX_ARCHIVE, so 3.5, -1 or a
   * string is rejected and the cast to long drops no fraction.
   */
  private static long number(PluginCall call, String name) throws IOException {
    Object value = call.getData().opt(name);
    if (!(value instanceof Number)) throw new IOException("Invalid numeric field");
    double number = ((Number) value).doubleValue();
    if (!Double.isFinite(number) || number != Math.rint(number) || number < 0 || number > ArchiveStream.MAX_ARCHIVE) {
      throw new IOException("Invalid numeric field");
    }
    return (long) number;
  }

  /**
   * Returns false if closing the stream or deleting the root document failed, but every field is
   * reset either way, so the session always ends. With delete false, as on a normal finish, the
   * written output is kept.
   */
  private boolean cleanup(boolean delete) {
    boolean removed = true;
    try {
      if (stream != null) stream.abort();
    } catch (Exception e) {
      removed = false;
    }
    stream = null;
    if (delete && root != null) {
      try {
        removed = DocumentsContract.deleteDocument(getContext().getContentResolver(), root) && removed;
      } catch (Exception e) {
        removed = false;
      }
    }
    root = null;
    active = false;
    token = null;
    directories.clear();
    recoveredBytes = 0;
    keepScreen(false);
    return removed;
  }

  private void error(PluginCall call, Exception e) {
    call.reject(e.getMessage() == null ? "Archive storage operation failed." : e.getMessage());
  }

  @PluginMethod
  public synchronized void chooseArchive(PluginCall call) {
    // active is set before the picker opens, so a second choose call is refused while the picker
    // is showing.
    if (active) {
      call.reject("Another archive job is already active.");
      return;
    }
    active = true;
    folder = false;
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("application/octet-stream");
    // Slashes and backslashes in the suggested title become underscores.
    intent.putExtra(Intent.EXTRA_TITLE, call.getString("filename", "Simmytronics.smtbundle").replaceAll("[/\\\\]", "_"));
    try { startActivityForResult(call, intent, "chosen"); }
    catch (Exception e) { cleanup(true); error(call, e); }
  }

  @PluginMethod
  public synchronized void chooseFolder(PluginCall call) {
    if (active) {
      call.reject("Another archive job is already active.");
      return;
    }
    active = true;
    folder = true;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    try { startActivityForResult(call, intent, "chosen"); }
    catch (Exception e) { cleanup(true); error(call, e); }
  }

  @ActivityCallback
  private void chosen(PluginCall call, ActivityResult result) {
    // A null call means the saved call could not be restored, so the session is dropped with
    // nothing to answer.
    if (call == null) {
      cleanup(true);
      return;
    }
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
      cleanup(true);
      call.reject("Destination selection cancelled.");
      return;
    }
    Uri selected = result.getData().getData();
    // Creating the folder or opening the stream moves off the callback thread through execute.
    execute(() -> prepare(call, selected));
  }

  private synchronized void prepare(PluginCall call, Uri selected) {
    try {
      // active is false if the session was cleaned up, for example by destroy, between picking and
      // this step.
      if (!active) throw new IOException("Archive session was interrupted. Choose the destination again.");
      if (!folder && DocumentsContract.isTreeUri(selected)) throw new IOException("Choose an archive file, not a folder.");
      if (folder) {
        // Builds a document URI for the tree's top document so the recovery folder can be created
        // inside it.
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(selected, DocumentsContract.getTreeDocumentId(selected));
        String name = "Simmytronics-recovered-" + UUID.randomUUID();
        root = DocumentsContract.createDocument(getContext().getContentResolver(), parent, DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (root == null) throw new IOException("Storage provider cannot create the recovery folder.");
        directories.put("", root);
      } else {
        root = selected;
        // "wt" opens the document for writing and truncates any existing content.
        OutputStream output = getContext().getContentResolver().openOutputStream(root, "wt");
        if (output == null) throw new IOException("Storage provider cannot open the archive.");
        // Only the 24 GiB limit applies here, because -1 disables the exact-total check.
        stream = new ArchiveStream(output, ArchiveStream.MAX_ARCHIVE, -1);
      }
      token = UUID.randomUUID().toString();
      keepScreen(true);
      JSObject response = new JSObject();
      response.put("token", token);
      response.put("name", "Simmytronics-recovered");
      call.resolve(response);
    } catch (Exception e) {
      cleanup(true);
      error(call, e);
    }
  }

  /**
   * Creates a child document and reads back its display name; if the provider stored a different
   * name, for example on a clash, this throws instead of keeping the altered name.
   */
  private Uri create(Uri parent, String name, String mime) throws Exception {
    Uri uri = DocumentsContract.createDocument(getContext().getContentResolver(), parent, mime, name);
    if (uri == null) throw new IOException("Storage provider could not create " + name);
    try (Cursor cursor = getContext().getContentResolver().query(uri, new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
      if (cursor == null || !cursor.moveToFirst() || !name.equals(cursor.getString(0))) {
        throw new IOException("Storage provider changed a filename. Use another destination to preserve names exactly.");
      }
    }
    return uri;
  }

  @PluginMethod
  public synchronized void beginEntry(PluginCall call) {
    try {
      require(call);
      // Only valid in folder mode, and the previous entry must already be closed by endEntry.
      if (!folder || stream != null) throw new IOException("A recovered file is already open.");
      long size = number(call, "size");
      // Checks both the single size and the running total, so 3 GiB already recovered plus a 2.5
      // GiB entry is refused.
      if (size > ArchiveStream.MAX_PAYLOAD || recoveredBytes + size > ArchiveStream.MAX_PAYLOAD) {
        throw new IOException("Recovered payload exceeds 5 GiB.");
      }
      String[] parts = ArchiveStream.pathParts(call.getString("path"));
      Uri parent = root;
      String prefix = "";
      // Walks every segment but the last, creating each missing directory once and reusing cached
      // ones. For "a/b/c.txt" it looks up "a" and then "a/b" before creating c.txt in "a/b".
      for (int i = 0; i + 1 < parts.length; i++) {
        prefix = prefix.isEmpty() ? parts[i] : prefix + "/" + parts[i];
        Uri directory = directories.get(prefix);
        if (directory == null) {
          directory = create(parent, parts[i], DocumentsContract.Document.MIME_TYPE_DIR);
          directories.put(prefix, directory);
        }
        parent = directory;
      }
      // Parameters after ";" are dropped, and anything that is not a plain type/subtype token
      // falls back to application/octet-stream.
      String mime = call.getString("mime", "application/octet-stream").split(";")[0];
      if (!mime.matches("[A-Za-z0-9!#$&^_.+\\-]+/[A-Za-z0-9!#$&^_.+\\-]+")) mime = "application/octet-stream";
      Uri file = create(parent, parts[parts.length - 1], mime);
      OutputStream output = getContext().getContentResolver().openOutputStream(file, "wt");
      if (output == null) throw new IOException("Unable to open the recovered file.");
      // Limit and expected both equal the declared size, so endEntry fails unless exactly that
      // many bytes were appended.
      stream = new ArchiveStream(output, size, size);
      // The size is counted when the entry opens, not as bytes arrive.
      recoveredBytes += size;
      call.resolve();
    } catch (Exception e) { error(call, e); }
  }

  @PluginMethod
  public synchronized void append(PluginCall call) {
    try {
      require(call);
      String data = call.getString("base64");
      // Caps the Base64 length at what one CHUNK encodes to: (196608+2)/3*4 = 262144 characters.
      if (stream == null || data == null || data.length() > ((ArchiveStream.CHUNK + 2) / 3) * 4) {
        throw new IOException("Invalid output chunk.");
      }
      stream.append(number(call, "offset"), Base64.decode(data, Base64.NO_WRAP));
      call.resolve();
    } catch (Exception e) { error(call, e); }
  }

  @PluginMethod
  public synchronized void endEntry(PluginCall call) {
    try {
      require(call);
      if (!folder || stream == null) throw new IOException("No recovered file is open.");
      stream.finish();
      stream = null;
      call.resolve();
    } catch (Exception e) { error(call, e); }
  }

  @PluginMethod
  public synchronized void finish(PluginCall call) {
    try {
      require(call);
      // In folder mode every entry must already be ended. In archive mode the single stream is
      // finished here, which checks, flushes and closes it.
      if (folder && stream != null) throw new IOException("Recovered file is incomplete.");
      if (!folder) {
        if (stream == null) throw new IOException("No archive is open.");
        stream.finish();
        stream = null;
      }
      // Passing false resets the session but keeps the written output.
      cleanup(false);
      call.resolve();
    } catch (Exception e) { error(call, e); }
  }

  @PluginMethod
  public synchronized void abort(PluginCall call) {
    try {
      require(call);
      // Rejects when the partial output could not be closed or deleted, even though the session is
      // already reset.
      if (cleanup(true)) call.resolve();
      else call.reject("Storage provider could not delete the partial output. Delete it manually.");
    } catch (Exception e) { error(call, e); }
  }

  @Override
  protected void handleOnDestroy() {
    // Cleanup runs on a background thread under the plugin lock, so deleting the output happens
    // off the calling thread.
    execute(() -> { synchronized (this) { cleanup(true); } });
    super.handleOnDestroy();
  }
}
