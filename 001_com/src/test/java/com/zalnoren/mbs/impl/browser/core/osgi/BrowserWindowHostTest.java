/*
 * Starts one browser with one view for the whole class and shares them, so each test loads its own
 * page over whatever the previous test left, and restores any setting it changes. A daemon thread
 * answers each connection from the PAGES table, or echoes the request back, and records in
 * lastRequest and requests what the tests check afterwards. Tests drive the view through load,
 * reload and waitFor, which poll for up to ten seconds, and read the page through js and element.
 */
package com.zalnoren.mbs.impl.browser.core.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.browser.BrowserEvent;
import com.zalnoren.mbs.impl.browser.core.BrowserPluginFactory;
import com.zalnoren.mbs.impl.browser.core.BrowserViewImpl;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLButtonElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLElementImpl;
import com.zalnoren.mbs.impl.browser.core.settings.StartPanel;
import com.zalnoren.mbs.impl.browser.history.HistoryFactoryImpl;
import com.zalnoren.mbs.impl.handler.http.Handler;
import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PFrame;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.menu.PPopupMenu;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.w3c.dom.Document;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the browser as the runtime's host does (mgui needs a display: run under Xvfb) and loads
 * pages served from 127.0.0.1 by a small server in the test; checks the pages' DOM after script,
 * layout boxes, the requests the browser sends and what the views show.
 */
public class BrowserWindowHostTest {

	/**
	 * Maps a path without its query to a two-element array of content type and body bytes; a path
	 * not in it gets the echo page from serve.
	 */
	static final Hashtable PAGES = new Hashtable();

	static ServerSocket server;
	static String base;
	/**
	 * Method and query, or method and POST body, of the last recorded request, such as "GET t=1";
	 * volatile because the server thread writes it and the test thread polls it.
	 */
	static volatile String lastRequest = "";
	/**
	 * Count of answered requests, written only by the server thread and compared across a reload.
	 */
	static volatile int requests;
	static Browser browser;
	static BrowserViewImpl view;

	/**
	 * Registers a page; a later put for the same path replaces it.
	 */
	static void put(String path, String type, byte[] body) {
		PAGES.put(path, new Object[] { type, body });
	}

	/**
	 * Encodes a blank w by h image in the given ImageIO format, so the page gets real image bytes
	 * whose decoded size the layout tests can check.
	 */
	static byte[] image(String format, int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}

	@BeforeClass
	public static void start() throws Exception {
		// Without a display the assumption fails and JUnit skips the whole class instead of
		// failing it.
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The cache directory is set before Browser.getInstance below creates the browser.
		System.setProperty("mbrowser.cache.dir", "target/cache");
		// Two left-floated boxes of 120 by 60 with 3 px borders and 4 px margins, a cleared
		// paragraph and a table cell c; load waits for c, the last element, so the boxes before it
		// exist.
		put("/css.html", "text/html", ("<html><head><style>.box { float: left; width: 120px; height: 60px; border: 3px solid red; margin: 4px }"
				+ " td { border: 1px solid black }</style></head><body><div id=f class=box>one</div><div class=box>two</div>"
				+ "<p id=p style=\"clear: both; color: green; font-size: 20px\">text</p><table><tr><td id=c>A</td></tr></table></body></html>").getBytes());
		put("/img.html", "text/html", "<html><body><img id=p src=a.png><img id=g src=a.gif><img id=j src=a.jpg></body></html>".getBytes());
		put("/a.png", "image/png", image("png", 40, 30));
		put("/a.gif", "image/gif", image("gif", 50, 20));
		put("/a.jpg", "image/jpeg", image("jpg", 60, 25));
		put("/frames.html", "text/html", "<html><frameset cols=\"30%,70%\"><frame src=a.html name=left><frame src=b.html name=right></frameset></html>".getBytes());
		put("/iframe.html", "text/html", "<html><body><p>before</p><iframe name=inner src=a.html width=300 height=100></iframe></body></html>".getBytes());
		put("/a.html", "text/html", "<html><head><title>A</title></head><body><p id=a>left</p><a id=l href=b.html>b</a></body></html>".getBytes());
		put("/b.html", "text/html", "<html><head><title>B</title></head><body><p id=b>right</p></body></html>".getBytes());
		put("/doc.xml", "text/xml", "<?xml version=\"1.0\"?><catalog><book id=\"1\">First</book></catalog>".getBytes());
		put("/beacon", "image/png", image("png", 1, 1));
		put("/plain.txt", "text/plain", "plain <b>text</b>".getBytes());
		// One timer takes a string and one a function that requests /beacon?t=1; the body writes
		// paragraph w and has a button whose onclick calls clicked.
		put("/js.html", "text/html", ("<html><head><script>setTimeout(\"document.getElementById('t').firstChild.nodeValue='timer done'\", 100);"
				+ "setTimeout(function() { new Image().src = '/beacon?t=1' }, 100);"
				+ "function clicked() { document.getElementById('o').firstChild.nodeValue = 'clicked' }</script></head><body>"
				+ "<script>document.write('<p id=w>written</p>')</script><p id=t>waiting</p><p id=o>no</p>"
				+ "<button id=btn onclick=\"clicked()\">Click</button></body></html>").getBytes());
		// Both forms send to echo, which is not in PAGES, so the server records and echoes what
		// each one sends.
		put("/form.html", "text/html", ("<html><body><form id=g action=echo method=get><input name=q value=\"hello world\"><input type=checkbox name=c checked></form>"
				+ "<form id=p action=echo method=post><input name=p value=posted><select id=s name=s><option>a<option selected>b</select></form></body></html>").getBytes());
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		base = "http://127.0.0.1:" + server.getLocalPort();
		// Each connection is served once and closed by try-with-resources; an exception on one
		// connection is swallowed so the loop goes on, and once stop closes the socket, accept
		// throws and the isClosed check ends the loop.
		Thread t = new Thread() {
			public void run() {
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
						serve(s);
					} catch (Exception e) {
					}
				}
			}
		};
		// As a daemon the thread does not keep the JVM alive if stop never runs.
		t.setDaemon(true);
		t.start();
		// http: goes through the project's handler, set up as its bundle does in the runtime.
		final Handler http = new Handler();
		System.getProperties().put("browser-http", http);
		// The factory hands this Handler out for http only and returns null for any other
		// protocol; a JVM accepts such a factory once, and a second call in the same JVM throws an
		// Error.
		URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? http : null);
		Env.getShared().setCurrentDesktop(new Desktop());
		browser = Browser.getInstance();
		new HistoryFactoryImpl();
		// The host is registered before the first view is created, for view-root-created and
		// view-disposed events only, combined as a bit mask.
		browser.addBrowserListener(new BrowserWindowHost(null), BrowserEvent.VIEW_NEW_ROOT_CREATED | BrowserEvent.VIEW_DISPOSED);
		view = (BrowserViewImpl) browser.createBrowserView();
	}

	/**
	 * Reads the header byte by byte up to the blank line, so a POST body stays unread in the
	 * stream; the path is the text between the request line's first two spaces, so "GET /echo?q=1
	 * HTTP/1.1" gives "/echo?q=1".
	 */
	static void serve(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			head.write(c);
			if (head.toString("ISO-8859-1").endsWith("\r\n\r\n"))
				break;
		}
		String h = head.toString("ISO-8859-1");
		String path = h.substring(h.indexOf(' ') + 1, h.indexOf(' ', h.indexOf(' ') + 1));
		int i = h.toLowerCase().indexOf("content-length:");
		String body = "";
		if (i != -1) {
			// 15 is the length of "content-length:", so the number runs from there to the end of
			// that header line.
			byte[] b = new byte[Integer.parseInt(h.substring(i + 15, h.indexOf('\r', i)).trim())];
			// A single read may return fewer bytes than asked, so this loops until the whole body
			// is in.
			for (int r = 0; r < b.length; r += in.read(b, r, b.length - r));
			body = new String(b, "ISO-8859-1");
		}
		int q = path.indexOf('?');
		Object[] page = (Object[]) PAGES.get(q != -1 ? path.substring(0, q) : path);
		// Only unknown paths and requests with a query are recorded: /beacon?t=1 is served the PNG
		// yet records "GET t=1", while a POST to /echo records "POST " followed by its body.
		if (page == null || q != -1)
			lastRequest = h.substring(0, h.indexOf(' ')) + " " + (q != -1 ? path.substring(q + 1) : body);
		if (page == null) {
			// The echo page shows the recorded request inside a paragraph with id q.
			page = new Object[] { "text/html", ("<html><body><p id=q>" + lastRequest + "</p></body></html>").getBytes() };
		}
		requests++;
		byte[] out = (byte[]) page[1];
		OutputStream os = s.getOutputStream();
		// Every answer is a 200 with the page's type and exact body length, unknown paths
		// included.
		os.write(("HTTP/1.0 200 OK\r\nContent-Type: " + page[0] + "\r\nContent-Length: " + out.length + "\r\n\r\n").getBytes("ISO-8859-1"));
		os.write(out);
		os.flush();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Closing the socket also ends the accept loop; server stays null when the headless
		// assumption skipped start.
		if (server != null)
			server.close();
	}

	/** Waits until the condition holds; one that throws (no document yet, say) holds not yet. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms for up to 10 s and returns quietly on timeout, leaving the failure to
		// the assertion that follows.
		long end = System.currentTimeMillis() + 10000;
		while (!holds(condition) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		// This 300 ms pause happens on every call, even when the condition held at once.
		Thread.sleep(300);
	}

	static boolean holds(Callable<Boolean> condition) {
		try {
			// Only a TRUE result counts; false or null count as not yet, just like an exception.
			return Boolean.TRUE.equals(condition.call());
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs the step and waits until the view has finished loading the new document it asks for. */
	static void reload(final BrowserViewImpl v, Runnable step) throws Exception {
		// Keeping the old document makes the wait need a different Document object, so the page
		// still shown before the step cannot satisfy it at once.
		final Document before = v.getDocument();
		step.run();
		waitFor(() -> !v.isLoadingURL() && v.getDocument() != null && v.getDocument() != before);
	}

	static void waitLoaded(final BrowserViewImpl v, final String path) throws Exception {
		waitFor(() -> {
			WindowImpl w = v.getWindow();
			// endsWith lets a test pass just the path, such as "/a.html", for a URL built from
			// base.
			return w != null && w.getURL() != null && w.getURL().toString().endsWith(path) && !v.isLoadingURL();
		});
	}

	/**
	 * Waits for a new document, then for the window's URL to end with the path, then for the
	 * element with the given id, which may appear later than the document itself.
	 */
	static void load(String path, final String id) throws Exception {
		reload(view, () -> view.setURLString(base + path));
		waitLoaded(view, path);
		waitFor(() -> element(id) != null);
	}

	/** Waits until the script gives the expected value, and checks that it does. */
	static void assertJs(final String expected, final String script) throws Exception {
		// The wait ends silently on timeout; asserting again reports the script's actual result.
		waitFor(() -> expected.equals(js(script)));
		assertEquals(expected, js(script));
	}

	static Object js(String script) {
		// Always runs in the shared main view, not in a popup or frame.
		return view.getWindow().runScript(script, null);
	}

	static HTMLElementImpl element(String id) {
		Document d = view.getDocument();
		return d == null ? null : (HTMLElementImpl) d.getElementById(id);
	}

	@Test(timeout = 30000)
	public void viewIsShownInAFrameAndStartsWithTheHomePage() throws Exception {
		// The view made in start must sit inside a PFrame window.
		assertTrue(PGUIUtilities.getWindow(view.getComponent()) instanceof PFrame);
		StartPanel.setStartingPage(StartPanel.START_HOME);
		StartPanel.setHomeAddress(base + "/b.html");
		// APPLICATION_STARTED is fired by hand with the start page set to the home address, and
		// the active view must then load /b.html and take its title B.
		browser.fireBrowserEvent(browser, BrowserEvent.APPLICATION_STARTED, null);
		final BrowserViewImpl active = (BrowserViewImpl) browser.getActiveBrowserView();
		waitLoaded(active, "/b.html");
		waitFor(() -> "B".equals(active.getTitle()));
		assertEquals("B", active.getTitle());
	}

	@Test(timeout = 30000)
	public void cssGivesFloatsTheirBoxesSideBySide() throws Exception {
		load("/css.html", "c");
		HTMLElementImpl f = element("f");
		// The floated box reports 120, the width its rule sets.
		assertEquals(120, f.getOffsetWidth());
		HTMLElementImpl second = (HTMLElementImpl) f.getNextSibling();
		assertEquals(f.getOffsetTop(), second.getOffsetTop());
		// 126 is the 120 px width plus the 3 px border on each side, so the second float sits to
		// the right of the first on the same top rather than below it.
		assertTrue(second.getOffsetLeft() >= f.getOffsetLeft() + 126);
		// The cleared paragraph must start at least the 60 px box height below the floats' top.
		assertTrue(element("p").getOffsetTop() >= f.getOffsetTop() + 60);
	}

	@Test(timeout = 30000)
	public void imagesTakeTheSizeOfPngGifAndJpeg() throws Exception {
		load("/img.html", "j");
		// the images arrive one by one, in any order
		waitFor(() -> element("p").getOffsetWidth() == 40 && element("g").getOffsetWidth() == 50 && element("j").getOffsetWidth() == 60);
		assertEquals(40, element("p").getOffsetWidth());
		assertEquals(30, element("p").getOffsetHeight());
		assertEquals(50, element("g").getOffsetWidth());
		assertEquals(60, element("j").getOffsetWidth());
	}

	@Test(timeout = 30000)
	public void framesSplitTheViewByColumns() throws Exception {
		reload(view, () -> view.setURLString(base + "/frames.html"));
		// The frameset with cols "30%,70%" must give the view two child panes.
		waitFor(() -> view.getComponent().getComponents().length == 2);
		PComponent[] panes = view.getComponent().getComponents();
		assertEquals(2, panes.length);
		int whole = view.getComponent().getWidth();
		// With a whole width of 1000 the narrower pane should be about 300 and the two should sum
		// to 1000, each within 2 px; min is used so the order of the panes does not matter.
		assertEquals(whole * 30 / 100, Math.min(panes[0].getWidth(), panes[1].getWidth()), 2);
		assertEquals(whole, panes[0].getWidth() + panes[1].getWidth(), 2);
	}

	@Test(timeout = 30000)
	public void iframeLoadsItsOwnPage() throws Exception {
		reload(view, () -> view.setURLString(base + "/iframe.html"));
		// frames[0] is the iframe, whose own document is a.html with paragraph a reading left.
		assertJs("left", "frames[0].document.getElementById('a').firstChild.nodeValue");
	}

	@Test(timeout = 30000)
	public void xmlAndPlainTextAreShownAsTheirText() throws Exception {
		reload(view, () -> view.setURLString(base + "/doc.xml"));
		waitLoaded(view, "/doc.xml");
		// The XML document is checked through the DOM the view built for it, whose first div must
		// carry the id content_0.
		assertJs("content_0", "document.getElementsByTagName('div')[0].id");
		reload(view, () -> view.setURLString(base + "/plain.txt"));
		waitLoaded(view, "/plain.txt");
		// Plain text keeps its markup as one text node, so the tags come back literally.
		assertJs("plain <b>text</b>", "document.body.firstChild.nodeValue");
	}

	@Test(timeout = 30000)
	public void scriptsWriteTimeAndAnswerClicks() throws Exception {
		load("/js.html", "btn");
		// The inline document.write must have added paragraph w; the string timer then rewrites
		// paragraph t after its 100 ms delay.
		assertJs("written", "document.getElementById('w').firstChild.nodeValue");
		assertJs("timer done", "document.getElementById('t').firstChild.nodeValue");
		// a relative URL set from a timer's function resolves against the page
		waitFor(() -> lastRequest.equals("GET t=1"));
		assertEquals("GET t=1", lastRequest);
		// Cleared so that a later check cannot match the beacon request.
		lastRequest = "";
		((HTMLButtonElementImpl) element("btn")).actionPerformed(null);
		// Checked without waiting, so the onclick handler must have run by the time
		// actionPerformed returns.
		assertEquals("clicked", js("document.getElementById('o').firstChild.nodeValue"));
		int views = browser.getBrowserViews().length;
		// window.open with the name popup must add exactly one view, findable by that name and
		// shown in its own PFrame.
		js("window.open('" + base + "/b.html', 'popup')");
		waitFor(() -> browser.findBrowserView("popup") != null);
		BrowserViewImpl popup = (BrowserViewImpl) browser.findBrowserView("popup");
		waitLoaded(popup, "/b.html");
		assertEquals(views + 1, browser.getBrowserViews().length);
		assertTrue(PGUIUtilities.getWindow(popup.getComponent()) instanceof PFrame);
		// Setting location.href navigates the main view, which then shows a.html and its title A.
		js("location.href = '" + base + "/a.html'");
		waitLoaded(view, "/a.html");
		waitFor(() -> "A".equals(view.getTitle()));
		assertEquals("A", view.getTitle());
	}

	@Test(timeout = 30000)
	public void formsSendTheirFieldsByGetAndPost() throws Exception {
		// waits for the last field, so that both forms are whole
		load("/form.html", "s");
		// Submitting inside reload waits for the echo page; "hello world" goes form-encoded with +
		// for the space, and the checked box as c=on.
		reload(view, () -> js("document.getElementById('g').submit()"));
		waitFor(() -> lastRequest.startsWith("GET"));
		assertEquals("GET q=hello+world&c=on", lastRequest);
		// The view now shows the echo page, so the form page is loaded again before the POST form
		// is submitted.
		load("/form.html", "s");
		reload(view, () -> js("document.getElementById('p').submit()"));
		waitFor(() -> lastRequest.startsWith("POST"));
		// The POST body holds the text field and the selected option b of the select.
		assertEquals("POST p=posted&s=b", lastRequest);
	}

	@Test(timeout = 30000)
	public void historyGoesBackForwardAndReloads() throws Exception {
		load("/a.html", "a");
		load("/b.html", "b");
		view.goBack();
		waitLoaded(view, "/a.html");
		waitFor(() -> element("a") != null);
		view.goForward();
		waitLoaded(view, "/b.html");
		waitFor(() -> "B".equals(view.getTitle()));
		assertEquals("B", view.getTitle());
		// A forced reload of b.html must reach the server again and raise the request count;
		// a.html, loaded earlier, must be marked visited.
		final int before = requests;
		reload(view, () -> view.reloadURL(true));
		waitFor(() -> requests > before);
		assertTrue(requests > before);
		assertTrue(browser.getTrackVisited().isVisited(base + "/a.html"));
	}

	@Test(timeout = 30000)
	public void zoomAndViewSourceChangeThePage() throws Exception {
		load("/css.html", "c");
		int width = element("f").getOffsetWidth();
		// Scale 200 must widen the box; setting 100 afterwards restores the shared view for later
		// tests.
		view.setScale(200);
		waitFor(() -> element("f").getOffsetWidth() > width);
		assertTrue(element("f").getOffsetWidth() > width);
		view.setScale(100);
		// With view source on, the page is shown as its source, so element f no longer exists;
		// turning it off brings the rendered page back.
		reload(view, () -> view.getWindow().setViewSource(true));
		assertEquals(null, element("f"));
		reload(view, () -> view.getWindow().setViewSource(false));
		waitFor(() -> element("f") != null);
		assertTrue(element("f") != null);
	}

	@Test(timeout = 30000)
	public void contextMenuOfThePluginFactoryZoomsIn() throws Exception {
		load("/css.html", "c");
		// The plugin factory is registered and the view activated before the right-button press,
		// whose popup menu the test then reads.
		browser.registerPluginFactory(new BrowserPluginFactory());
		view.activate(true);
		final int scale = view.getScale();
		final int width = element("f").getOffsetWidth();
		// A right button press on the page, as the page's mouse listener gets it.
		view.getWindow().mousePressed(new MouseEvent((PComponent) view.getWindow().getRenderView(), 501, 0, 0x80, 10, 10, 1, true));
		PPopupMenu menu = PPopupMenu.getLastPopupMenu();
		// The menu must hold 10 entries, with View source at index 5 and Zoom in at index 7; it is
		// hidden before Zoom in is performed.
		assertEquals(10, menu.getMenuCount());
		assertEquals("View source", menu.getMenu(5).toString());
		menu.hidePopup();
		assertEquals("Zoom in", menu.getMenu(7).toString());
		menu.getMenu(7).perform();
		assertTrue(view.getScale() > scale);
		waitFor(() -> element("f").getOffsetWidth() > width);
		assertTrue(element("f").getOffsetWidth() > width);
		// Restores the scale read before the zoom, since the view is shared with later tests.
		view.setScale(scale);
	}

	@Test(timeout = 30000)
	public void wrongAddressShowsTheErrorPage() throws Exception {
		reload(view, () -> view.setURLString("http://127.0.0.1:1/"));
		waitFor(() -> String.valueOf(js("document.body.innerHTML")).indexOf("The page cannot be displayed") != -1);
		assertTrue(String.valueOf(js("document.body.innerHTML")).indexOf("The page cannot be displayed") != -1);
	}
}
