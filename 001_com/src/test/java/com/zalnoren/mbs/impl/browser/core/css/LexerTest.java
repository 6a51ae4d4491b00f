/*
 * Runs the CSS lexer over a small style sheet and compares the texts of the tokens it yields, in
 * order.
 */
package com.zalnoren.mbs.impl.browser.core.css;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LexerTest {

	/** A number whose unit the lexer does not know stays one token. */
	@Test
	public void unknownUnitStaysWithItsNumber() throws IOException {
		Lexer lexer = new Lexer(new StringReader("p{font-size:2rem;margin:.5rem}"));
		List<String> texts = new ArrayList<String>();
		// Token.CACHED_EOF ends the stream, and tokens with null text are skipped, so only the
		// visible pieces are compared.
		for (Token token = lexer.nextToken(); token != Token.CACHED_EOF; token = lexer.nextToken()) {
			if (token.text != null) {
				texts.add(token.text);
			}
		}
		assertEquals("[p, {, font-size, :, 2rem, ;, margin, :, .5rem, }]", texts.toString());
	}
}
