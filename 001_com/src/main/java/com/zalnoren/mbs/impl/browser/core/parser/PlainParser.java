package com.zalnoren.mbs.impl.browser.core.parser;

import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLDocumentImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.RenderImpl;
import com.zalnoren.mgui.KeyStroke;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.KeyEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Parser for plain text documents. Every line of the input becomes a text node
 * followed by a line break inside the document's body element.
 */
public class PlainParser implements Parser, ActionListener {
    /**
     * Set only at the end of the constructor, which uses its frame parameter directly until then.
     */
    private WindowImpl frame;
    private BufferedReader readerToParse;
    private Element body;
    private int parserState = -1;
    private volatile boolean mustStop = false;
    
    public PlainParser(WindowImpl frame, Reader reader, Element body) {
        // The state is -1 before construction completes, 0 once the body is set up, and 1 after
        // parse() leaves its loop.
        parserState = 0;
        mustStop = false;
        
        // create the <body> element and its insets
        this.body = ((HTMLDocumentImpl) frame.getDocument()).createElementByTagID(4984257);
        // The new body element is placed under the element passed in, and is made the document
        // body before the frame draws it.
        body.appendChild(this.body);
        
        ((HTMLDocumentImpl) frame.getDocument()).setBody((HTMLElementImpl) this.body);
        
        // draw the body area
        frame.setRealDocument();
        
        // Ctrl+A selects the whole text
        frame.getRender().getRenderView().registerKeyboardAction(this, "Copy All", 
                  KeyStroke.getKeyStroke(65, KeyEvent.CTRL_MASK, false),
                  PComponent.WHEN_IN_FOCUSED_WINDOW);

        // register and render the body element 
        ((HTMLElementImpl) this.body).init();
        frame.getRender().addNode(this.body);
        
        this.frame = frame;
        // Wrapped so that parse() can read whole lines; the reader is not closed here.
        this.readerToParse = new BufferedReader(reader);
    }

    /**
     * Each line becomes a text node followed by one element from the document, and an empty line
     * still adds both. An IOException from readLine leaves the state at 0 and skips the finishing
     * calls below.
     */
    public void parse() throws IOException {
        frame.getRender();
       
        HTMLDocumentImpl document= (HTMLDocumentImpl)frame.getDocument();
        // The stop flag is checked only between lines, so a readLine that is blocked is not
        // interrupted.
        String s;
        // parse the document's text content
        while (!mustStop && (s = readerToParse.readLine()) != null) {
            // Each tab becomes a single space, with no expansion to tab stops.
            s=s.replace('\t', ' ');
            if (DUMP) {
                for (int i=0; i<s.length(); i++) System.out.print(s.charAt(i));
                System.out.println();
            }

            //append text
            Text text= frame.getDocument().createTextNode(s);
            body.appendChild(text);
        
            //append break 
            Element projectSpecificElement = document.createElementByTagID(2683425);
            body.appendChild(projectSpecificElement);
        }
        parserState = 1;

        // Called both at end of input and after a stop; only the progress and status update
        // differs.
        frame.setFinisedParsing( true, false,true );
        
        if (!mustStop)
            frame.getBrowserView().incProgress();
        else
            frame.setStatusCanceled();
    }

    /**
     * Gets the current Parser OperationState(s)
     * <BR> 
     * 
     * @return The current Parser OperationState(s) 
     */ 
    public int getParseState() {
        return parserState;
    }
    
    /**
     * Non-blocking parser stop command.
     * <BR>
     * Raises the STOP flag of the parser.
     * <BR>
     * 
     * The "stopping" operation requires time so the parser
     * won't stop immediately after receiving this command.
     * <BR> 
     *  
     *  @see #isStopped()
     */
    public void mustStop() {
        mustStop = true;
    }
    
    /**
     * Questions a parser if it was already stopped.
     * <BR>  
     * 
     * @return <code>true</code> if the rendering/loading operation is already stopped, 
     *         otherwise <code>false</code>.  
     *         
     *  @see #mustStop()     
     */
    public boolean isStopped() {
        // Returns true as soon as mustStop() has been called, even before parse() has left its
        // loop.
        return mustStop;
    }
    /**
     * Read once when the class loads, from the system property browser.parser.dump.
     */
    public static final boolean DUMP =  Boolean.getBoolean("browser.parser.dump");

    public void actionPerformed(ActionEvent ae) {
        // This string must match the command registered in the constructor.
        if(ae.getActionCommand().equals("Copy All")){
             RenderImpl r = (RenderImpl)frame.getRender();
             r.setSelectionAll();
             r.getRenderView().repaint();
        }
    }

}
