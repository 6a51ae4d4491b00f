/*
 * Drives a PTextArea through the EditorKit action listeners by calling actionPerformed with
 * command names, then checks the resulting text. FixedFont gives every character a width of 6, so
 * text layout needs no display. Each test starts from "abc\ndef" with the caret at its end, as the
 * first delete-previous removing 'f' shows.
 */
package com.zalnoren.mgui.text;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Font;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class EditorKitTest {

	/** A font of fixed 6 pixel wide characters, so no display is needed. */
	static class FixedFont extends Font {
		public String getName() { return "fixed"; }
		public int getStyle() { return PLAIN; }
		public int getSize() { return 10; }
		public int getHeight() { return 10; }
		public int getAscent() { return 8; }
		public int getDescent() { return 2; }
		public int getMaxAdvance() { return 6; }
		public int[] getWidths() { int[] w = new int[256]; Arrays.fill(w, 6); return w; }
		public int getStringWidth(String s) { return 6 * s.length(); }
		public int getCharWidth(char c) { return 6; }
		public void dispose() { }
		public boolean isDisposed() { return false; }
		public void disposeCache() { }
	}

	private PTextArea editor;

	@Before
	public void setUp() {
		editor = new PTextArea();
		editor.setFont(new FixedFont());
		editor.setText("abc\ndef");
	}

	private void act(ActionListener kit, String command) {
		kit.actionPerformed(new ActionEvent(editor, 1001, command));
	}

	@Test
	public void editingActions() {
		act(EditorKit.commonAction, "delete-previous");
		assertEquals("abc\nde", editor.getText());
		// The caret moves to the start of "de", so the break is inserted before it and delete-next
		// then removes 'd'.
		act(EditorKit.navigation, "caret-begin-line");
		act(EditorKit.commonAction, "insert-break");
		assertEquals("abc\n\nde", editor.getText());
		act(EditorKit.commonAction, "delete-next");
		assertEquals("abc\n\ne", editor.getText());
	}

	@Test
	public void selectionNavigationExtendsTheSelection() {
		act(EditorKit.navigation, "caret-begin-line");
		// Two forward steps with selection select "de", and delete-previous removes that selection
		// rather than a single character, leaving "f".
		act(EditorKit.selectionNavigation, "caret-forward");
		act(EditorKit.selectionNavigation, "caret-forward");
		act(EditorKit.commonAction, "delete-previous");
		assertEquals("abc\nf", editor.getText());
		act(EditorKit.navigation, "select-all");
		act(EditorKit.commonAction, "delete-next");
		assertEquals("", editor.getText());
	}

	@Test
	public void readOnlyEditorIsNotChanged() {
		// A non-editable editor refuses both commands, so the text stays as it was set.
		editor.setEditable(false);
		act(EditorKit.commonAction, "delete-previous");
		act(EditorKit.commonAction, "insert-tab");
		assertEquals("abc\ndef", editor.getText());
	}
}
