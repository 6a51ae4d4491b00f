/*
 * Represents a META element that takes no space and acts only in init, according to its http-equiv
 * attribute. For refresh, init splits content into a delay and a target URL. With a delay, it
 * stores the URL back into content and starts a timer; when the timer fires, actionPerformed
 * redirects to that URL, or reloads the page if the URL is empty. Without a delay, it redirects at
 * once. For content-type, it takes the charset and sets it as the window encoding unless the user
 * or the window has already chosen one.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.settings.FontPanel;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.Node;

/**
 * This class represents the META element.
 */
public class HTMLMetaElementImpl extends HTMLRenderingElementImpl implements ActionListener
{
    public static boolean DEBUG = Boolean.getBoolean("handler.reload.debug");
	public static boolean ENCODING_DEBUG = Boolean.getBoolean("handler.encoding.debug");

	public static Node getInstance() {
		return new HTMLMetaElementImpl();
	}

	public void layoutElement(ContainerGeometry geom) {
	}

	public void paintElement(Graphics g, Rectangle clip) {
	}

	public void alignLastRow(Node words, ContainerGeometry cur) {
	}

	public void init(){
		// http-equiv must be present, since toLowerCase is called on it directly; for refresh,
		// content must be present too.
		if ( getHttpEquiv().toLowerCase().equals( "refresh" ) ) {
			String content = getContent();
			String delayTimer=content;
			String url="";
			
			// Only the exact spellings URL= and url= are found; for content 5; url='a.html' the
			// delay text becomes 5; with its trailing space, and the URL becomes a.html.
			int pos=content.indexOf("URL=");
			if(pos==-1)pos=content.indexOf("url=");
			if(pos!=-1){
				delayTimer=content.substring(0,pos);
				pos+=4;
				// After a leading quote the last character is dropped whatever it is, on the
				// assumption that a matching closing quote ends the content.
				if(pos<content.length()&&(content.charAt(pos)=='\''||content.charAt(pos)=='"'))
					url=content.substring(pos+1,content.length()-1);
				else url=content.substring(pos);
			}
		
			if(delayTimer.length()>0){
				try{
					// The delay ends at the first semicolon, or at the first comma if there is
					// none, so 5; becomes 5, which parses to 5 seconds and a 5000 ms timer
					// interval.
					pos=delayTimer.indexOf(';');
					if(pos==-1)pos=delayTimer.indexOf(',');
					if(pos!=-1){
						delayTimer=delayTimer.substring(0,pos);
					}
					if (DEBUG) {
						System.out.println( "[META] refresh delay = " + delayTimer + " from " + this + " thread = " + Thread.currentThread() );
					}					
					int sec=Integer.parseInt(delayTimer.trim());
					Timer timer = new Timer(0, sec*1000, false, this, Integer.MIN_VALUE, null);
					// Content now holds only the parsed URL, which actionPerformed reads back when
					// the timer fires; an empty URL there means reload.
					setContent(url);
					timer.start();
				}catch(Exception e){
					throw new IllegalArgumentException(""+e);
				}
			}else{
				// Reached when content starts with URL= so the delay text is empty: the redirect
				// happens immediately, without a timer.
				HTMLDocumentImpl document=(HTMLDocumentImpl)getParentNode().getOwnerDocument();
				WindowImpl window=document.getFrameInfo();
				
				if (DEBUG) {
					System.out.println( "HTML Redirect "+delayTimer+""+url );
				}
				
				window.redirect(url,false);
			}
		}
                                                                     		
		if ( getHttpEquiv().toLowerCase().equals( "content-type" ) ) {
			String contentType = getContent();
                    
			if(ENCODING_DEBUG) {
				System.out.println("META: http-equiv="+getHttpEquiv()+" content="+contentType);
			}

			// The charset is everything after charset=, found case-insensitively, so text/html;
			// charset=utf-8 gives utf-8; any text after it is kept as well.
			int i = contentType.toLowerCase().indexOf( "charset=" );
			if ( i != -1 ) {
				String compiledEncoding = contentType.substring( i + "charset=".length() );

				// A non-empty encoding chosen by the user for this view takes precedence over the
				// document's charset.
				if ( FontPanel.getCurrentEncoding( getViewContext() ).length() == 0 ) {
					if(ENCODING_DEBUG) {
						System.out.println( "META : charset "+compiledEncoding );
					}

					HTMLDocumentImpl document=(HTMLDocumentImpl)getParentNode().getOwnerDocument();
					WindowImpl window=document.getFrameInfo();
					if(ENCODING_DEBUG) {
						System.out.println( "window current encoding "+window.getEncoding() );
					}

					// The window encoding is set only while it is still empty, so the first
					// charset that reaches the window is kept.
					if ( window.getEncoding().length() == 0 ) {
						window.setEncoding( compiledEncoding );				
					} else {
						if(ENCODING_DEBUG) {
							System.out.println( "do not change window encoding "+window.getEncoding() );
						}
					}
				} else {
					if(ENCODING_DEBUG) {
						System.out.println( "META : charset " + compiledEncoding+ ", but user specified encoding "+ FontPanel.getCurrentEncoding( getViewContext() ) );
					}

				}
				
			}
		}
	}
	
	public String getContent(){
		return getAttributeByID(20560290);
	}
	public void setContent(String content){
		setAttributeByID(20560290, content);
	}
	public String getHttpEquiv(){
		return getAttributeByID(22171283);
	}
	public void setHttpEquiv(String httpEquiv){
		setAttributeByID(22171283, httpEquiv);
	}
	public String getName(){
		return getAttributeByID(4587661);
	}
	public void setName(String name){
		setAttributeByID(4587661, name);
	}
	public String getScheme(){
		return getAttributeByID(4327826);
	}
	public void setScheme(String scheme){
		setAttributeByID(4327826, scheme);
	}

	public String getTagName() {
		return "META";
	}
	
	public int getTagNameCode() {
		return 4213900;
	}
	
	public void actionPerformed(ActionEvent e) {
		// The timer can fire after the element was destroyed or detached; each missing link ends
		// the callback without a redirect or reload.
		if ( isDestroyed() ) return;
		
		Node nodeParent=getParentNode();
		if(nodeParent==null)return;
		HTMLDocumentImpl document=(HTMLDocumentImpl)nodeParent.getOwnerDocument();
		if(document==null)return;
		
		WindowImpl window = document.getFrameInfo();
		String url=getContent();

		if ( url != null && url.length() > 0 ) {
			
			if (DEBUG) {
		        System.out.println( "[META] redirect to " + url + " from " + this + " timer = " + e.getSource() + " thread = " + Thread.currentThread() );
			} 

			window.redirect(url,false);
		} else {
			if( DEBUG ) {
		        System.out.println( "[META] reload " );
			}

			window.getBrowserView().reloadURL( false );
		}

	}

}
