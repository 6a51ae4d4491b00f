package com.zalnoren.mbs.impl.browser.core;

import static org.junit.Assert.assertSame;

import com.zalnoren.mbs.impl.browser.core.settings.DefaultBrowserContext;

import org.junit.Before;
import org.junit.Test;

public class NodeImplTest {

	/** Script objects read the default context when they are made. */
	@Before
	public void setUp() {
		new DefaultBrowserContext().setAsDefault();
	}

	@Test
	public void movedChildrenStayInTheirLists() {
		NodeImpl parent = new NodeImpl();
		NodeImpl a = new NodeImpl(), b = new NodeImpl(), c = new NodeImpl();
		parent.appendChild(a);
		parent.appendChild(b);
		parent.appendChild(c);

		// b before its own next sibling c leaves the order a, b, c
		parent.insertBefore(b, c);
		assertSame(b, a.getNextSibling());
		assertSame(c, b.getNextSibling());

		// b replaces its next sibling c: a, b
		parent.replaceChild(b, c);
		assertSame(b, a.getNextSibling());
		assertSame(b, parent.getLastChild());

		// a replaced child can be put under another parent
		NodeImpl other = new NodeImpl();
		other.appendChild(parent.replaceChild(c, a));
		assertSame(a, other.getFirstChild());
		assertSame(c, parent.getFirstChild());
	}
}
