/*
 * Sorts language entries alphabetically, ignoring case, either as a viewer sorter or as a plain
 * string comparator. Viewer elements may be Strings or Locales; a Locale is first turned into its
 * display name in the message locale. When an owning export dialog reports an engineer language,
 * the entry whose text equals that language's toString() is moved ahead of the rest.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.Messages;

import java.util.Comparator;
import java.util.Locale;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class LanguageSorter extends ViewerSorter implements Comparator<String>{
	private ExportLanguagesDialog owner;
	
	public LanguageSorter(){
		this(null);
	}
	
	public LanguageSorter(ExportLanguagesDialog owner){
		this.owner = owner;
	}
	
	/*
	 * @see ViewerSorter#compare(Viewer, Object, Object)
	 */	
	public int compare(Viewer viewer, Object obj1, Object obj2) {
		// Any element that is not a String is cast to Locale, so other element types throw
		// ClassCastException here.
		String str1 = obj1 instanceof String ? (String)obj1 : ((Locale)obj1).getDisplayName(Messages.getLocale());
		String str2 = obj2 instanceof String ? (String)obj2 : ((Locale)obj2).getDisplayName(Messages.getLocale());
		
		return compare(str1,str2);
		
	} 
	
	public int compare(String str1, String str2){
		int result = 0;
		
		if (owner != null && owner.getEngineerLanguage() != null){
			String engLanguage = owner.getEngineerLanguage().toString();
			// str1 is tested first, so when both sides equal the engineer language the result is
			// -1 rather than 0.
			if (engLanguage.equals(str1))
				result = -1;
			else if (engLanguage.equals(str2))
				result = 1;
			else
				result = str1.compareToIgnoreCase(str2);
		}else
			result = str1.compareToIgnoreCase(str2);
		
		return result;
	}
}
