/*
 * Snapshot of a text selection given as a start and an end position, each a line plus an offset,
 * with a flag telling whether any selection exists.
 */
package com.zalnoren.mgui.event;

import java.util.EventObject;

public class TextSelectionEvent extends EventObject {
	/**
	 * The four positions are stored as passed, even when this flag is false.
	 */
	protected boolean hasSelection;
	protected int startLine;
	protected int startOffset;
	protected int endLine;
	protected int endOffset;
	
	public TextSelectionEvent(Object source, boolean hasSelection, 
			int startLine, int startOffset, int endLine, int endOffset) {
		super(source);
		
		this.hasSelection = hasSelection;
		this.startLine = startLine;
		this.startOffset = startOffset;
		this.endLine = endLine;
		this.endOffset = endOffset;
	}
	
	public boolean hasSelection() {
		return hasSelection;
	}
	
	public int getSelectionStartLine() {
		return startLine;
	}
	
	public int getSelectionStartOffset() {
		return startOffset;
	}
	
	public int getSelectionEndLine() {
		return endLine;
	}
	
	public int getSelectionEndOffset() {
		return endOffset;
	}
}
