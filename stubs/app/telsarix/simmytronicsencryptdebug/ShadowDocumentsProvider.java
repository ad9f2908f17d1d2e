package app.telsarix.simmytronicsencryptdebug;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the system's path from ContentResolver.query to a storage provider: Robolectric's ContentResolver calls
 * the 5-argument query, which DocumentsProvider refuses ("Pre-Android-O query format not supported"), so this
 * forwards it to the Bundle form that the system calls.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
  @RealObject private DocumentsProvider provider;

  @Implementation
  protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return provider.query(uri, projection, (Bundle) null, null);
  }
}
