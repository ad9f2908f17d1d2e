package app.telsarix.simmytronicsencryptdebug;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.PrintStream;

/**
 * Does the host's part around MainActivity under Robolectric: starts it with the real Capacitor bridge, sends the web
 * page's calls as JSON messages through the bridge's MessageHandler, and answers the Intents that the plugins start
 * as the system picker would, from the stand-in provider's folder.
 */
final class Host {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  /** Where each call and reply is printed, if anywhere. */
  PrintStream log;
  private final ShadowWebView webView;
  private final MessageHandler handler;
  private int callbackId;

  Host(File folder) {
    FolderDocumentsProvider.folder = folder;
    ProviderInfo provider = new ProviderInfo();
    provider.authority = FolderDocumentsProvider.AUTHORITY;
    provider.exported = true;
    provider.grantUriPermissions = true;
    provider.readPermission = provider.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
    Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(provider);
    // A device's WebView package, which Capacitor checks before it loads the page.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = shadowOf(activity.getBridge().getWebView());
    handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
  }

  /** Sends a call as @capacitor/core's JavaScript does, and returns its callbackId. */
  String send(String pluginId, String methodName, JSONObject options) throws Exception {
    String id = String.valueOf(++callbackId);
    if (log != null) {
      JSONObject shown = new JSONObject(options.toString());
      if (shown.has("base64")) shown.put("base64", "(" + shown.getString("base64").length() + " characters)");
      log.println(pluginId + "." + methodName + " " + shown);
    }
    handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
      .put("methodName", methodName).put("options", options).toString());
    return id;
  }

  /** Waits for the bridge's reply to a call: {success: true, data} or {success: false, error: {message}}. */
  JSONObject reply(String id) throws Exception {
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(2)) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = webView.getLastEvaluatedJavascript();
      if (script == null || !script.startsWith("window.Capacitor.fromNative(")) continue;
      JSONObject reply = new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1));
      if (!id.equals(reply.getString("callbackId"))) continue;
      if (log != null) log.println("  -> " + reply);
      return reply;
    }
    throw new AssertionError("No reply to call " + id);
  }

  JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    return reply(send(pluginId, methodName, options));
  }

  /** A call that opens the system picker, answered as the picker would. */
  JSONObject callPicking(String pluginId, String methodName, JSONObject options) throws Exception {
    String id = send(pluginId, methodName, options);
    Intent intent = started();
    answer(intent, choose(intent));
    return reply(id);
  }

  /** The message of a refused call's reply. */
  static String error(JSONObject reply) throws Exception {
    return reply.getJSONObject("error").getString("message");
  }

  /** Options from key, value pairs. */
  static JSONObject options(Object... pairs) throws Exception {
    JSONObject options = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
    return options;
  }

  /** Waits for the Intent that a plugin started for its result. */
  Intent started() throws Exception {
    ShadowActivity shadow = shadowOf(activity);
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(2)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (shadow.peekNextStartedActivityForResult() != null) return shadow.getNextStartedActivityForResult().intent;
    }
    throw new AssertionError("No Intent started");
  }

  /** What the system picker gives: a tree Uri of the folder, or a new document in it named by EXTRA_TITLE. */
  Uri choose(Intent intent) throws Exception {
    if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction())) {
      return DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, ".");
    }
    return DocumentsContract.createDocument(activity.getContentResolver(),
      DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "."), intent.getType(),
      intent.getStringExtra(Intent.EXTRA_TITLE));
  }

  /** Gives the picker's answer as the started Intent's result; a null Uri is a cancelled picker. */
  void answer(Intent intent, Uri chosen) {
    if (log != null) log.println("  picker: " + intent.getAction() + " -> " + chosen);
    shadowOf(activity).receiveResult(intent, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
      chosen == null ? null : new Intent().setData(chosen));
  }
}
