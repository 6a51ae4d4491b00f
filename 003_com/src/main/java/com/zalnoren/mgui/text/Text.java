/*
 * Keeps an editor's text as a doubly linked list of EditorLine nodes from textHome to textEnd,
 * which is never empty, together with a cursor line, a selection and the largest line length,
 * which drives layout. Line edits first resolve an index through getLine, which walks from the
 * nearest known node: the head, the tail or the cached node. They then relink nodes, fix
 * numberOfLines and the cursor, and either rescan the maximum length or revalidate the editor.
 * Widths come from the editor's font, using a per-font table for characters up to 255. With word
 * wrap on, each line stores split indexes computed by a left-to-right or right-to-left parser
 * against the editor width, and getRealLine/getFakeLine convert between wrapped rows and real
 * lines.
 */
package com.zalnoren.mgui.text;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Font;

public class Text {
  /**
   * First node of the list; when the last remaining line is removed, it is replaced by a new empty
   * line rather than set to null.
   */
  protected EditorLine textHome = null;
  protected EditorLine textEnd = null;
  protected Editor editor = null;
  /**
   * Zero-based index of currentLine, kept in step by insertLine, removeLine and removeLines.
   */
  protected int currentLineNumber; 
  protected EditorLine currentLine = null;   
  /**
   * Character offset of the cursor inside currentLine; reset to 0 when the cursor line is removed.
   */
  protected int cursorOffset;
  /**
   * Count of nodes; stays at least 1 because removals leave a fresh empty line in place.
   */
  protected int  numberOfLines;    
  private Font font;
  /**
   * Largest length() of any line; removing or shrinking a line that was at least this long
   * triggers a full rescan in estimateMaxLength.
   */
  protected int maxLineLength;          
  protected boolean isSelecting;
  /**
   * Selection endpoints are kept three ways: line indexes (selectionStart/End), pixel x positions
   * (selection*Offset) and character offsets within those lines (selChar*Offset); all six are
   * zeroed when the selection is dropped.
   */
  protected int selectionStart;
  protected int selectionEnd;
  protected int selectionStartOffset;
  protected int selectionEndOffset;
  protected int selCharStartOffset;
  protected int selCharEndOffset;

  
  /**
   * Starts with one empty line that is head, tail and cursor line at once, so later methods can
   * rely on a non-empty list.
   */
  public Text(Editor editor){
    this.editor=editor;
    textHome = new EditorLine();
    textHome.setText(Editor.EMPTY, 0);
    // For an empty line both wrap parsers produce the split indexes [0, 0], a single row.
    if(editor.isWordwrap()) 
       parseWordwrapedLine( textHome , Editor.EMPTY , 0 );
     
    textEnd = textHome;
    currentLine = textHome;    
    numberOfLines = 1;
    currentLineNumber = 0;    
  }
  
  /**
   * Appends a line at the tail; its length is the tabbed width of all its characters.
   */
  public void addLine(char[] line){
    EditorLine lineObj = new EditorLine();
    lineObj.setText( line , getTabbedTextWidth( line , line.length ) );
    if(editor.isWordwrap()) 
      if( editor.isRightToLeft() )
          parseRWordwrapedLine(lineObj , line , line.length);
       else 
          parseWordwrapedLine( lineObj , line , line.length );
    lineObj.previous = textEnd;
    lineObj.next = null;
    textEnd.next = lineObj;
    textEnd = lineObj;
    numberOfLines++;  
      
      // A line at least as long as the current maximum becomes the new maximum, which also
      // revalidates unless the editor is single-line; otherwise only the editor is revalidated.
      if( lineObj.length() >= getMaxLineLength() )
        setMaxLineLength( lineObj.length() );
      else revalidate();
  }

  /**
   * Inserts a line so that it ends up at index position; any position at or past the end appends
   * it.
   */
  public void insertLine(char[] line , int position) {
    EditorLine lineObj = new EditorLine();
    lineObj.setText(line, getTabbedTextWidth(line, line.length));
    //decompose on words
    if(editor.isWordwrap()) 
      if( editor.isRightToLeft() )
          parseRWordwrapedLine(lineObj , line , line.length);
       else 
          parseWordwrapedLine(lineObj , line , line.length);
    
    // Lines from position onward shift down by one, so a cursor line at or after the insertion
    // point keeps the same node with a higher index.
    if( position <= currentLineNumber ) currentLineNumber++;
      
    EditorLine previous;
    // The neighbour is looked up before the list changes, so getLine and its cache still see the
    // old indexes.
    if( position == 0 ) 
      previous = null;
    else if( position >= numberOfLines ) previous = textEnd;
    else previous = getLine(  position - 1 );
    lineObj.previous = previous;
    // A null predecessor means insertion at the head.
    if( lineObj.previous == null ) {
       lineObj.next = textHome;
       textHome = lineObj;
    } else {
       lineObj.next = previous.next;
       previous.next = lineObj;
    }
    // Either moves the tail to the new node or fixes the back link of the node that follows it.
    if (lineObj.next == null) {
      textEnd = lineObj;
    } else {
      lineObj.next.previous = lineObj;
    }

    numberOfLines++;
    
    // The new node becomes the cached node used by the lookup shortcut in getLine.
    cachedLine = lineObj;
    cachedPos = position;
    
    int length = lineObj.length();
    if (length > maxLineLength) {
      setMaxLineLength(length);
    } else revalidate();
  }

  /**
   * Replaces the characters of the line at position and recomputes its width and wrap splits in
   * place; the node itself stays in the list.
   */
  public void setLineCharsAt(char[] cs, int position) {
    EditorLine lineAt = getLine(position);
    int prevLen = lineAt.length();
    lineAt.setText(cs, getTabbedTextWidth(cs, cs.length));
    
    if(editor.isWordwrap()){ 
      if( editor.isRightToLeft() )
            parseRWordwrapedLine(lineAt , cs , cs.length);
      else parseWordwrapedLine( lineAt , cs , cs.length );
    }
    int length = lineAt.length();
    if (length > maxLineLength) {
      setMaxLineLength(length);
    }
    // If the old text was the widest line, the maximum may have shrunk, so all lines are
    // rescanned.
    if (prevLen >= maxLineLength) estimateMaxLength(); 
  }

  /**
   * Returns 0 rather than failing for an index outside the list.
   */
  public int getLineLength(int position) {
    EditorLine lineAt = getLine(position);
    return lineAt != null ? lineAt.length() : 0;
  }

  public char[] getLineChars(int position) {
    if (position >= 0 && position < numberOfLines) {
      EditorLine lineAt = getLine(position);
      return lineAt != null ? lineAt.getChars() : null;
    } else {
      return null;
    }
  }

  /**
   * Returns null for an out-of-range index, and otherwise the split indexes stored by the last
   * wrap parse.
   */
  public int[] getWordwrapIndexesAt(int position) {
    return position >= 0 && position < numberOfLines ? 
    		getLine(position).getSplitIndexes() : null;
  }

  /**
   * An out-of-range index counts as one row.
   */
  public int getWordwrapSplitAt(int position) {
    return position >= 0 && position < numberOfLines ? 
      getLine(position).wordwrapSplit() : 1;
  }

  
  
  /**
   * Resolves an index to its node: the two ends directly, then through the cache, and otherwise by
   * walking from whichever end is nearer, caching the result. Returns null for an index outside
   * 0..numberOfLines-1, and in debug builds also prints a stack trace.
   */
  private EditorLine getLine(int pos) {
    if( pos < 0 || pos >= numberOfLines  ) {
      if (Env.DEBUG){
        System.err.println("Wrong line to search " + "index > " + pos + " <> " +
                "numLines = "+ numberOfLines );
        Thread.dumpStack();
      }
      return null;
    }

    if( pos == 0) return textHome; 
    else if( pos == numberOfLines - 1)  
      return textEnd;
         
     //sign that everything is in one line
        if( editor.isSingleLine() ){
          return textHome;
        }
    
    

    if (cachedLine != null) {
      return this.getCachedLine(pos);
    }

    // Indexes past the middle are reached from the tail; with 10 lines, for example, index 7 is
    // found two steps back from textEnd.
    if( pos > ( numberOfLines >> 1 ) ){
      EditorLine line = textEnd;
      for( int i = numberOfLines - 1 ; i >= 0  ; i-- ){
        if(i == pos) {
          cachedLine = line;
          cachedPos = pos;
          return line; 
        }
        line = line.previous;
      }
    }
    else{
      EditorLine line = textHome;
      for( int i = 0 ; i < numberOfLines  ; i++ ){
        if(i == pos) {
          cachedLine = line; 
          cachedPos = pos;
          return line; 
        }
        line = line.next;
       }
     }

     return null;
  }
  
  
  
  /**
   * Last node returned by a lookup, with its index in cachedPos; removals reset it to null and
   * insertLine points it at the new node.
   */
  protected EditorLine cachedLine = null;
  private int cachedPos = 0;
  
  /**
   * Walks to pos from whichever start is closest: the cached node, the head or the tail. With 100
   * lines cached at 40, pos 45 gives distances 5, 54 and 45, so it steps forward 5 nodes from the
   * cache. Pos 90 gives 50, 9 and 90, so it steps back 9 nodes from the tail.
   */
  private EditorLine getCachedLine(int pos) {
    if (pos == cachedPos) {
      return cachedLine;
    }
    
    int dCachedAt = pos > cachedPos ? pos - cachedPos : cachedPos - pos;
    int dLast = numberOfLines - pos - 1;
    int dFirst = pos;
    
    if (dCachedAt < dLast) {
      if (dCachedAt < dFirst) {
        cachedLine = findLine(cachedLine, dCachedAt, pos < cachedPos);
      } else {
        cachedLine = findLine(textHome, dFirst, false);
      }
    } else {
      cachedLine = findLine(textEnd, dLast, true);
    }

    if (cachedLine != null) {
      cachedPos = pos;
      return cachedLine;
    }
    
    // If the walk runs off the list, the cache is dropped and getLine falls back to its plain
    // walk, which caches the node again.
    cachedLine = null;
    return this.getLine(pos);
  }
  
  
  /**
   * Follows dist links, backward when back is true and forward otherwise; returns null as soon as
   * a link runs out.
   */
  private EditorLine findLine(EditorLine line, int dist, boolean back) {
    EditorLine  res = line;
    if (res != null) {
      for (int i = 0; i < dist; i++) {
        res = back ? res.previous : res.next;
        if (res == null) {
          return res;
        }
      }
    }
    return res;
  }
  
  
  
  /**
   * Unlinks the line at pos, keeping the list non-empty and the cursor on a valid line; positions
   * out of range are ignored. Any selection is cleared first, since its line indexes would no
   * longer match.
   */
  public void removeLine(int pos) {
    if(pos < 0 || pos >= numberOfLines) return;
    
    deselect();
  
    EditorLine searchedLine = getLine(pos);
    // Indexes after pos shift, so the cached node can no longer be matched to cachedPos.
    cachedLine = null;
    if( searchedLine.previous != null ) {
      searchedLine.previous.next = searchedLine.next;
      if( searchedLine.next == null ) {
         textEnd = searchedLine.previous;
      } else {
         searchedLine.next.previous = searchedLine.previous;
      }
    } else if (searchedLine.next != null) {
        searchedLine.next.previous = null;
        textHome = searchedLine.next;
    } else {
      // Removing the only line leaves a new empty line in its place.
      textHome = new EditorLine();
      textHome.setText(Editor.EMPTY, 0);
      if(editor.isWordwrap()) 
        if( editor.isRightToLeft() )
          parseRWordwrapedLine(textHome , Editor.EMPTY , 0);
        else 
           parseWordwrapedLine(textHome , Editor.EMPTY , 0);
      textEnd = textHome;
    }
    int length = searchedLine.length();
    searchedLine = null;
    numberOfLines--;
    // do not allow fewer than one line
    numberOfLines = Math.max(numberOfLines, 1);
    if (pos < currentLineNumber) {
      currentLineNumber--;
    } else if (pos == currentLineNumber) {
      // The removed node keeps its own links. The cursor can therefore move to what was the next
      // line, which now has the same index, or, at the end of the list, to the previous line.
      if (currentLine.next != null) {
        currentLine = currentLine.next;
      } else if (currentLine.previous != null) {
        currentLine = currentLine.previous;
        currentLineNumber--;
      } else {
        currentLine = textHome;
        currentLineNumber = 0;
      }
      cursorOffset = 0;
    } 
   
    // Only a line that was at least as long as the maximum can lower it, so only then is every
    // line rescanned.
    if (length >= maxLineLength) {
      estimateMaxLength();
    } else {
      revalidate();
    }
  }

/**
 * Removes the inclusive range startIndex..endIndex after clamping both ends into the list; a
 * reversed range does nothing. The selection flag is dropped without resetting its fields or
 * firing an event.
 */
public void removeLines( int startIndex , int endIndex ){

  if( startIndex > endIndex ) return;
  if( startIndex < 0 ) startIndex = 0;

  if( startIndex >= numberOfLines ) startIndex = numberOfLines - 1;
  if( endIndex  >= numberOfLines ) 
    endIndex = numberOfLines - 1;
  
  isSelecting = false;

   EditorLine startLine = getLine( startIndex );
   EditorLine endLine = getLine( endIndex );
   cachedLine = null;

 if( startLine == null || endLine == null ) return;

  boolean estimate = false;

  // Splices the nodes before and after the range together, moving the head or tail when the range
  // touches an end; removing everything leaves one new empty line.
  if( startLine.previous != null ) {
    if( endLine.next != null ) {
       startLine.previous.next = endLine.next;
       endLine.next.previous = startLine.previous;
    }
    else {
      startLine.previous.next = null;
      textEnd = startLine.previous;
    }
  } else if (endLine.next != null) {
    endLine.next.previous = null;
    textHome = endLine.next;
  } else {
    textHome = new EditorLine();
    textHome.setText(Editor.EMPTY, 0);
    if(editor.isWordwrap()) 
        if( editor.isRightToLeft() )
      parseRWordwrapedLine(textHome , Editor.EMPTY , 0);
        else 
           parseWordwrapedLine(textHome , Editor.EMPTY , 0);
    textEnd = textHome;
  }

  EditorLine startTempLine = startLine;
  EditorLine tempLine = startLine.next;
  startLine = null;

  // Walks the removed nodes from startLine to endLine to find out whether any was at least as long
  // as the maximum, in which case the maximum is recomputed.
  while( tempLine != null && tempLine.equals(endLine) == false  ) {
    if (startTempLine.length() >= maxLineLength) {
      estimate = true;
    }
    startTempLine = tempLine;
    tempLine = tempLine.next;
  }
  if (startTempLine.length() >= maxLineLength || endLine.length() >= maxLineLength) {
    estimate = true;
  }
  
  // Removing every line leaves the single empty line; otherwise the range size is subtracted, so
  // removing 2..4 from 10 lines leaves 7.
  numberOfLines = startIndex == 0 && endIndex == numberOfLines - 1 ? 
	  1 : numberOfLines - ( endIndex - startIndex + 1 );

  // A cursor after the range moves up by the range size. A cursor inside it goes to the line now
  // at startIndex, or to the last line if the range reached the end.
  if (currentLineNumber > endIndex) {
    currentLineNumber -= endIndex - startIndex + 1;
  } else if (currentLineNumber >= startIndex) {
    currentLineNumber = Math.min(startIndex, numberOfLines - 1);
    currentLine = getLine(currentLineNumber);
    cursorOffset = 0;
  }

  if (estimate) estimateMaxLength(); else revalidate();
}



/**
 * Leaves one empty line and resets the maximum length to 0.
 */
public void removeAllLines() {
  removeLines( 0 , numberOfLines - 1 );
  setMaxLineLength( 0 );
}


  public void setCursorOffset(int arg) {
    cursorOffset = arg;
  }

  public int getCursorOffset() {
    return cursorOffset;
  }

  public int getCurrentLineNumber() {
    return currentLineNumber;
  }

  public char[] getCurrentLineChars() {
    return currentLine.getChars();
  }

  /**
   * Moves the cursor line without touching cursorOffset.
   */
  public void  setCurrentLine( int index ){
    this.currentLine = getLine( index );
    currentLineNumber = index;
  }

   /**
    * Number of wrapped rows the cursor line occupies.
    */
   public int getCurrentLineSplit(){
    return currentLine.wordwrapSplit();
   }
   
  public int[] getCurrentLineSplitIndexes(){
	return  currentLine.getSplitIndexes();
  }
      
  /**
   * Replaces the cursor line's characters and rewraps it. It revalidates at most once: through the
   * maximum-length update if the maximum changed, and otherwise only if the number of wrapped rows
   * changed.
   */
  public void setCurrentLineChars(char[] arg) {
    int prevLen = currentLine.length();
    currentLine.setText(arg, getTabbedTextWidth(arg, arg.length));
    boolean noRevalidate = false;
    // Row count before rewrapping, compared with the new count afterwards.
    int wordwrapSplit = currentLine.wordwrapSplit();
    if(editor.isWordwrap()){ 
        if(editor.isRightToLeft())
           parseRWordwrapedLine( currentLine , arg , arg.length );
        else parseWordwrapedLine( currentLine , arg , arg.length );
    }
    int length = currentLine.length();
    if (length > maxLineLength) {
      setMaxLineLength(length);
      noRevalidate = true;
    } else if (prevLen >= maxLineLength) {
      estimateMaxLength();
      noRevalidate = true;
    }

    if(noRevalidate == false && 
         wordwrapSplit != currentLine.wordwrapSplit() )
        revalidate(); 
     
  }
 
  // font manager cache for performance improvements
  private Font fmCache = null;
  /**
   * Width table of fmCache; a different font object replaces both.
   */
  private int[] cacheWidths;

  /**
   * Sums the widths of the first offset characters, or of all of them if offset is larger. Each
   * tab counts as tabWidth(), and characters above 255 are measured by the font itself. With
   * widths a=7 and b=8 and a tab width of 28, "a\tb" at offset 2 gives 7 + 28 = 35.
   */
  public int getTabbedTextWidth(char[] str, int offset) {
    int res = 0;
    int len = str.length;
    if (len == 0) {
      return res;
    }
    
    if (len >= offset) {
      len = offset;
    }
    
    // The font is taken from the editor on first use, then kept until revalidateText or
    // getCharWidth replaces it.
    if (font == null) {
      font = editor.getFont();
    }
    
    if (font != fmCache) {
      cacheWidths = font.getWidths();
      fmCache = font;
    }
    
    int[] widths = cacheWidths;
    int tabW = tabWidth();

    for (int i = 0; i < len; i++) {
      char ch = str[i];
      if (ch == '\t') {
        res += tabW;
      } else {
        res += ch > 255 ? font.getCharWidth(ch) : widths[ch];
      }
    }
    return res;
  }
 
  /**
   * Right-to-left counterpart that sums the widths of the characters from index offset to the end;
   * a negative offset counts the whole array. For length 5 and offset 2, it sums indexes 4, 3 and
   * 2.
   */
  public int getRTabbedTextWidth(char[] str, int offset) {
	    int res = 0;
	    int len = str.length;
	    if( len == 0) return res;
	    int start=0;
	    if(offset > start )
	      start = offset;
	    if(font == null    ) {
	    	font = editor.getFont();
	    }
	    if( font != fmCache ) {
		      cacheWidths=font.getWidths();
		      fmCache = font;
	    }
	    int[] widths = cacheWidths;
	    int tab = tabWidth() , chLen = 0;
	    for( int i = len - 1 ; i >= start  ; i-- ){
	      char ch = str[i];
	      if( ch == '\t' )
	         chLen = tab;
	      else if(ch > 255 )
	              chLen = font.getCharWidth(ch);
	           else chLen = widths[ch];
	      res+=chLen;
	    }
	    return res;
	  }
  
  /**
   * Width of one character in the given font; passing a different font also makes it the current
   * font and reloads the table.
   */
  protected int getCharWidth(char ch, Font font) {
    if (font != fmCache) {
      cacheWidths = font.getWidths();
      fmCache = font;
      this.font = font;
    }
    int[] widths = cacheWidths;
    return ch > 255 ? font.getCharWidth(ch) : widths[ch];
  }

  public int tabWidth() {
    return editor.tabWidth();
  }

  /**
   * Resets every line to one row covering all its characters; used when the editor has no width to
   * wrap against.
   */
  private void initialLinesObjectsFileds(){
    EditorLine line = textHome;
    while( line != null ){
    	char[] chars = line.getChars();
    	int[] splitIndexes = new int[1];
    	splitIndexes[0] = chars.length;
    	line.setWordwrapSplit(1);
    	line.setSplitIndexes(splitIndexes);
    	line = line.next;
      }
  }

  /**
   * Recomputes wrap splits for every line. Before the editor is notified, the work is only flagged
   * in wordwrapEstimation; with a width of 0 or less, every line falls back to a single row.
   */
  void estimateWordwrapSplit() {
	if (!editor.isNotified()) {
	  wordwrapEstimation = true;  
	  return;
	}
    
    int w = editor.getWidth();
    if( w <= 0 ){
      initialLinesObjectsFileds();
      return;
    }    
    
    EditorLine line = textHome;
    while (line != null) {
      char[] lineChars = line.getChars();
      if (editor.isRightToLeft()) {
        this.parseRWordwrapedLine(line, lineChars, lineChars.length);
      } else {
      parseWordwrapedLine(line, lineChars, lineChars.length);        
      }
      line = line.next;
    }
    
    // After rewrapping, the editor's grandparent component is invalidated, and validated if
    // needed, so its layout is recomputed for the new row counts.
    if (editor.isInViewport()) {
      PComponent sc = editor.getParent().getParent();
      if (sc != null) {
        sc.invalidate();
        if (!sc.isValid()) {
          sc.validate();
        }
      }
    }
    
    wordwrapEstimation = false;
  }
  
  /**
   * Set when a wrap pass is requested before the editor is notified; cleared after a full pass.
   */
  boolean wordwrapEstimation  = false;
  
  /**
   * Scratch array shared by both wrap parsers and reused between calls; it grows by doubling, and
   * splitIndexes receives a copy trimmed to the used count.
   */
  private int buffer[];
  /**
   * Splits a line into rows from left to right. The result starts with 0, holds the start index of
   * each following row and ends with len, so the row count is one less than the entry count. With
   * every character 10 wide, a width of 35 and ten characters without spaces, breaks fall after
   * indexes 2, 5 and 8. That gives [0, 3, 6, 9, 10] and four rows.
   */
  private void parseWordwrapedLine(EditorLine line , char[] lineChars 
		  , int len ) {
    int w = editor.getWidth();
    
    // Without a width, the line's existing split data is left unchanged.
    if (w <= 0) return;
    int endOffs = len - 1;
    // A tab never counts as wider than a whole row.
    int tabWidth = Math.min(tabWidth(), w);
    
    int startOffset = 0;
    startOffset = getBreakPosition(lineChars, len, startOffset, tabWidth , w);
    
    buffer = buffer == null ?  new int[10] : buffer;
    int count = 0;
    buffer[count++] = 0;
    if (startOffset < endOffs) {
      buffer[count++] = startOffset + 1;
    }
    // Each pass starts just after the previous break; a break at the last character ends the loop
    // without adding an interior index.
    while (startOffset <= endOffs - 1) {
      startOffset = getBreakPosition(lineChars, len,  
    		  startOffset + 1, tabWidth , w);
      if (startOffset < endOffs) {
        if (count >= buffer.length) {
          expandBuffer();
        }
        buffer[count++] = startOffset + 1;
      }
    }
    if (count >= buffer.length) {
      expandBuffer();
    }
    // Closing entry, which equals len after the final break at len - 1.
    buffer[count++] = startOffset + 1;

    int[] splitIndexes = new int[count];
    System.arraycopy(buffer, 0, splitIndexes, 0, count);
    line.setWordwrapSplit( count - 1 );
    line.setSplitIndexes( splitIndexes );
  }
  
  /**
   * Doubles the scratch buffer, keeping its contents.
   */
  private final void expandBuffer() {
    int []a = new int[buffer.length * 2];
    System.arraycopy(buffer, 0, a, 0, buffer.length);
    buffer = a;
  }

  /**
   * Returns the index of the last character that fits on a row starting at startOffset. The
   * character that makes the width reach or pass width is excluded, unless it is a tab, which is
   * kept. If whitespace lies after startOffset within the row, the row ends at the last such
   * character instead. A first character already as wide as the row forms a row alone, and running
   * off the end returns charsLen - 1.
   */
  private int getBreakPosition(char[] chars, int charsLen, 
		  int startOffset, int tabWidth, int width) {
    if (startOffset >= charsLen) {
      return charsLen - 1;
    }

    int lineWidth = 0;

    int defEndOffset  =  startOffset;
    int endOffset = 0;
    char ch = '\0';
    
    int charWidth = chars[startOffset] != '\t' ? getCharWidth(chars[startOffset], font) : tabWidth;
    if (charWidth >= width) {
      return defEndOffset;
    }

    // find if there is a character at the width limit
    lineWidth += charWidth;
    while (lineWidth < width) {
      int end = startOffset + ++endOffset;
      if (end >= charsLen) {
        return defEndOffset = end - 1;
      }
      ch = chars[end];
      int chWidth = ch != '\t' ? getCharWidth(ch, font) : tabWidth;
      lineWidth += chWidth;
    }
    
    if (ch == '\t') {
      defEndOffset = startOffset + endOffset;  
    } else {
      lineWidth -= getCharWidth(ch, font);
      defEndOffset =  startOffset + endOffset - 1;
    }
    // search for word wrapping
    boolean wordWrapping = false;
    int newEndOffset = 0;
    // Scans back from the break for whitespace but stops before startOffset, so the row keeps at
    // least its first character.
    for (int i = defEndOffset; i > startOffset; i--) {
      if( Character.isWhitespace(chars[i])) {
          wordWrapping = true;
          newEndOffset = i;
          break;
      }
    }

    return !wordWrapping ?  defEndOffset : newEndOffset;
  }

  /**
   * Rescans all lines for the largest length() and revalidates. A line that raises the maximum is
   * checked again before the walk moves on, so every line is compared at least once.
   */
  protected void estimateMaxLength() {
    EditorLine tmpLine = textHome;
    if (tmpLine == null) {
      return;
    }
    maxLineLength = tmpLine.length();
    while(tmpLine != null) {
      if (tmpLine.length() > maxLineLength) {
        maxLineLength = tmpLine.length();
      } else {
        tmpLine = tmpLine.next;
      }
    }
    revalidate();
  }

  protected int getMaxLineLength() {
    return maxLineLength;
  }

  /**
   * Single-line editors skip the revalidation here.
   */
  protected void setMaxLineLength(int maxLineLength) {
    this.maxLineLength = maxLineLength;
    
    //one line;
    if (!editor.isSingleLine()) {
      revalidate();
    }
  }
  
  public int getNumberOfLines() {
    return numberOfLines;
  }

 
  /**
   * Recomputes each line's stored length from its characters with the current font, then sets the
   * new maximum.
   */
  protected void recalculateLineLength() {
    int maxLineLength = 0;
    int lineLength = 0;
    EditorLine line = textHome;
    char[] chars; 
    while (line != null) {
      chars = line.getChars();
      lineLength = this.getTabbedTextWidth(chars, chars.length);
      line.setLength( lineLength );
      if (lineLength > maxLineLength) {
        maxLineLength = lineLength;
      }
      line = line.next;
    }
    setMaxLineLength(maxLineLength);
  }

  private void revalidate() {
    if (editor != null) {
      editor.revalidate();
    }
  }
  
  /**
   * Extends a selection from the cursor. The first call anchors both start and end at the cursor,
   * and later calls move only the end. If the end returns onto the anchor, the selection is
   * dropped. An event fires only when the end differs from where it was before the call.
   */
  public void select() {
    // Previous end line and character offset, used to tell whether the end actually moved.
    int oStartLine = selectionEnd;
    int oStartLineOffset = this.selCharEndOffset;
    if (!isSelecting()) {
      isSelecting = true;
      selCharStartOffset = getCursorOffset();
      selCharEndOffset = selCharStartOffset;
      selectionStartOffset = getCursorX();
      selectionEndOffset = selectionStartOffset;
      selectionStart = getCurrentLineNumber();
      selectionEnd = selectionStart;
    } else {
      this.selectionEndOffset = getCursorX();
      selectionEnd = getCurrentLineNumber();
      selCharEndOffset = getCursorOffset();
      
      if (selectionStart == selectionEnd && selCharStartOffset == selCharEndOffset) {
        boolean fireEvent = !(oStartLine == selectionEnd && oStartLineOffset == selCharEndOffset);
        isSelecting = false;
        selectionStart = 0;
        selectionEnd = 0;
        selectionEndOffset = 0;
        selectionStartOffset = 0;
        selCharStartOffset = 0;
        selCharEndOffset = 0;
        // firing an event only if the caret position has changed, otherwise
        // we could fire an event each time the user presses the HOME key
        if (fireEvent) {
          editor.fireTextSelectionChangedEvent();
        }
      } else {
          if (!(oStartLine == selectionEnd && oStartLineOffset == selCharEndOffset)) {
            editor.fireTextSelectionChangedEvent();
          }
      }
    }
  }

  /**
   * Only when a selection exists, clears all selection fields and fires one event.
   */
  public void deselect() {
    if (isSelecting()) {
      isSelecting = false;
      selectionStart = 0;
      selectionEnd = 0;
      selectionStartOffset = 0;
      selectionEndOffset = 0;
      selCharStartOffset = 0;
      selCharEndOffset = 0;
      editor.fireTextSelectionChangedEvent();
    }
  }
  
  /**
   * Selects from the start of the first line to the end of the last. In right-to-left mode, the
   * start x is the editor width minus the first line's length, and the end x is the full width. If
   * the text is one empty line, the range is empty, so no selection is kept and no event fires.
   */
  public void selectAll() {
    boolean isRTL = editor.isRightToLeft();
    int width = editor.getWidth();
    isSelecting = true;
    selectionStart = 0;
    selCharStartOffset = 0;
    selectionStartOffset = isRTL ? width - textHome.length() : 0;
    selectionEnd = numberOfLines - 1;
    selectionEndOffset = isRTL ? width : textEnd.length();
    selCharEndOffset = textEnd.getChars().length;
    
    if (selectionStart != selectionEnd || selCharStartOffset != selCharEndOffset) {
      editor.fireTextSelectionChangedEvent();
    } else {
      isSelecting = false;
    }
  }

  /**
   * True only for a single line with no characters.
   */
  public boolean isEmpty() {
    EditorLine tempLine = textHome;
    return numberOfLines == 1 && tempLine != null && tempLine.charCount() == 0;
  }

  public boolean isSelecting() {
    return isSelecting;
  }

  public void setSelecting(boolean isSelecting) {
    this.isSelecting = isSelecting;
  }

  /**
   * Each selection getter reports 0 while nothing is selected, whatever the fields hold.
   */
  public int getSelectionEnd() {
    return isSelecting ? selectionEnd : 0;
  }

  public void setSelectionEnd(int selectionEnd) {
    this.selectionEnd = selectionEnd;
  }

  public int getSelectionEndOffset() {
    return isSelecting ? selectionEndOffset : 0;
  }

  public void setSelectionEndOffset(int selectionEndOffset) {
    this.selectionEndOffset = selectionEndOffset;
  }

  public int getSelectionCharEndOffset() {
    return isSelecting ? selCharEndOffset : 0;
  }

  public void setSelectionCharEndOffset(int sField) {
    this.selCharEndOffset = sField;
  }

  public int getSelectionStart() {
    return isSelecting ? selectionStart : 0;
  }

  public void setSelectionStart(int selectionStart) {
    this.selectionStart = selectionStart;
  }

  public int getSelectionStartOffset() {
    return isSelecting ? selectionStartOffset : 0;
  }

  public void setSelectionStartOffset(int selectionStartOffset) {
    this.selectionStartOffset = selectionStartOffset;
  }

  public int getSelectionCharStartOffset() {
    return isSelecting ? selCharStartOffset : 0;
  }

  public void setSelectionCharStartOffset(int sField) {
    this.selCharStartOffset = sField;
  }

  /**
   * Pixel x of the cursor. In left-to-right mode it is the width of the characters before the
   * cursor; in right-to-left mode it is the editor width minus the width of the characters from
   * the cursor to the line end.
   */
  public int getCursorX() {
    return editor.isRightToLeft() ? editor.getWidth() - getRTabbedTextWidth(currentLine.getChars(), 
		  getCursorOffset()) : getTabbedTextWidth(currentLine.getChars(), getCursorOffset());
  }

  /**
   * Moves the selection start to a character offset on a line and recomputes its left-to-right
   * pixel x. When a selection already exists, it repaints and fires an event; otherwise it only
   * turns selecting on. An invalid index or offset turns selecting off without clearing the
   * fields.
   */
  public void setSelectionStart(int index, int offset) {
    if (index >= 0 && index < this.getNumberOfLines() &&
           getLineChars(index) != null  && getLineChars(index).length >= offset && 
              offset >= 0) {
      this.selectionStart = index;
      selCharStartOffset = offset;
      selectionStartOffset = getTabbedTextWidth( 
              getLineChars(index), offset);
      if (isSelecting()) {
        editor.repaint();
        editor.fireTextSelectionChangedEvent();
      } else {
        isSelecting = true;
      }
    } else {
      this.isSelecting = false;
    }
  }

  /**
   * Same rules as setSelectionStart(int, int), applied to the end.
   */
  public void setSelectionEnd(int index, int offset) {
    if (index >= 0 && index < this.getNumberOfLines() && 
        getLineChars(index) != null  && getLineChars(index).length >= offset && 
           offset >= 0) {
        this.selectionEnd = index;
        selCharEndOffset = offset;
        selectionEndOffset = getTabbedTextWidth(getLineChars(index), offset);
        if (isSelecting()) {
          editor.repaint();
          editor.fireTextSelectionChangedEvent();
        } else {
          isSelecting = true;
        }
      } else {
        this.isSelecting = false;
      }    
  }

  public int getRealLine(int fakeLineNum) {
    if (fakeLineNum <= 0) {
      return 0;
    }
    EditorLine tempLine = textHome;
    int fakeLineLen = 0;
    int realLine = 0;
    while( fakeLineLen <= fakeLineNum ) {
      fakeLineLen += tempLine.wordwrapSplit();
      tempLine = tempLine.next;
      realLine++;
      if (tempLine == null) {
        return numberOfLines - 1;
      }
    }
    return Math.max(0, realLine - 1);
  }

  /**
   * Index of the first wrapped row of realLine, i.e. the total row count of all lines before it;
   * an index past the end gives the total row count.
   */
  public int getFakeLine(int realLine) {
    int fakeLineLen = 0;
    EditorLine  tempLine = textHome;
    int i = 0;
    while( i < realLine && tempLine != null ) {
      fakeLineLen += tempLine.wordwrapSplit();
      tempLine = tempLine.next;
      i++;
    }

    return fakeLineLen;
  }

  /**
   * Total number of wrapped rows across all lines.
   */
  public int getWordwrapNumberOfLines() {
    int fakeLinesCount = 0;
    EditorLine  tempLine = textHome;
    while( tempLine != null ) {
      fakeLinesCount += tempLine.wordwrapSplit();
      tempLine = tempLine.next;
    }
    return fakeLinesCount;
  }

  /**
   * Recomputes the selection's pixel positions from its character offsets, as left-to-right widths
   * with the current font.
   */
  protected void refreshSelection() {
    if (isSelecting()) {
      char[] a1 = subchars(getLineChars(selectionStart), 0, selCharStartOffset);
      selectionStartOffset = getTabbedTextWidth(a1, a1.length);      
      char[] a2 = subchars(getLineChars(selectionEnd), 0, selCharEndOffset);
      selectionEndOffset = getTabbedTextWidth(a2, a2.length);      
      editor.repaint();
    }
  }
 

  
  /**
   * Converts an offset into the whole text, where each line break counts as lineSeparator.length()
   * characters, into {line, column}. With lines "abc" and "de" and a one-character separator, pos
   * 5 gives {1, 1} and pos 3, the separator, gives {0, 3}. Pos 6 and 7 both clamp to {1, 2}, and
   * pos 10 gives {-1, -1}.
   */
  int[] estimateLineAndOffset(int pos) {
    int[] res = new int[2];
    int sl = Editor.lineSeparator.length();
    int len = 0;
    int nl = 0;
    char[] ca = null;
    EditorLine el = textHome;
    // Stops after the first line whose running length, separator included, exceeds pos.
    while (len <= pos && el != null) {
      ca = el.getChars();
      len += ca.length + sl;
      el = el.next;
      nl++;
    }
    if (el == null && len < pos) {
      res[0] = -1;
      res[1] = -1;
    } else {
      res[0] = Math.min(numberOfLines - 1, Math.max(0, nl - 1));
      int al = ca.length;
      res[1] = Math.min(ca.length - (len - pos - sl), al);
    }
    return res;
  }
  
  /**
   * Rereads the editor font, then rewraps, recomputes line lengths, refreshes selection positions
   * and repaints, in that order, so each step uses the new font.
   */
  public void revalidateText() {
    font = editor.getFont();
    estimateWordwrapSplit();
    recalculateLineLength();
    refreshSelection();
    editor.repaint();
  }
  
  /**
   * Total characters with sepLen added between each pair of lines; "abc" and "de" with sepLen 1
   * give 6, and a single empty line gives 0.
   */
  public int getCharCount(int sepLen) {
    int chars = 0;
    EditorLine el = textHome;
    while (el != null) {
      chars += el.charCount() + sepLen;
      el = el.next;
    }
    chars -= sepLen;
    return chars >= 0 ? chars : 0;
  }
  

  /**
   * Copies len characters starting at offset. A null source throws NullPointerException, and a
   * negative offset or a range running past the array throws ArrayIndexOutOfBoundsException; a
   * negative len fails at the array allocation.
   */
  public static final char[] subchars(char[] source, int offset, int len) {
    if (source == null) {
      throw new NullPointerException();
    } else if ((offset + len > source.length) || (offset < 0)) {
      throw new ArrayIndexOutOfBoundsException();
    }

    char[] res = new char[len];
    System.arraycopy(source, offset, res, 0, len);
    return res;
  }
  
  /**
   * Right-to-left counterpart of parseWordwrapedLine that builds rows backward from the end of the
   * line. The indexes therefore run downward: they start with len, list each row's start index and
   * end with 0. An empty line gives [0, 0].
   */
  private void parseRWordwrapedLine(EditorLine line, char[] lineChars
		  , int len) {
    int w = editor.getWidth();

    if (w <= 0)
      return;
    int endOffs = len - 1;
    int tabWidth = Math.min(tabWidth(), w);

    int startOffset = 0;
    // The first row is measured leftward from the last character, endOffs.
    startOffset = this.getRBreakPosition(lineChars, startOffset, endOffs,
        tabWidth, w);

    buffer = buffer == null ? new int[10] : buffer;
    int count = 0;
    buffer[count++] = len;
    if (startOffset > 0) {
      buffer[count++] = startOffset;
    }

    // Each later row is measured leftward from the character just before the previous row's start,
    // until a row begins at index 0.
    while (startOffset > 0) {
      startOffset = this.getRBreakPosition(lineChars, len, startOffset - 1,
          tabWidth, w);
      if (startOffset > 0) {
        if (count >= buffer.length) {
          expandBuffer();
        }
        buffer[count++] = startOffset ;
      }
    }
    if (count >= buffer.length) {
      expandBuffer();
    }
    buffer[count++] = startOffset;

    int[] splitIndexes = new int[count];
    System.arraycopy(buffer, 0, splitIndexes, 0, count);
    line.setWordwrapSplit(count - 1);
    line.setSplitIndexes(splitIndexes);
  }

  /**
   * Returns the start index of a row that ends at startOffset and extends leftward. As in
   * getBreakPosition, the character that makes the width reach the limit is left out unless it is
   * a tab. A first character as wide as the row stands alone, and running past index 0 returns 0.
   * If the row holds whitespace left of startOffset, it starts at the leftmost such character
   * instead.
   */
  private int getRBreakPosition(char[] chars, int charsLen,
      int startOffset, int tabWidth, int width) {

    if (startOffset <= 0) {
      return 0;
    }

    int lineWidth = 0;

    int defStartOffset = startOffset;
    int endOffset = 0;
    char ch = chars[startOffset];

    int charWidth = ch != '\t' ? getCharWidth(ch, font) : tabWidth;
    if (charWidth >= width) {
      return defStartOffset;
    }

    // find if there is a character at the width limit
    lineWidth += charWidth;
    while (lineWidth < width) {
      int end = startOffset + --endOffset;
      if (end < 0) {
        return defStartOffset = end + 1;
      }
      ch = chars[end];
      int chWidth = ch != '\t' ? getCharWidth(ch, font) : tabWidth;
      lineWidth += chWidth;
    }

    if (ch == '\t') {
      defStartOffset = startOffset + endOffset;
    } else {
      lineWidth -= getCharWidth(ch, font);
      defStartOffset = startOffset + endOffset + 1;
    }
    // search for word wrapping
    boolean wordWrapping = false;
    int newStartOffset = 0;
    for (int i = defStartOffset; i < startOffset; i++) {
      if (Character.isWhitespace(chars[i])) {
        wordWrapping = true;
        newStartOffset = i;
        break;
      }
    }

    return !wordWrapping ? defStartOffset : newStartOffset;
  }


}
