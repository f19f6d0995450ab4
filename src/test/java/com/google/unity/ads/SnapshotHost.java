package com.google.unity.ads;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.json.Json;

/**
 * Example host: does a web view's part for the snapshot script, with Debian's headless Chromium
 * driven through Selenium. The tests drive the script through it too.
 */
public final class SnapshotHost implements AutoCloseable {
  private static final String USAGE =
      "usage: ad OUT.png WIDTH HEIGHT HEADLINE CALL_TO_ACTION"
          + " [APP_INSTALL_IMAGE|- [IMAGE_AD_IMAGE]] | html OUT.png PAGE.html";
  private static final long TIMEOUT_MILLIS = 30_000;

  // Hands each bridge call's JSON to a queue that Java drains; the webkit channel is left unset.
  private static final String LOAD_PAGE =
      "document.open(); document.write(arguments[0]); document.close();"
          + "const script = document.createElement('script'); script.text = arguments[1];"
          + "document.head.appendChild(script);"
          + "window.hostMessages = []; window.unityNativeAd = {};"
          + "for (const f of ['onAdRendered', 'onLog', 'onHtmlRendered'])"
          + "  window.unityNativeAd[f] = json => hostMessages.push([f, json]);";

  /** One call of the script into the host: the bridge function called and the JSON given. */
  record Message(String function, String json) {
    Map<String, Object> fields() {
      return new Json().toType(json, Json.MAP_TYPE);
    }
  }

  private final ChromeDriver driver;

  public SnapshotHost() {
    ChromeOptions options = new ChromeOptions();
    options.setBinary("/usr/bin/chromium");
    options.addArguments("--headless", "--no-sandbox", "--disable-gpu",
        "--host-resolver-rules=MAP * ~NOTFOUND", "--disable-background-networking",
        "--disable-component-update", "--disable-sync", "--no-first-run");
    ChromeDriverService service = new ChromeDriverService.Builder()
        .usingDriverExecutable(new File("/usr/bin/chromedriver")).build();
    driver = new ChromeDriver(service, options);
  }

  /** Calls the script's renderSnapshotAd and returns its messages, the rendered ad last. */
  public List<Message> renderSnapshotAd(int width, int height, String appInstallImageSrc,
      String appInstallImageUrl, String imageAdImageSrc, String imageAdImageUrl, String headline,
      String callToAction) {
    return run("", "renderSnapshotAd(...arguments)", width, height, appInstallImageSrc,
        appInstallImageUrl, imageAdImageSrc, imageAdImageUrl, headline, callToAction);
  }

  /** Writes the HTML into the page, then tells the script it rendered and asks for its image. */
  public List<Message> snapshotHtml(String html) {
    return run(html, "notifyHTMLRenderCompletion(); getHTMLImage();");
  }

  /** Loads the HTML and the script into a new page, runs the call, waits for the image. */
  List<Message> run(String html, String call, Object... args) {
    driver.get("about:blank");
    driver.executeScript(LOAD_PAGE, html, UnitySnapshotSources.getConcatenatedString());
    driver.executeScript(call, args);
    List<Message> messages = new ArrayList<>();
    long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
    while (messages.isEmpty()
        || !"templateRendered".equals(messages.get(messages.size() - 1).fields().get("event"))) {
      if (System.currentTimeMillis() > deadline) {
        throw new IllegalStateException("No image reported; messages: " + messages);
      }
      for (Object o : (List<?>) driver.executeScript("return hostMessages.splice(0);")) {
        List<?> pair = (List<?>) o;
        messages.add(new Message((String) pair.get(0), (String) pair.get(1)));
      }
    }
    return messages;
  }

  /** The PNG bytes of a rendered image's data URL. */
  static byte[] png(Message rendered) {
    String image = (String) rendered.fields().get("imageString");
    return Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1));
  }

  @Override
  public void close() {
    driver.quit();
  }

  public static void main(String[] args) throws Exception {
    boolean ad = args.length >= 6 && args.length <= 8 && args[0].equals("ad");
    if (!ad && !(args.length == 3 && args[0].equals("html"))) {
      usage();
    }
    int width = 0;
    int height = 0;
    if (ad) {
      try {
        width = Integer.parseInt(args[2]);
        height = Integer.parseInt(args[3]);
      } catch (NumberFormatException e) {
        usage();
      }
    }
    List<Message> messages;
    try (SnapshotHost host = new SnapshotHost()) {
      messages = ad
          ? host.renderSnapshotAd(width, height, dataUrl(args, 6), null, dataUrl(args, 7), null,
              args[4], args[5])
          : host.snapshotHtml(Files.readString(Path.of(args[2])));
    }
    messages.forEach(m -> System.out.println(m.function() + ": " + m.json()));
    Message rendered = messages.get(messages.size() - 1);
    if (!Boolean.TRUE.equals(rendered.fields().get("didRenderSuccessfully"))) {
      System.exit(1);
    }
    Files.write(Path.of(args[1]), png(rendered));
    System.out.println("wrote " + args[1]);
  }

  private static void usage() {
    System.err.println(USAGE);
    System.exit(2);
  }

  /** The image file named by args[index] as a data: URL; null where it is not given, empty or -. */
  private static String dataUrl(String[] args, int index) throws Exception {
    if (index >= args.length || args[index].isEmpty() || args[index].equals("-")) {
      return null;
    }
    Path file = Path.of(args[index]);
    return "data:" + Files.probeContentType(file) + ";base64,"
        + Base64.getEncoder().encodeToString(Files.readAllBytes(file));
  }
}
