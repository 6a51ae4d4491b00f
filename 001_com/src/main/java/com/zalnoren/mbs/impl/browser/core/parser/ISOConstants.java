/*
 * Turns a short character sequence into one character in two steps: isoHash packs at most four of
 * the buffer's characters, seven bits each, into an int, and getISOChar switches on that int
 * against the constants declared here, returning the matching char or 0 when nothing matches. The
 * class holds no state; everything is static, and the constants serve only as case labels. Adding
 * a mapping takes both a new constant and a new case in getISOChar.
 */
package com.zalnoren.mbs.impl.browser.core.parser;

/**
 * Constants used to replace HTML ISO sequences. The actual translation is placed into optimized switch  
 *
 */
public class ISOConstants {
    /**
     * Each value is a case label in getISOChar. All are positive and below 2^28, the largest value
     * isoHash can build from four 7-bit pieces, and all exceed 16383, the largest hash of a
     * one-character buffer. Names that differ only in letter case, such as QUOT and quot, have
     * different values but map to the same character.
     */
    public static final int QUOT = 171255765;
    public static final int rdquo = 240909028;
    public static final int quot = 238893045;
    public static final int ldquo = 228326116;
    public static final int amp = 205272813;
    public static final int AMP = 137635533;
    public static final int lsquo = 228326131;
    public static final int rsquo = 240909043;
    public static final int LT = 160769620;
    public static final int lt = 228406900;
    public static final int GT = 150283220;
    public static final int gt = 217920500;
    
    public static final int nbsp = 232536546;
    public static final int iexcl = 221983205;
    public static final int cent = 209532773;
    public static final int pound = 236533615;
    public static final int curren = 209433333;
    public static final int yen = 255570661;
    public static final int brvbar = 207401202;
    public static final int sect = 243085797;
    public static final int uml = 247150317;
    public static final int COPY = 141977679;
    public static final int copy = 209614959;
    public static final int ordf = 234467954;
    
    public static final int laquo = 228326113;
    public static final int not = 232601583;
    public static final int shy = 243168360;
    public static final int reg = 240775909;
    public static final int REG = 173138629;
    public static final int macr = 230470113;
    public static final int deg = 211415781;
    public static final int plusmn = 236697324;
    public static final int sup2 = 242006133;
    public static final int sup3 = 242022517;
    public static final int acute = 205093475;
    public static final int micro = 230422889;
    public static final int para = 236484961;
    public static final int middot = 230504425;
    public static final int cedil = 209401061;
    public static final int sup1 = 241989749;
    public static final int ordm = 234582642;
    
    public static final int raquo = 240909025;
    public static final int frac14 = 214767858;
    public static final int frac12 = 214735090;
    public static final int frac34 = 214768114;
    public static final int iquest = 222116337;
    
    public static final int Agrave = 137984871;
    public static final int Aacute = 137984609;
    public static final int Acirc = 137951587;
    public static final int Atilde = 137982580;
    public static final int Auml = 138098421;
    
    public static final int Aring = 138016626;
    public static final int AElig = 138015941;
    public static final int Ccedil = 142292195;
    public static final int Egrave = 146373479;
    public static final int Eacute = 146373217;
    public static final int Ecirc = 146340195;
    public static final int Euml = 146487029;
    public static final int Igrave = 154762087;
    public static final int Iacute = 154761825;
    public static final int Icirc = 154728803;
    public static final int Iuml = 154875637;
    public static final int ETH = 145893972;

    public static final int Ntilde = 165245556;
    public static final int Ograve = 167344999;
    public static final int Oacute = 167344737;
    public static final int Ocirc = 167311715;
    public static final int Otilde = 167342708;
    public static final int Ouml = 167458549;
    public static final int times = 245166825;
    public static final int Oslash = 167393779;
    public static final int Ugrave = 179927911;
    public static final int Uacute = 179927649;
    public static final int Ucirc = 179894627;
    public static final int Uuml = 180041461;
    public static final int Yacute = 188316257;
    public static final int THORN = 177449288;
    public static final int szlig = 242873594;

    public static final int agrave = 205093735;
    public static final int aacute = 205093473;
    public static final int acirc = 205060451;
    public static final int atilde = 205091444;
    public static final int auml = 205207285;
    public static final int aring = 205125490;
    public static final int aelig = 205124837;
    public static final int ccedil = 209401059;
    public static final int egrave = 213482343;
    public static final int eacute = 213482081;
    public static final int ecirc = 213449059;
    
    public static final int euml = 213595893;
    public static final int igrave = 221870951;
    public static final int iacute = 221870689;
    public static final int icirc = 221837667;
    public static final int iuml = 221984501;
    public static final int eth = 213531252;
    public static final int ntilde = 232354420;
    public static final int ograve = 234453863;
    public static final int oacute = 234453601;
    public static final int ocirc = 234420579;
    public static final int otilde = 234451572;
    public static final int ouml = 234567413;
    public static final int divide = 211382889;
    public static final int oslash = 234502643;
    public static final int ugrave = 247036775;
    public static final int uacute = 247036513;
    public static final int ucirc = 247003491;
    
    public static final int uuml = 247150325;
    public static final int yacute = 255425121;
    public static final int thorn = 245086568;
    public static final int yuml = 255538933;
    public static final int ndash = 232405476;
    public static final int mdash = 230308324;
    public static final int EURO = 146008405;
    public static final int euro = 213645685;
    
    
    /**
     * <p language="en">ISO hash function.</p>
     * @param chb - Char buffer to compute the hash
     * @return hash
     * @keywords ISO replace symbol hash
     */
    public static int isoHash(CharBuffer chb){
        // The buffer must hold at least one character, because indexes 0 and length - 1 are read
        // with no length check.
        int length = chb.length();
        int firstChar = 0;
        int lastChar = 0;			
    	// firstChar is always 0, so the shift adds nothing and hash starts as the first
    	// character's low seven bits; the 0x7f mask means a character above 127 counts the same as
    	// its value modulo 128.
    	int hash = firstChar << 7 | (((int) chb.charAt(0))& 0x7f);
		// Because & binds tighter than | and the shift clears the low seven bits, each character
		// lands in its own 7-bit slot; this one holds the last character.
		hash = hash << 7 | ((int) chb.charAt(length - 1))& 0x7f;
		// With one character only two slots are filled, giving (c << 7) | c, at most 16383 and
		// below every constant, so getISOChar returns 0 for any one-character buffer.
		if(length > 1){
			// For length 2 the second-to-last index is 0, so the first character is packed twice;
			// for length 3 the middle character fills both of the remaining slots.
			hash = hash << 7 | ((int) chb.charAt(length - 2)) & 0x7f;
			// Only the first, second, second-to-last and last characters count, packed as first,
			// last, second-to-last, second; length and any other characters are ignored, so
			// sequences sharing those four hash alike. For "ab": 97, then 97<<7|98 = 12514, then
			// 12514<<7|97 = 1601889, then 1601889<<7|98 = 205041890.
			hash = hash << 7 | ((int) chb.charAt(1)) & 0x7f;			
    	}
        // At most four 7-bit pieces make 28 bits, so the result is never negative.
        return hash;
    }
    
    /**
     * Looks up a hash, such as one built by isoHash, and returns the character its case gives, or
     * 0 if no case matches.
     */
    public static char getISOChar(int hashCode){
        // Every case returns at once, so no case needs a break and none falls through into the
        // next.
        switch(hashCode){
            case QUOT:
                return '\"';
                
            // lsquo and rsquo return the same apostrophe, and ldquo and rdquo the same double
            // quote as QUOT and quot.
            case lsquo:
                return '\'';
                
            case rsquo:
                return '\'';
                
            case ldquo:
                return '\"';
                       
            case rdquo:
                return '\"';
                
            case quot:
                return '\"';
                
            // amp and AMP, lt and LT, and gt and GT each put two labels on one character.
            case amp:
                return '&';
                
            case AMP:
                return '&';                
                
            case lt:
                return '<';
                
            case LT:
                return '<';                
                
            case gt:
                return '>';
                
            case GT:
                return '>';                
            
            case nbsp: 
                return '\u00A0';
            case iexcl: 
                return '\u00A1';
                 
            case cent: 
                return '\u00A2';
                
            case pound: 
                return '\u00A3';

            case curren: 
                return '\u00A4';
                
            case yen: 
                return '\u00A5';
                 
            case brvbar: 
                return '\u00A6';
                
            case sect: 
                return '\u00A7';
                
            case uml: 
                return '\u00A8';
                
            case copy: 
                return '\u00A9';

            case COPY: 
                return '\u00A9';
                
            case ordf: 
                return '\u00AA';
                 
            case laquo: 
                return '\u00AB';
                
            case not: 
                return '\u00AC';
                
            case shy: 
                return '\u00AD';

            case reg: 
                return '\u00AE';
            case REG: 
                return '\u00AE';
                
            case macr: 
                return '\u00AF';
                 
            case deg: 
                return '\u00B0';
                
            case plusmn: 
                return '\u00B1';
                
            case sup2: 
                return '\u00B2';

            case sup3: 
                return '\u00B3';
                
            case acute: 
                return '\u00B4';
                 
            case micro: 
                return '\u00B5';
                
            case para: 
                return '\u00B6';
                
            case middot: 
                return '\u00B7';

            case cedil: 
                return '\u00B8';
                
            case sup1: 
                return '\u00B9';
                 
            case ordm: 
                return '\u00BA';
                
            case raquo: 
                return '\u00BB';
                
            case frac14: 
                return '\u00BC';

            case frac12: 
                return '\u00BD';
                
            case frac34: 
                return '\u00BE';
                 
            case iquest: 
                return '\u00BF';
                
            case Agrave: 
                return '\u00C0';
                
            case Aacute: 
                return '\u00C1';
                
            case Acirc: 
                return '\u00C2';

                                
            case Atilde: 
                return '\u00C3';
                
            case Auml: 
                return '\u00C4';
                 
            case Aring: 
                return '\u00C5';
                
            case AElig: 
                return '\u00C6';
                
            case Ccedil: 
                return '\u00C7';

            case Egrave: 
                return '\u00C8';
                
            case Eacute: 
                return '\u00C9';
                 
            case Ecirc: 
                return '\u00CA';
                
            case Euml: 
                return '\u00CB';
                
            case Igrave: 
                return '\u00CC';

            case Iacute: 
                return '\u00CD';
                
            case Icirc: 
                return '\u00CE';
                 
            case Iuml: 
                return '\u00CF';
                
            case ETH: 
                return '\u00D0';
                
            case Ntilde: 
                return '\u00D1';

            case Ograve: 
                return '\u00D2';
                
            case Oacute: 
                return '\u00D3';
                 
            case Ocirc: 
                return '\u00D4';
                
            case Otilde: 
                return '\u00D5';
                
            case Ouml: 
                return '\u00D6';
                
            case times: 
                return '\u00D7';

            case Oslash: 
                return '\u00D8';
                
            case Ugrave: 
                return '\u00D9';
                 
            case Uacute: 
                return '\u00DA';
                
            case Ucirc: 
                return '\u00DB';
                
            case Uuml: 
                return '\u00DC';
                 
            case Yacute: 
                return '\u00DD';
                
            case THORN: 
                return '\u00DE';
                 
            case szlig: 
                return '\u00DF';
                
            case agrave: 
                return '\u00E0';
                
            case aacute: 
                return '\u00E1';

            case acirc: 
                return '\u00E2';
                
            case atilde: 
                return '\u00E3';
                 
            case auml: 
                return '\u00E4';
                
            case aring: 
                return '\u00E5';
                
            case aelig: 
                return '\u00E6';

            case ccedil: 
                return '\u00E7';
                
            case egrave: 
                return '\u00E8';
                 
            case eacute: 
                return '\u00E9';
                
            case ecirc: 
                return '\u00EA';
                
            case euml: 
                return '\u00EB';
                 
            case igrave: 
                return '\u00EC';
                
            case iacute: 
                return '\u00ED';                           

            case icirc: 
                return '\u00EE';
                
            case iuml: 
                return '\u00EF';
                
            case eth: 
                return '\u00F0';

            case ntilde: 
                return '\u00F1';
                
            case ograve: 
                return '\u00F2';
                 
            case oacute: 
                return '\u00F3';
                
            case ocirc: 
                return '\u00F4';
                
            case otilde: 
                return '\u00F5';

            case ouml: 
                return '\u00F6';
                
            case divide: 
                return '\u00F7';
                 
            case oslash: 
                return '\u00F8';
                
            case ugrave: 
                return '\u00F9';
                
            case uacute: 
                return '\u00FA';
                
            case ucirc: 
                return '\u00FB';

            case uuml: 
                return '\u00FC';
                
            case yacute: 
                return '\u00FD';
                 
            case thorn: 
                return '\u00FE';
                
            case yuml: 
                return '\u00FF';                
                
            case EURO:
                return '\u20AC';
                
            case ndash:
                return '\u2013';
            case mdash:
                return '\u2014';
            case euro:
                return '\u20AC';
                
        }
        return 0;
    } 
}
