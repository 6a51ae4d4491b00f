/*
 * Runs the parser of a window on its own thread, named after the page address, then drops that
 * parser when JavaScript is disabled for the window's context.
 */
package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.browser.core.parser.Parser;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;

class ParseThread extends Thread{
  WindowImpl fi = null;
  public ParseThread(WindowImpl fi, String abs_uri){
     super("Parser thread - " + abs_uri);
     this.fi = fi;
   }
   
   public void run(){
    try{
        Parser pt = fi.getParser();
        if (pt != null) {
          pt.parse();
        }
    } catch (Throwable e){
      e.printStackTrace();
    }
    // This check still runs when parsing threw, because the Throwable is caught and printed above.
    if( AdvancedPanel.isJavaScriptEnabled(fi.getViewContext()) == false){
        fi.removeParser();
    }
    fi = null;
  }
}
