package com.zalnoren.mgui.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EditorTest {

	/** A limit counts the kept text only: what a break cuts off and what the text held before. */
	@Test
	public void lengthLimitCountsTheKeptText() {
		PTextField field = new PTextField();
		field.setFont(new EditorKitTest.FixedFont());
		field.setLimitLength(5);
		field.insert("ab\ncd", true);
		field.insert("xyz", true);
		assertEquals("abxyz", field.getText());

		PTextArea area = new PTextArea();
		area.setFont(new EditorKitTest.FixedFont());
		area.setText("abcdef");
		area.setLimitLength(8);
		area.insert("xyz", true);
		assertEquals(8, area.getText().length());
		area.setLimitLength(3);
		assertEquals("abc", area.getText());
	}

	/** A text offset at the start of a line maps to that line, the first one included. */
	@Test
	public void textOffsetsMapToTheLineTheyStartOn() {
		PTextArea area = new PTextArea();
		area.setFont(new EditorKitTest.FixedFont());
		area.setText("ab\ncde");
		area.replaceRange("X", 3, 4);
		assertEquals("ab\nXde", area.getText());
		area.truncate(0);
		assertEquals("", area.getText());
	}

	/** Removing lines rescans the widest line and keeps the current line inside the text. */
	@Test
	public void removingLinesUpdatesWidthAndCurrentLine() {
		PTextArea area = new PTextArea();
		area.setFont(new EditorKitTest.FixedFont());
		area.setText("a\nbb\ncccccccc");
		Text text = area.getTextList();
		text.removeLines(1, 2);
		assertEquals(6, area.getMaxLineLength());
		assertEquals(0, text.getCurrentLineNumber());
	}
}
