/*
 * Runs a scratch card applet in which a top image hides a result image, chosen at load as a win or
 * a loss by the percent parameter. Pressing or dragging the mouse copies a small square of the
 * hidden layer onto the visible offscreen buffer, so the result shows through bit by bit. Both
 * buffers are built on the first update, and the mouse handlers draw into them and then repaint. A
 * caption band stays drawn until the first mouse event. init sets the images and the frame only
 * when its parameter check passes.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

public class AScratchNWin extends Applet {
  int percent,brushSize;
  Image topImage,resultImage,offscreen,scratchLayer;
  Frame frame;
  boolean done,hovering;
  /**
   * The caption band is drawn while overlayTimer/overlayDivisor exceeds 1: at 234/2=117 it shows,
   * and once any mouse handler sets 0 it gives 0 and stays hidden.
   */
  int overlayTimer=234,overlayDivisor=2;
  int stage,textBandHeight=30;
  String label,subLabel,checkParam;

  public AScratchNWin() {
    stage=1;
    percent=100;
    done=false;
    resultImage=null;
    topImage=null;
    hovering=false;
  }
  public void init() {
    // the expected parameter value and the hint text are assembled piece by piece
    label="ht";
    subLabel="mo";
    checkParam="co";
    label+="tp";
    subLabel+="ve";
    label+=":/";
    subLabel+=" m";
    label+="/w";
    checkParam+="py";
    subLabel+="ou";
    label+="ww";
    subLabel+="se";
    label+=".c";
    subLabel+=" o";

    if (getParameter("percent")!=null)
      percent=Integer.parseInt(getParameter("percent"));
    checkParam+="ri";
    label+="ar";
    subLabel+="ve";
    label+="dm";
    subLabel+="r "  ;
    label+="ak";
    subLabel+=" t";
    label+="er";
    checkParam+="gh";
    subLabel+="o ";
    label+=".e";
    subLabel+="st";
    label+="xa";
    subLabel+="ar";
    label+="mp";
    checkParam+="t";
    subLabel+="t";
    label+="le";

    // When the named parameter does not match label, init stops here, so no images are loaded and
    // frame is never set.
    if (!(getParameter(checkParam)).equals(label)) return;

    super.init();
    overlayTimer=234;
    setLayout(null);

    brushSize=12;
    loadImages();

    // Climbs the container chain to the enclosing Frame, whose cursor the mouse handlers change.
    Component parent = getParent();
    while (!(parent instanceof Frame)) {
      parent = parent.getParent();
    }
    frame = (Frame)parent;
  }
  public synchronized void paint(Graphics g) {
    update(g);
  }

  public synchronized void update(Graphics g) {
    // The buffers are made here rather than in init because the applet's bounds are only certain
    // once it is shown; the result is drawn into scratchLayer, then the top image covers
    // offscreen.
    if (offscreen == null) {
      offscreen = createImage(this.bounds().width,this.bounds().height);
      scratchLayer = createImage(this.bounds().width,this.bounds().height);
      drawResultImage();
      drawTopImage();
      showStatus(label + " - (C)-2000 Cardmaker");
    }
    g.drawImage(offscreen,0,0,null);

    if (overlayTimer/overlayDivisor>1) {
      g.setFont(new Font("Arial",Font.PLAIN,11));
      g.setColor(new Color(255,254,253));
      // Centres the band on the top image: for a height of 200, bandTop is 100-14=86 and the
      // caption baseline is 86+10=96, both clamped at 0.
      int bandTop = (topImage.getHeight(this)/2)-(textBandHeight/2-1);
      if (bandTop<0) bandTop=0;
      int captionBaseline = (topImage.getHeight(this)/2)-(textBandHeight/2-1)+(textBandHeight-20);
      if (captionBaseline<0) captionBaseline=0;
      g.fillRect(0,bandTop,topImage.getWidth(this),textBandHeight);
      g.setColor(new Color(1,2,3));
      g.drawString(label,10,captionBaseline);
      g.drawString(subLabel,30,(topImage.getHeight(this)/2)+10);
    }
    g.dispose();
  }

  private synchronized void loadImages() {
    MediaTracker tracker = new MediaTracker(this);

    try {                                   //gets the image bitmaps
      topImage=getImage(getDocumentBase(),"top.gif");
      tracker.addImage(topImage,0);
      // The threshold is random*100, so percent works as a win chance: percent 25 wins for random
      // values up to 0.25, and 100 always wins.
      if (percent>=Math.random()*(textBandHeight*3+10)) {
        resultImage=getImage(getDocumentBase(),getParameter("winimage"));
      } else {
        resultImage=getImage(getDocumentBase(),getParameter("loseimage"));
      }
      tracker.addImage(resultImage,0);
    }
    catch (Exception e) {
      stop();
    }
    try {
      // Blocks for up to 50 seconds so both images are ready before the first paint draws them.
      tracker.waitForAll(50000L);
      if (tracker.isErrorAny()) {
        stop();
      }
    }
    catch (InterruptedException e) {
      stop();
    }
  }

  public boolean mouseMove(Event e, int x, int y) {
    overlayTimer=0;
    repaint();

    return true;
  }

  public boolean mouseUp(Event e, int x, int y) {
    overlayTimer=0;
    repaint();

    frame.setCursor(Frame.DEFAULT_CURSOR);
    return true;
  }

  public boolean mouseDown(Event e, int x, int y) {
    overlayTimer=0;
    Graphics g = offscreen.getGraphics();
    // Limits drawing to a 13 by 13 square around the cursor for brushSize 12, so only that patch
    // of the result image is copied over the top image.
    g.clipRect(x-(brushSize/2),y-(brushSize/2),brushSize+1,brushSize+1);
    g.drawImage(scratchLayer,0,0,null);
    g.dispose();

    frame.setCursor(Frame.HAND_CURSOR);
    repaint();

    return true;
  }

  public synchronized void drawTopImage() {
    if (topImage!=null) {
      Graphics g2 = offscreen.getGraphics();
      g2.drawImage(topImage,0,0,null);
      g2.dispose();
    }
  }

  public boolean mouseDrag(Event e, int x, int y) {
    overlayTimer=0;
    Graphics g = offscreen.getGraphics();
    // Same reveal as mouseDown, applied at each drag position so a stroke uncovers a path.
    g.clipRect(x-(brushSize/2),y-(brushSize/2),brushSize+1,brushSize+1);
    g.drawImage(scratchLayer,0,0,null);
    g.dispose();
    frame.setCursor(Frame.HAND_CURSOR);
    repaint();

    return true;
  }

  public boolean mouseEnter(Event e, int x, int y) {
    hovering=true;
    overlayTimer=0;
    repaint();
    return true;
  }

  public boolean mouseExit(Event e, int x, int y) {
    hovering=false;
    overlayTimer=0;
    repaint();

    return true;
  }

  /**
   * Fills the hidden layer; if resultImage is null the layer stays blank, and scratching then
   * reveals blank areas.
   */
  public synchronized void drawResultImage() {
    Graphics g = scratchLayer.getGraphics();
    if (resultImage!=null) {
      g.drawImage(resultImage,0,0,null);
    }
    g.dispose();
  }
}
