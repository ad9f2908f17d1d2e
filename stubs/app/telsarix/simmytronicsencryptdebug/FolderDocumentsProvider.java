/*
 * Maps each document id to a path under the static folder that Host sets and serves query, open,
 * create and delete on real files, so tests can read what the plugins wrote.
 */
package app.telsarix.simmytronicsencryptdebug;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Stand-in for the system's storage provider, backed by a plain folder: a document id is the path relative to it,
 * "." for the folder itself. Only the members that the plugins' calls reach do any work.
 */
public class FolderDocumentsProvider extends DocumentsProvider {
  static final String AUTHORITY = "app.telsarix.simmytronicsencryptdebug.documents";
  static File folder;

  private static File file(String id) {
    return new File(folder, id);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
    File file = file(id);
    if (!file.exists()) throw new FileNotFoundException(id);
    String mime = file.isDirectory() ? Document.MIME_TYPE_DIR : URLConnection.guessContentTypeFromName(file.getName());
    MatrixCursor cursor = new MatrixCursor(projection);
    cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
      .add(Document.COLUMN_MIME_TYPE, mime == null ? "application/octet-stream" : mime);
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
  }

  /**
   * On a name that exists it renames, "name (1).ext", as real providers do.
   */
  @Override
  public String createDocument(String parentId, String mime, String displayName) throws FileNotFoundException {
    boolean directory = Document.MIME_TYPE_DIR.equals(mime);
    int dot = directory ? -1 : displayName.lastIndexOf('.');
    String base = dot > 0 ? displayName.substring(0, dot) : displayName;
    String extension = dot > 0 ? displayName.substring(dot) : "";
    String name = displayName;
    for (int n = 1; file(parentId + "/" + name).exists(); n++) name = base + " (" + n + ")" + extension;
    File file = file(parentId + "/" + name);
    try {
      if (!(directory ? file.mkdir() : file.createNewFile())) throw new IOException();
    } catch (IOException e) {
      throw new FileNotFoundException("Cannot create " + name + " in " + parentId);
    }
    return parentId + "/" + name;
  }

  @Override
  public void deleteDocument(String id) throws FileNotFoundException {
    if (!delete(file(id))) throw new FileNotFoundException("Cannot delete " + id);
  }

  private static boolean delete(File file) {
    File[] children = file.listFiles();
    if (children != null) for (File child : children) delete(child);
    return file.delete();
  }

  @Override
  public boolean isChildDocument(String parentId, String id) {
    return id.startsWith(parentId + "/");
  }

  @Override
  public Cursor queryRoots(String[] projection) {
    // A real provider returns a cursor of its roots here; this one always throws.
    throw new UnsupportedOperationException("The plugins never list roots");
  }

  @Override
  public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
    throw new UnsupportedOperationException("The plugins never list a folder");
  }
}
