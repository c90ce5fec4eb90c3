/*
 * Tests run the scratch applet without a browser. open builds one dynamic proxy that serves as
 * both stub and context, and places the applet in a displayable frame at 200 by 200. start then
 * does the work init skips, calling the private image loader by reflection. paint and rgb draw
 * into 200 by 200 RGB buffers so the tests can compare exact pixel colours against the constants.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Map;
import org.junit.Test;

// Plays the applet host: a displayable Frame and a stub that serves web/ and the page's parameters.
public class AScratchNWinTest {
  // opaque, as TYPE_INT_RGB reports every pixel
  static final int COVER = 0xffc0c0c0, WIN = 0xff00a000, LOSE = 0xffc80000, BAND = 0xfffffefd;
  /**
   * Set only by the stop override in open; JUnit makes a new test object for each test, so it
   * starts false each time.
   */
  boolean stopped;

  AScratchNWin open(String percent, String folder) throws Exception {
    // The folder resolves against the local web directory; "missing/" is where the cover is
    // expected to be absent.
    URL base = new URL(new File("web").toURI().toURL(), folder);
    Map<String, String> params = Map.of("percent", percent, "winimage", "win.gif", "loseimage", "lose.gif");
    Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AppletStub.class, AppletContext.class}, (self, m, a) -> {
          switch (m.getName()) {
            // Any parameter other than the three mapped returns the string "wrong" rather than
            // null.
            case "getParameter": return params.getOrDefault(a[0], "wrong");
            case "getDocumentBase": case "getCodeBase": return base;
            case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) a[0]);
            // The proxy implements both interfaces, so the context it hands back is the same
            // object and getImage lands in this switch.
            case "getAppletContext": return self;
            case "isActive": return true;
            // A null reply from a proxy handler throws NullPointerException when the method
            // returns a primitive, so primitive methods need their own case, as isActive has.
            default: return null;
          }
        });
    AScratchNWin applet = new AScratchNWin() {
      // Records the call instead of stopping, so a test can see that loading gave up.
      public void stop() { stopped = true; }
    };
    applet.setStub((AppletStub) host);
    Frame frame = new Frame();
    frame.add(applet);
    // Makes the frame and applet displayable without showing them; Component.createImage returns
    // null on a component that is not displayable.
    frame.addNotify();
    applet.setBounds(0, 0, 200, 200);
    return applet;
  }

  // Does what init does behind the licence check.
  AScratchNWin start(String percent, String folder) throws Exception {
    AScratchNWin applet = open(percent, folder);
    applet.init();
    applet.brushSize = 12;
    Method load = AScratchNWin.class.getDeclaredMethod("loadImages");
    load.setAccessible(true);
    load.invoke(applet);
    // Cursor changes go to this frame, so the mouse tests read the cursor from it.
    applet.frame = (Frame) applet.getParent();
    return applet;
  }

  static BufferedImage paint(AScratchNWin applet) {
    BufferedImage screen = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
    applet.update(screen.getGraphics());
    return screen;
  }

  static int rgb(Image image, int x, int y) {
    BufferedImage copy = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
    copy.getGraphics().drawImage(image, 0, 0, null);
    return copy.getRGB(x, y);
  }

  @Test public void licenceCheckStopsInitBeforeTheImages() throws Exception {
    AScratchNWin applet = open("100", "");
    applet.init();
    assertNull(applet.topImage);
    assertNull(applet.resultImage);
    assertNull(applet.frame);
  }

  @Test public void percentDrawsTheWinOrLoseImage() throws Exception {
    // A percent of 100 gives the win image and 0 gives the lose image.
    assertEquals(WIN, rgb(start("100", "").resultImage, 100, 100));
    assertEquals(LOSE, rgb(start("0", "").resultImage, 100, 100));
  }

  @Test public void firstPaintShowsTheCoverWithACaptionBand() throws Exception {
    BufferedImage screen = paint(start("100", ""));
    assertEquals(COVER, screen.getRGB(0, 85));
    assertEquals(BAND, screen.getRGB(0, 86));
    assertEquals(BAND, screen.getRGB(0, 115));
    assertEquals(COVER, screen.getRGB(0, 116));
    boolean caption = false;
    for (int y = 86; y <= 115; y++)
      for (int x = 0; x < 200; x++) caption |= (screen.getRGB(x, y) & 0xff0000) < 0x800000;
    assertTrue(caption);
  }

  @Test public void pressingAndDraggingScratchTheCover() throws Exception {
    AScratchNWin applet = start("100", "");
    paint(applet);
    applet.mouseDown(null, 50, 50);
    assertEquals(Cursor.HAND_CURSOR, applet.frame.getCursor().getType());
    BufferedImage screen = paint(applet);
    // With brushSize 12, a press at (50,50) clears 44 to 56 on each axis, so 43 and 57 stay
    // covered.
    for (int i : new int[] {44, 56}) {
      assertEquals(WIN, screen.getRGB(i, 50));
      assertEquals(WIN, screen.getRGB(50, i));
    }
    for (int i : new int[] {43, 57}) {
      assertEquals(COVER, screen.getRGB(i, 50));
      assertEquals(COVER, screen.getRGB(50, i));
    }
    // Resetting the cursor first proves that mouseDrag sets the hand cursor again.
    applet.frame.setCursor(Cursor.DEFAULT_CURSOR);
    applet.mouseDrag(null, 150, 120);
    assertEquals(Cursor.HAND_CURSOR, applet.frame.getCursor().getType());
    assertEquals(WIN, paint(applet).getRGB(150, 120));
    applet.mouseUp(null, 150, 120);
    assertEquals(Cursor.DEFAULT_CURSOR, applet.frame.getCursor().getType());
  }

  @Test public void anyMouseEventRemovesTheCaption() throws Exception {
    AScratchNWin[] applets = {start("100", ""), start("100", ""), start("100", "")};
    applets[0].mouseMove(null, 0, 0);
    applets[1].mouseEnter(null, 0, 0);
    applets[2].mouseExit(null, 0, 0);
    // Row 100 lies inside the band, so the cover colour there means the caption is gone.
    for (AScratchNWin applet : applets) assertEquals(COVER, paint(applet).getRGB(0, 100));
  }

  @Test public void missingCoverStopsLoadingAndStillPaints() throws Exception {
    AScratchNWin applet = start("100", "missing/");
    assertTrue(stopped);
    paint(applet);
    assertNotNull(applet.offscreen);
  }
}
