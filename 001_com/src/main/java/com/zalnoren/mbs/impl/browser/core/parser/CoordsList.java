package com.zalnoren.mbs.impl.browser.core.parser;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/** List of coordinates parsed from a comma or whitespace separated string. */
public final class CoordsList
{
    // TYPES
    public static final int POINT = 0;      // f.e. 13
    public static final int PERCENT = 1;    // f.e. 13%
    public static final int STAR = 2;       // f.e. 3*
    
    // binded info
    private int[] types;                    // types of coordinates (POINT, PERCENT, STAR)
    private int[] values;                   // values of coordinates
        
    private int coord_type;
    private int coord_value;

    /***************************************************/

    /** Constructor */
    public CoordsList(String str)
    {        
        // An empty string yields a single POINT coordinate of 100.
        if(str.equals(""))
        {
            types = new int[1];
            types[0] = POINT;
            values = new int[1];
            values[0] = 100;

            return;
        }                

        // Space, tab, newline, CR and comma all separate values. Consecutive separators count as
        // one, so "1,,2" gives two coordinates.
        StringTokenizer t = new StringTokenizer(str, " \t\n\r,");
        int coords = t.countTokens();

        values = new int[coords];
        types = new int[coords];

        try
        {
            for(int i=0; t.hasMoreElements(); i++)
            {
                makeCoord(t.nextToken());
                values[i] = coord_value;
                types[i] = coord_type;
            }
        }
        catch(NoSuchElementException e)
        {

        }
    }
    
    /** Returns size of list. */
    public int size()
    {
        return values.length;
    }
    
    /** Returns type of specified coordinate by index. */
    public int getItemType(int i)
    {
        return types[i];
    }
    
    /** Returns value of specified coordinate by index. */
    public int getItemValue(int i)
    {
        return values[i];
    }

    /** Returns array of all coordinate's types. */
    public int[] getListOfTypes()
    {
        // Returns the internal array, not a copy, so changes to it alter this list.
        return types;
    }
    
    /** Returns array of all coordinate's values. */
    public int[] getListOfValues()
    {
        return values;
    }

    /***************************************************/

    /** Makes coordinate from string. */
    private void makeCoord(String str)
    {
        // get value
        coord_value = ParserTools.decStrToInt(str);

        // get type
        if(str.indexOf('%') != -1)
        {
            // '%' is checked before '*', so a token holding both counts as PERCENT.
            coord_type = PERCENT;
        }
        else if(str.indexOf('*') != -1)
        {
            coord_type = STAR;

            // A zero star weight is raised to 1, so "0*" is treated like "1*" and never gets a
            // zero share.
            if(coord_value == 0)
            {
                coord_value++;
            }
        }
        else
        {
            coord_type = POINT;
        }
    }


}
