/*
 * Capacitor plugin that saves one file by staging it in the app cache and then copying it to a
 * location picked in the system save dialog. beginSave creates the staged file and returns a
 * token, and appendSave adds Base64 chunks in order. finishSave checks completeness, sets
 * finishing and opens the dialog, then fileCreated copies the file on a background thread through
 * copyToDestination. cleanup deletes the staged file and clears all session fields.
 */
package app.telsarix.simmytronicsencryptdebug;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.OutputStream;
import java.util.UUID;

@CapacitorPlugin(name = "LiftFiles")
public class LiftFilesPlugin extends Plugin {
  private StagedExport staged;
  private String token;
  private String filename;
  private String mime;
  /**
   * Set once the save dialog opens; it blocks further appends and a second finishSave.
   */
  private boolean finishing;

  /**
   * A call belongs to the session only while a staged file exists and its token matches.
   */
  private boolean matches(PluginCall call) {
    return staged != null && token != null && token.equals(call.getString("token"));
  }

  private synchronized void cleanup() {
    if (staged != null) staged.close();
    staged = null;
    token = null;
    filename = null;
    mime = null;
    finishing = false;
  }

  @Override
  public void load() {
    // Deletes staged files left in the cache by earlier runs, matched by the prefix and suffix
    // that StagedExport gives its temp files.
    File[] orphans = getContext().getCacheDir().listFiles((dir, name) -> name.startsWith("lift-export-") && name.endsWith(".tmp"));
    if (orphans != null) for (File orphan : orphans) orphan.delete();
  }

  @PluginMethod
  public synchronized void beginSave(PluginCall call) {
    if (staged != null) {
      call.reject("Another save is already open.");
      return;
    }
    Integer byteLength = call.getInt("byteLength");
    // byteLength is read as an int and must fall within 0 to 64 MiB.
    if (byteLength == null || byteLength < 0 || byteLength > StagedExport.MAX_FILE_BYTES) {
      call.reject("Invalid or oversized output.");
      return;
    }
    try {
      staged = new StagedExport(getContext().getCacheDir(), byteLength);
      token = UUID.randomUUID().toString();
      filename = call.getString("filename", "Simmytronics.smtlift").replaceAll("[/\\\\]", "_");
      // Keeps only the type before any parameters, and falls back to application/octet-stream
      // unless it is a plain type/subtype.
      String requestedMime = call.getString("mime", "application/octet-stream").split(";")[0].trim();
      mime = requestedMime.matches("[A-Za-z0-9!#$&^_.+\\-]+/[A-Za-z0-9!#$&^_.+\\-]+")
        ? requestedMime : "application/octet-stream";
      JSObject response = new JSObject();
      response.put("token", token);
      call.resolve(response);
    } catch (Exception e) {
      cleanup();
      call.reject("Unable to prepare the save. Check available device storage.");
    }
  }

  @PluginMethod
  public synchronized void appendSave(PluginCall call) {
    if (!matches(call) || finishing) {
      call.reject("Save session is not active.");
      return;
    }
    String encoded = call.getString("base64");
    Integer offset = call.getInt("offset");
    // (196608+2)/3*4 = 262144 characters, the Base64 length of one full chunk.
    int maxEncodedLength = ((StagedExport.CHUNK_BYTES + 2) / 3) * 4;
    if (encoded == null || encoded.length() > maxEncodedLength || offset == null) {
      call.reject("Invalid or out-of-order save chunk.");
      return;
    }
    try {
      byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
      staged.append(offset, bytes);
      call.resolve();
    } catch (Exception e) {
      // Any chunk failure, including a wrong offset, discards the whole staged file.
      cleanup();
      call.reject("Unable to stage the file. Check available device storage.");
    }
  }

  @PluginMethod
  public synchronized void finishSave(PluginCall call) {
    if (!matches(call) || finishing) {
      call.reject("Save session is not active.");
      return;
    }
    // An incomplete staged file ends the session before any dialog opens.
    if (!staged.complete()) {
      cleanup();
      call.reject("Save was incomplete. Your universe is still open.");
      return;
    }
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType(mime);
    intent.putExtra(Intent.EXTRA_TITLE, filename);
    finishing = true;
    try {
      startActivityForResult(call, intent, "fileCreated");
    } catch (Exception e) {
      cleanup();
      call.reject("Unable to open the system save dialog.");
    }
  }

  @PluginMethod
  public synchronized void abortSave(PluginCall call) {
    if (matches(call)) cleanup();
    call.resolve();
  }

  @ActivityCallback
  private void fileCreated(PluginCall call, ActivityResult result) {
    if (call == null) {
      cleanup();
      return;
    }
    // The token is checked again because abortSave or destroy may have cleared the session while
    // the dialog was open.
    if (!matches(call)) {
      call.reject("The save session was interrupted. Your universe has not been overwritten.");
      return;
    }
    // Cancelling the dialog ends the session and resolves with saved false instead of rejecting.
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
      cleanup();
      JSObject response = new JSObject();
      response.put("saved", false);
      call.resolve(response);
      return;
    }
    Uri destination = result.getData().getData();
    execute(() -> copyToDestination(call, destination));
  }

  /**
   * Clears state only if it still belongs to this session, so a session begun meanwhile is left
   * alone.
   */
  private synchronized void cleanupSession(StagedExport session) {
    if (staged == session) cleanup();
  }

  private void copyToDestination(PluginCall call, Uri destination) {
    StagedExport session;
    // The session is captured under the lock and then copied outside it, so other calls are not
    // blocked during the copy.
    synchronized (this) { session = matches(call) ? staged : null; }
    try {
      if (session == null) throw new Exception("Save session closed");
      try (OutputStream output = getContext().getContentResolver().openOutputStream(destination, "wt")) {
        if (output == null) throw new Exception("No output stream");
        session.copyTo(output);
      }
      cleanupSession(session);
      JSObject response = new JSObject();
      response.put("saved", true);
      call.resolve(response);
    } catch (Exception e) {
      // The staged file is deleted on failure too, so retrying means staging the data again.
      cleanupSession(session);
      call.reject("The file could not be saved completely. Retry saving; your universe remains open.");
    }
  }

  @Override
  protected synchronized void handleOnDestroy() {
    cleanup();
    super.handleOnDestroy();
  }
}
