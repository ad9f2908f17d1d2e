package app.telsarix.simmytronicsencryptdebug;

import static app.telsarix.simmytronicsencryptdebug.Host.options;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The start: launches MainActivity and sends the calls that the web page would. Given a file, it saves it through
 * LiftFiles and writes it as one archive through LiftArchive; given a folder, it writes the files below it through
 * LiftArchive's folder mode. Surefire runs it only when named:
 * mvn -q test -Dtest=Start -Dinput=PATH -Doutput=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  private Host host;

  @Test
  public void start() throws Exception {
    Path input = Path.of(System.getProperty("input"));
    File output = new File(System.getProperty("output")).getAbsoluteFile();
    output.mkdirs();
    System.out.println("Output folder: " + output);
    host = new Host(output);
    host.log = System.out;
    if (Files.isDirectory(input)) {
      String token = data(host.callPicking("LiftArchive", "chooseFolder", options())).getString("token");
      List<Path> files;
      try (Stream<Path> walk = Files.walk(input)) {
        files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
      }
      for (Path file : files) {
        byte[] bytes = Files.readAllBytes(file);
        String path = input.relativize(file).toString().replace(File.separatorChar, '/');
        data(host.call("LiftArchive", "beginEntry", options("token", token, "path", path, "size", bytes.length,
          "mime", URLConnection.guessContentTypeFromName(path))));
        append("LiftArchive", "append", token, bytes);
        data(host.call("LiftArchive", "endEntry", options("token", token)));
      }
      data(host.call("LiftArchive", "finish", options("token", token)));
    } else {
      byte[] bytes = Files.readAllBytes(input);
      String name = input.getFileName().toString();
      String token = data(host.call("LiftFiles", "beginSave", options("byteLength", bytes.length, "filename", name,
        "mime", URLConnection.guessContentTypeFromName(name)))).getString("token");
      append("LiftFiles", "appendSave", token, bytes);
      data(host.callPicking("LiftFiles", "finishSave", options("token", token)));
      token = data(host.callPicking("LiftArchive", "chooseArchive", options("filename", name + ".smtbundle")))
        .getString("token");
      append("LiftArchive", "append", token, bytes);
      data(host.call("LiftArchive", "finish", options("token", token)));
    }
  }

  /** Sends the bytes as the web side does: Base64 chunks of at most 196,608 bytes each, in order. */
  private void append(String pluginId, String methodName, String token, byte[] bytes) throws Exception {
    for (int offset = 0; offset < bytes.length; offset += StagedExport.CHUNK_BYTES) {
      byte[] chunk = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + StagedExport.CHUNK_BYTES));
      data(host.call(pluginId, methodName, options("token", token, "offset", offset,
        "base64", Base64.getEncoder().encodeToString(chunk))));
    }
  }

  /** The data of a successful reply; a refusal ends the start. */
  private static JSONObject data(JSONObject reply) throws Exception {
    if (!reply.getBoolean("success")) throw new IllegalStateException(Host.error(reply));
    return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
  }
}
