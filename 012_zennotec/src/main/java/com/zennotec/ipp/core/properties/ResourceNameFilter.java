/*
 * Accepts file names whose endings match extensions taken from semicolon-separated patterns.
 */
package com.zennotec.ipp.core.properties;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;
import java.util.Vector;

public class ResourceNameFilter implements FilenameFilter {

	private Vector ext = new Vector();

	public ResourceNameFilter(String[] extensions) {
		if (extensions != null){
				for (int i = 0; i < extensions.length; i++){
					StringTokenizer st = new StringTokenizer(extensions[i], ";");
					while(st.hasMoreElements()) {
						String next = (String) st.nextElement();
						// A token such as "*.png" becomes ".png"; a token with no dot is kept
						// whole, so "png" also matches "xpng".
						if (next.lastIndexOf('.') != -1){
							next = next.substring(next.lastIndexOf('.'));
						}                     				
						if (!ext.contains(next)){
							ext.addElement(next);
						}
					}
				}
		}
	}

	public boolean accept(File parent, String name) {
		boolean output = false;
		if (name != null) {
			for(int i = 0; i < ext.size(); i++) {
				// The match is a case-sensitive suffix test; with null or empty input, nothing is
				// accepted.
				if (name.endsWith((String)ext.elementAt(i))){
					output= true;
					break;
				}
			}
		}
		return output;	
	}

}
