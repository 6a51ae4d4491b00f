/*
 * Contract for a parser that runs with parse(), reports one of the three state codes below, and
 * can be asked to stop.
 */
package com.zalnoren.mbs.impl.browser.core.parser;

import java.io.IOException;

public interface Parser {
    
    public final static int NULL_STATE=-1;
    public final static int NOT_FINISHED_STATE=0;
    public final static int FINISHED_STATE=1;
    
    public void parse() throws IOException;
    
    public int getParseState();
    
    public void mustStop();
    
    public boolean isStopped();
    
}
