/*
 * Shows the frame's own URL as a single image. The constructor builds an empty body in the frame's
 * document and registers it with the renderer; parse() adds one image element and asks the frame
 * to load the URL with this object as the loader; setImage() attaches the result, advances
 * progress and reports parsing finished. parserState moves from NOT_FINISHED_STATE to
 * FINISHED_STATE only in setImage.
 */
package com.zalnoren.mbs.impl.browser.core.parser;

import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLDocumentImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLImageElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLImageLoader;
import com.zalnoren.mgui.gfx.Image;

import java.io.IOException;

import org.w3c.dom.Element;

public class ImageViewParser implements Parser, HTMLImageLoader {

  private WindowImpl frame;
  private Element body;
  private int parserState = Parser.NULL_STATE;
  private boolean mustStop = false;
  public final static boolean DUMP = Boolean.getBoolean("browser.parser.dump");

  // Image element shown in the body
  HTMLImageElementImpl imgComp;
  
  public ImageViewParser(WindowImpl frame, Element parentElement) {
    
    parserState = Parser.NOT_FINISHED_STATE;
    mustStop = false;
    
    // Adding the body element to the document.
    body = ((HTMLDocumentImpl) frame.getDocument()).createElementByTagID(4984257);
    parentElement.appendChild(body);
    ((HTMLDocumentImpl) frame.getDocument()).setBody((HTMLElementImpl) body);
    
    frame.setRealDocument();
    ((HTMLElementImpl) body).init();
    frame.getRender().addNode(body);
    // frame is stored only after the setup above, which uses the parameter; getFrameID and the
    // other methods rely on this field.
    this.frame = frame;
  }

  public void parse() throws IOException {

    frame.getBrowserView().incMaxProgress();
    // Adding the necessary image to the document.
    imgComp = (HTMLImageElementImpl) ((HTMLDocumentImpl) frame.getDocument()).createElementByTagID(3348872);
    body.appendChild(imgComp);
    frame.loadImage(this, frame.getURL().toString(), frame.getURL().getProtocol());

  }

  public int getParseState() {

    return parserState;
  }

  public void mustStop() {

    mustStop = true;
  }

  public boolean isStopped() {

    return mustStop;
  }

  public void setImage(Image image) {

    if (imgComp != null) {
      imgComp.setImage(image);
    }
    frame.getBrowserView().incProgress();
    parserState = Parser.FINISHED_STATE;

    // Marks the parsing as finished
    frame.setFinisedParsing(!mustStop, false, true);
  }

  public Image getImage() {

    return null;
  }

  public int getFrameID() {

    return frame.getID();
  }

}
