package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLImageLoader;

/**
 * The class keeps a HTMLImageLoader and an accompanying url.
 */
public class Couple{
	/**
	 * The image loader.
	 */
	private HTMLImageLoader container = null;

	/**
	 * The url.
	 */
	private String url = null;

	/**
	 * Constructor.
	 */
	public Couple(HTMLImageLoader container, String url){		
		this.container = container;
		this.url = url;
	}

	/**
	 * Returns the image loader.
	 */
	public HTMLImageLoader getContainer(){
		return container;
	}

	public void setContainer(HTMLImageLoader container){
		this.container = container;
	}

	/**
	 * Returns the image loader's url.
	 */
	public String getURL(){
		return url;
	}

	public void setURL(String url){
		this.url = url;
	}

	/**
	 * Null fields print as "null", for example "{null:null}".
	 */
	public String toString(){
		String imL = container == null ? "null" : container.toString();
		String ur  = url == null ? "null" : url.toString();
		return "{"+imL+":"+ur+"}";
	}

	/**
	 * Equal only when both the loader and the url are equal by their own equals. Both fields must
	 * be non-null on this side.
	 */
	public boolean equals(Object couple2){
		return ((couple2 instanceof Couple) &&
			this.container.equals(((Couple)couple2).getContainer()) &&
			this.url.equals(((Couple)couple2).getURL())); 
	}

	/**
	 * Consistent with equals: combines the hash codes of the loader and the url.
	 */
	public int hashCode(){
		int h = container == null ? 0 : container.hashCode();
		return 31 * h + (url == null ? 0 : url.hashCode());
	}
}
