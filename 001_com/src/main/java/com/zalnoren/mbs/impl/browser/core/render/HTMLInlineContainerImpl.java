/*
 * Models the inline text containers such as B, I, SPAN and FONT, plus the before/after pseudo
 * containers, in one class, with containerType choosing the behavior. That type selects the
 * default style table, the tag name, the numeric tag code and the end-tag code through parallel
 * switches. Only FONT maps attributes into CSS. The two pseudo types skip the normal init and
 * instead update from CSS and check for a background image directly.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.AttrImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;

import org.w3c.dom.Node;

public class HTMLInlineContainerImpl extends HTMLRenderingElementImpl implements HTMLContainer, HTMLElementInBody
{
	/**
	 * Type codes taken by the constructor; getTagName, getTagNameCode, equalsEndTag and
	 * addDefaultTable each switch on them, so a new type needs a case in every one of those
	 * switches.
	 */
	public static final int CONTAINER_BIG = 0;

	public static final int CONTAINER_B = 1;

	public static final int CONTAINER_CITE = 2;

	public static final int CONTAINER_CODE = 3;

	public static final int CONTAINER_DFN = 4;

	public static final int CONTAINER_DEL = 5;

	public static final int CONTAINER_EM = 6;

	public static final int CONTAINER_FONT = 7;

	public static final int CONTAINER_INS = 8;

	public static final int CONTAINER_I = 9;

	public static final int CONTAINER_KBD = 10;

	public static final int CONTAINER_SAMP = 11;

	public static final int CONTAINER_S = 12;

	public static final int CONTAINER_SMALL = 13;

	public static final int CONTAINER_SPAN = 14;

	public static final int CONTAINER_STRIKE = 15;

	public static final int CONTAINER_STRONG = 16;

	public static final int CONTAINER_SUB = 17;

	public static final int CONTAINER_SUP = 18;

	public static final int CONTAINER_TT = 19;

	public static final int CONTAINER_U = 20;

	public static final int CONTAINER_VAR = 21;

	/**
	 * The pseudo types have no case in getTagNameCode or equalsEndTag, so they report tag code 0
	 * and no end tag ever matches them.
	 */
	public static final int CONTAINER_PSEUDO_BEFORE = 22;

	public static final int CONTAINER_PSEUDO_AFTER = 23;

	/**
	 * Set only by the constructor; every type-dependent method reads it.
	 */
	private int containerType; 

	public static Node getInstance(int type)
	{
		return new HTMLInlineContainerImpl(type);
	}

	/**
	 * The type is not range-checked; an unknown value gives an empty tag name, code 0, no matching
	 * end tag and no default table.
	 */
	public HTMLInlineContainerImpl(int type)
	{
		this.containerType = type;
	}

	public int getContainerType()
	{
		return this.containerType; 
	}

	/**
	 * Pseudo containers bypass super.init and call updateFromCSS with a null geometry, then the
	 * background-image check. Every other type follows the superclass path.
	 */
	public void init()
	{
		if (this.containerType == CONTAINER_PSEUDO_BEFORE || this.containerType == CONTAINER_PSEUDO_AFTER)
		{
			updateFromCSS(null);
			checkForBackgroundImage();
		}
		else
		{
			super.init();
		}
	}

	/**
	 * Only FONT adds entries; every other type returns the superclass result unchanged, which may
	 * be null.
	 */
	public CSSProperties getCSSPropertiesFromAttributes()
	{
		CSSProperties css = super.getCSSPropertiesFromAttributes();

		if (this.containerType == CONTAINER_FONT)
		{
			AttrImpl value = firstAttribute;

			while (value != null)
			{
				int code = value.getIntName();
				String val = value.getValue();

				switch (code)
				{
					// Each non-empty value is copied under its target property code, and css is
					// created on first use. The second case appends "ft" to the attribute text, so
					// "3" is stored as "3ft", while the first case maps to a different property
					// code and the third keeps its own code.
					case 4259973 :
						if (val.length() != 0)
						{
							if (css == null)
							{
								css = new CSSProperties();
							}

							css.put(25343246, val, null, false);
						}
						break;
					case 5021842 :
						if (val.length() != 0)
						{
							if (css == null)
							{
								css = new CSSProperties();
							}

							css.put(4994318, val + "ft", null, false);
						}
						break;
					case 18201026 :
						if (val.length() != 0)
						{
							if (css == null)
							{
								css = new CSSProperties();
							}

							css.put(18201026, val, null, false);
						}
						break;
				} 

				value = value.getNextAttr();
			}

			return css;
		}

		return css;
	}

	/**
	 Add the default table for used tag to the styl couple list
	 styleCoupleList - the list with the StyleCouple`s for used element 
	 */
	public void addDefaultTable(StyleCoupleList styleCoupleList)
	{
		switch (this.containerType)
		{
			case (CONTAINER_I) :
				styleCoupleList.addElement(CSSDefaultTables.italicTable);
				break;
			case (CONTAINER_S) :
				styleCoupleList.addElement(CSSDefaultTables.strikeTable);
				break;
			case (CONTAINER_BIG) :
				styleCoupleList.addElement(CSSDefaultTables.bigTable);
				break;
			case (CONTAINER_SUP) :
				styleCoupleList.addElement(CSSDefaultTables.supTable);
				break;
			case (CONTAINER_FONT) :
			case (CONTAINER_SPAN) :
			case (CONTAINER_PSEUDO_BEFORE) :
			case (CONTAINER_PSEUDO_AFTER) :
				styleCoupleList.addElement(CSSDefaultTables.plainInlineTable);
				break;
			case (CONTAINER_SUB) :
				styleCoupleList.addElement(CSSDefaultTables.subTable);
				break;
			case (CONTAINER_CITE) :
			case (CONTAINER_EM) :
			case (CONTAINER_DFN) :
			case (CONTAINER_VAR) :
				styleCoupleList.addElement(CSSDefaultTables.italicTable);
				break;
			case (CONTAINER_INS) :
			case (CONTAINER_U) :
				styleCoupleList.addElement(CSSDefaultTables.uTable);
				break;
			case (CONTAINER_DEL) :
			case (CONTAINER_STRIKE) :
				styleCoupleList.addElement(CSSDefaultTables.strikeTable);
				break;
			case (CONTAINER_B) :
			case (CONTAINER_STRONG) :
				styleCoupleList.addElement(CSSDefaultTables.boldTable);
				break;
			case (CONTAINER_TT) :
			case (CONTAINER_CODE) :
			case (CONTAINER_KBD) :
			case (CONTAINER_SAMP) :
				styleCoupleList.addElement(CSSDefaultTables.ttTable);
				break;
			case (CONTAINER_SMALL) :
				styleCoupleList.addElement(CSSDefaultTables.smallTable);
				break;
		} 
	}

	/**
	 * Returns upper-case names; the pseudo types return "PSEUDO-BEFORE" and "PSEUDO-AFTER", which
	 * are not HTML tag names.
	 */
	public String getTagName()
	{
		switch (this.containerType)
		{
			case (CONTAINER_I) :
				return "I";
			case (CONTAINER_TT) :
				return "TT";
			case (CONTAINER_S) :
				return "S";
			case (CONTAINER_BIG) :
				return "BIG";
			case (CONTAINER_CODE) :
				return "CODE";
			case (CONTAINER_SUP) :
				return "SUP";
			case (CONTAINER_SPAN) :
				return "SPAN";
			case (CONTAINER_SUB) :
				return "SUB";
			case (CONTAINER_CITE) :
				return "CITE";
			case (CONTAINER_EM) :
				return "EM";
			case (CONTAINER_DEL) :
				return "DEL";
			case (CONTAINER_INS) :
				return "INS";
			case (CONTAINER_DFN) :
				return "DFN";
			case (CONTAINER_U) :
				return "U";
			case (CONTAINER_STRIKE) :
				return "STRIKE";
			case (CONTAINER_B) :
				return "B";
			case (CONTAINER_STRONG) :
				return "STRONG";
			case (CONTAINER_VAR) :
				return "VAR";
			case (CONTAINER_KBD) :
				return "KBD";
			case (CONTAINER_SAMP) :
				return "SAMP";
			case (CONTAINER_SMALL) :
				return "SMALL";
			case (CONTAINER_FONT) :
				return "FONT";
			case (CONTAINER_PSEUDO_BEFORE) :
				return "PSEUDO-BEFORE";
			case (CONTAINER_PSEUDO_AFTER) :
				return "PSEUDO-AFTER";
		} 

		return "";
	}

	/**
	 * Numeric code for each tag type, paired with the end-tag code that equalsEndTag checks for
	 * the same type.
	 */
	public int getTagNameCode()
	{
		switch (this.containerType)
		{
			case CONTAINER_I :
				return 1340296;
			case CONTAINER_TT :
				return 2749043;
			case CONTAINER_S :
				return 1667986;
			case CONTAINER_BIG :
				return 3348737;
			case CONTAINER_CODE :
				return 4328898;
			case CONTAINER_SUP :
				return 3653266;
			case CONTAINER_SPAN :
				return 4620786;
			case CONTAINER_SUB :
				return 3180178;
			case CONTAINER_CITE :
				return 4345090;
			case CONTAINER_EM :
				return 2519428;
			case CONTAINER_DEL :
				return 3517571;
			case CONTAINER_INS :
				return 3754408;
			case CONTAINER_DFN :
				return 3585187;
			case CONTAINER_U :
				return 1733524;
			case CONTAINER_STRIKE :
				return 6440562;
			case CONTAINER_B :
				return 1110913;
			case CONTAINER_STRONG :
				return 6506098;
			case CONTAINER_VAR :
				return 3720213;
			case CONTAINER_KBD :
				return 3247146;
			case CONTAINER_SAMP :
				return 4698130;
			case CONTAINER_SMALL :
				return 5603730;
			case CONTAINER_FONT :
				return 4830661;
		} 

		return 0;
	}

	/**
	 * True only when the code equals this type's end-tag code; each type matches a single value.
	 */
	public boolean equalsEndTag(int code)
	{
		switch (this.containerType)
		{
			case CONTAINER_I :
				return code == 2388251;
			case CONTAINER_TT :
				return code == 3788411;
			case CONTAINER_S :
				return code == 2716251;
			case CONTAINER_BIG :
				return code == 4399163;
			case CONTAINER_CODE :
				return code == 5388379;
			case CONTAINER_SUP :
				return code == 4706907;
			case CONTAINER_SPAN :
				return code == 5684827;
			case CONTAINER_SUB :
				return code == 4248155;
			case CONTAINER_CITE :
				return code == 5382235;
			case CONTAINER_EM :
				return code == 3551387;
			case CONTAINER_DEL :
				return code == 4558971;
			case CONTAINER_INS :
				return code == 4797723;
			case CONTAINER_DFN :
				return code == 4625531;
			case CONTAINER_U :
				return code == 2781851;
			case CONTAINER_STRIKE :
				return code == 7491163;
			case CONTAINER_B :
				return code == 2158651;
			case CONTAINER_STRONG :
				return code == 7556699;
			case CONTAINER_VAR :
				return code == 4752059;
			case CONTAINER_KBD :
				return code == 4293979;
			case CONTAINER_SAMP :
				return code == 5735003;
			case CONTAINER_SMALL :
				return code == 6664795;
			case CONTAINER_FONT :
				return code == 5879995;  
		} 

		return false;
	}

	/**
	 * Inline containers always report that they cannot be aligned.
	 */
	public boolean canAlign()
	{
		return false;
	}

	/**
	 * Uses the same test as the pseudo branch in init.
	 */
	public boolean isPseudoContainer()
	{
		return this.containerType == CONTAINER_PSEUDO_BEFORE || this.containerType == CONTAINER_PSEUDO_AFTER; 
	}
}
