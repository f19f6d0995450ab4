/*
 * Runs the joined snapshot script in one headless browser that all tests share, started before the
 * class and quit after it. Each test calls the host's renderSnapshotAd, snapshotHtml or run, then
 * checks the returned bridge messages. The last message is the final result, read through last,
 * and the onLog messages, read through logs, trace each step. Image inputs are black PNGs built in
 * memory and passed as data: URLs.
 */
package com.google.unity.ads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.unity.ads.SnapshotHost.Message;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Runs the joined script in headless Chromium through the example host. */
class SnapshotScriptTest {
  /**
   * Shared by every test; each host call first loads about:blank and reinjects the script, so a
   * test starts on a fresh page.
   */
  private static SnapshotHost host;

  @BeforeAll
  static void startBrowser() {
    host = new SnapshotHost();
  }

  @AfterAll
  static void stopBrowser() {
    host.close();
  }

  @Test
  void rendersAnAppInstallAdAsAPngAndLogsEachStep() throws IOException {
    // A 300x300 image in a 250x250 ad; the PNG read back must have the ad's size, not the image's.
    List<Message> messages = host.renderSnapshotAd(250, 250, pngDataUrl(300, 300), null, null,
        null, "Headline", "Install");
    Message rendered = messages.get(messages.size() - 1);
    assertEquals("onAdRendered", rendered.function());
    assertEquals("App Install Ad rendered successfully.", rendered.fields().get("log"));
    assertEquals(true, rendered.fields().get("didRenderSuccessfully"));
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(SnapshotHost.png(rendered)));
    assertEquals(250, image.getWidth());
    assertEquals(250, image.getHeight());
    // The first log names the template being tried before any step of it runs.
    assertEquals("Start rendering: App Install Ad", logs(messages).get(0));
  }

  @Test
  void notifiesHtmlRenderedThenSnapshotsThePage() throws IOException {
    List<Message> messages =
        host.snapshotHtml("<body style='margin: 0; background: rgb(255, 0, 0)'><p>Page</p></body>");
    // htmlRendered comes first because the call notifies render completion before it asks for the
    // image.
    assertEquals(new Message("onHtmlRendered", "{\"event\":\"htmlRendered\"}"), messages.get(0));
    Message rendered = messages.get(messages.size() - 1);
    assertEquals("Successfully got the ad image.", rendered.fields().get("log"));
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(SnapshotHost.png(rendered)));
    // A pixel 5 in from the bottom-right corner, away from the text, must be the body's red,
    // 0xFFFF0000 as ARGB.
    assertEquals(0xFFFF0000, image.getRGB(image.getWidth() - 5, image.getHeight() - 5));
  }

  /**
   * Shown by ratio: 1.0 and 1.1 pass as about square and 3.2 and 3.52 as about 32:10, while 1.11,
   * 2.87 and 5.0 fail, as do a zero width and negative sizes.
   */
  @ParameterizedTest(name = "{0}x{1}")
  @CsvSource({
    "250, 250, Text Ad rendered successfully.",
    "110, 100, Text Ad rendered successfully.",
    "320, 100, Text Ad rendered successfully.",
    "352, 100, Text Ad rendered successfully.",
    "111, 100, All ad templates failed to render.",
    "287, 100, All ad templates failed to render.",
    "500, 100, All ad templates failed to render.",
    "0, 100, All ad templates failed to render.",
    "-250, -250, All ad templates failed to render."
  })
  void acceptsOnlyAboutSquareOrAbout32To10AdSizes(int width, int height, String log) {
    // With no images given, only the text template can succeed.
    Map<String, Object> rendered = last(host.renderSnapshotAd(width, height, null, null, null, null,
        "Headline", "Learn more"));
    assertEquals(log, rendered.get("log"));
    // A failed render reports no image and a false success flag.
    if (log.startsWith("All")) {
      assertNull(rendered.get("imageString"));
      assertEquals(false, rendered.get("didRenderSuccessfully"));
    }
  }

  /**
   * The image's width over height picks the template: 1.5 gives landscape, 0.8 portrait, 1.49 the
   * 1:1 app install layout, and 3.01 is refused.
   */
  @ParameterizedTest(name = "{2}x{3} image in a {0}x{1} ad")
  @CsvSource({
    "250, 250, 150, 100, Image loaded for landscape image ad.",
    "320, 100, 80, 100, Image loaded for 32:10 portrait image ad.",
    "250, 250, 80, 100, Image loaded for portrait image ad.",
    "250, 250, 149, 100, Image loaded for 1:1 app install ad.",
    "250, 250, 301, 100, 'Failed to render: Image Ad. Error: Error: Unsupported image aspect "
        + "ratio.'"
  })
  void picksTheImageAdTemplateByTheImageShape(
      int width, int height, int imageWidth, int imageHeight, String log) throws IOException {
    List<Message> messages = host.renderSnapshotAd(width, height, null, null,
        pngDataUrl(imageWidth, imageHeight), null, "Headline", "Open");
    assertTrue(logs(messages).contains(log), () -> logs(messages).toString());
    // When the image ad is refused, rendering falls through to the text ad.
    assertEquals(log.startsWith("Failed") ? "Text Ad rendered successfully."
        : "Image Ad rendered successfully.", last(messages).get("log"));
  }

  /**
   * In a 250x250 ad with a 300x150 image, a one-line headline gives a 13.14px button top margin
   * and a wrapping headline gives 4.38px.
   */
  @ParameterizedTest(name = "{0}")
  @CsvSource({
    "Headline, 13.14px",
    "A headline long enough for two lines, 4.38px"
  })
  void spacesTheLandscapeImageAdByTheHeadlineLineCount(String headline, String buttonMargin)
      throws IOException {
    List<String> logs = logs(host.renderSnapshotAd(250, 250, null, null, pngDataUrl(300, 150),
        null, headline, "Open"));
    assertTrue(logs.stream().anyMatch(log -> log.startsWith("Mutation #10 button margin top")
        && log.endsWith("-> " + buttonMargin)), logs::toString);
  }

  @Test
  void usesTheGivenImageSourceBeforeItsUrlAndFetchesTheUrlOtherwise() throws IOException {
    // The image source and an unresolvable URL are both given; no fetch log means the source was
    // used.
    List<String> given = logs(host.renderSnapshotAd(250, 250, pngDataUrl(300, 300),
        "http://ads.invalid/icon.png", null, null, "Headline", "Install"));
    assertFalse(given.stream().anyMatch(log -> log.startsWith("Start fetching")), given::toString);

    // The data: URL is passed as the URL itself, so the fetch needs no network and the log echoes
    // it back.
    String url = pngDataUrl(300, 300);
    List<Message> fetched =
        host.renderSnapshotAd(250, 250, null, url, null, null, "Headline", "Install");
    assertTrue(logs(fetched).contains("Successfully fetched an image: " + url));
    assertEquals("App Install Ad rendered successfully.", last(fetched).get("log"));
  }

  /**
   * The app install image fails in three ways: a hostname the browser's resolver rules make
   * unresolvable, a non-image data type, and PNG data that fails to load in both ad shapes.
   */
  @ParameterizedTest(name = "{2} in a {0}x{1} ad")
  @CsvSource({
    "250, 250, http://ads.invalid/icon.png, Failed to fetch an image with error: TypeError",
    "250, 250, 'data:text/plain,icon', Unsupported image data type. Data type: text/plain.",
    "250, 250, 'data:image/png;base64,AAAA', Failed to load app install ad image.",
    "320, 100, 'data:image/png;base64,AAAA', Failed to load app install ad image."
  })
  void fallsThroughToTheNextTemplateWhenTheImageCannotBeFetchedOrLoaded(
      int width, int height, String url, String error) throws IOException {
    List<Message> messages = host.renderSnapshotAd(width, height, null, url,
        pngDataUrl(300, 300), null, "Headline", "Install");
    assertTrue(logs(messages).stream().anyMatch(
        log -> log.startsWith("Failed to render: App Install Ad.") && log.contains(error)),
        () -> logs(messages).toString());
    // The 300x300 image ad image then renders in its place.
    assertEquals("Image Ad rendered successfully.", last(messages).get("log"));
  }

  @Test
  void answersThroughTheWebkitMessageHandlerToo() {
    // Removes the unityNativeAd bridge set up by LOAD_PAGE and defines
    // window.webkit.messageHandlers.unityNativeAd, whose postMessage pushes the stringified object
    // onto hostMessages, so run still collects it.
    List<Message> messages = host.run("", "delete window.unityNativeAd;"
        + "window.webkit = {messageHandlers: {unityNativeAd: {postMessage: m =>"
        + "  hostMessages.push(['postMessage', JSON.stringify(m)])}}};"
        + "renderSnapshotAd(...arguments);", 320, 100, null, null, null, null, "Headline", "Go");
    // Every message must come through postMessage, and the first is a logging event.
    assertTrue(messages.stream().allMatch(m -> m.function().equals("postMessage")));
    assertEquals("logging", messages.get(0).fields().get("event"));
    assertEquals("Text Ad rendered successfully.", last(messages).get("log"));
  }

  /**
   * The message run stops on, whose templateRendered event marks the final result.
   */
  private static Map<String, Object> last(List<Message> messages) {
    return messages.get(messages.size() - 1).fields();
  }

  /**
   * Only onLog messages, in order; onAdRendered, onHtmlRendered and postMessage entries are
   * dropped.
   */
  private static List<String> logs(List<Message> messages) {
    return messages.stream().filter(m -> m.function().equals("onLog"))
        .map(m -> (String) m.fields().get("log")).toList();
  }

  /** A black PNG of the given size, as a data: URL. */
  private static String pngDataUrl(int width, int height) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
    return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
  }
}
