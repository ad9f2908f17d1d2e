/*
 * Registers both storage plugins before super.onCreate starts the bridge, so the web layer can
 * reach them.
 */
package app.telsarix.simmytronicsencryptdebug;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(LiftFilesPlugin.class);
    registerPlugin(LiftArchivePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
