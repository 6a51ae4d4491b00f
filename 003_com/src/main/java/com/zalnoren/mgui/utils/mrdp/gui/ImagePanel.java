/*
 * Shows a remote desktop session inside a panel. A ClientSession delivers environment, font, image
 * and graphics commands through the listener callbacks, and most of them name their target by an
 * integer id. The panel keeps three id-keyed tables of images, graphics contexts and fonts, and
 * applies each command to the object it looks up; a command whose id is absent is dropped quietly.
 * envCreateDesktop allocates an off-screen buffer that paintComponent copies to the screen,
 * graphicsCreateDesktop hands out contexts that draw into that buffer, and envUpdateDisplay
 * repaints the changed region. Local key, mouse and clipboard changes flow the other way, as
 * requests sent to the session.
 */
package com.zalnoren.mgui.utils.mrdp.gui;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.clipboard.Clipboard;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.utils.DataHasher;
import com.zalnoren.mgui.utils.Hashtable;
import com.zalnoren.mgui.utils.font.pmf.PMFFont;
import com.zalnoren.mgui.utils.mrdp.ClientEnvListener;
import com.zalnoren.mgui.utils.mrdp.ClientFontListener;
import com.zalnoren.mgui.utils.mrdp.ClientGraphicsListener;
import com.zalnoren.mgui.utils.mrdp.ClientImageListener;
import com.zalnoren.mgui.utils.mrdp.ClientSession;
import com.zalnoren.mgui.utils.mrdp.Utils;

public class ImagePanel extends PPanel implements ClientEnvListener,
		ClientFontListener, ClientGraphicsListener, ClientImageListener, ChangeListener {

	protected ClientSession client;
	protected Env env;
	
	/**
	 * Each table maps an id, wrapped in a DataHasher by putObject, to an Image, Graphics or Font;
	 * one id space per table, so an image and a font may share a number.
	 */
	Hashtable INDEX_IMAGE;
	Hashtable INDEX_GRAPHICS;
	Hashtable INDEX_FONT;
	/**
	 * These type codes are passed only to clearHashtable, to say which table is being cleared.
	 */
	static final int TYPE_IMAGE = 0;
	static final int TYPE_GRAPHICS = 1;
	static final int TYPE_FONT = 2;
	
	/**
	 * Guards the create/destroy pair: envCreateDesktop needs it false and envDestroyDesktop needs
	 * it true, and each throws otherwise.
	 */
	protected boolean created;
	protected int desktopX, desktopY, desktopW, desktopH;
	protected int bpp, opt;
	protected Image buffer;
	/**
	 * True only while a clipboard value from the session is being applied, so stateChanged does
	 * not send that same value back to the session.
	 */
	protected boolean clipboardForced;
	
	protected int desktopGraphicsID = 0;
	
	public ImagePanel(ClientSession client) {
		this.client = client;
		env = Env.getShared();
		setOpaque(true);
		setFlag(IS_MANAGING_FOCUS, true);
		
		// Each table gets its own starting capacity: 1000 images, 10000 graphics contexts, 100
		// fonts.
		if ( INDEX_IMAGE == null )
			INDEX_IMAGE = new Hashtable(1000);
		else
			clearHashtable(INDEX_IMAGE, TYPE_IMAGE);
		if ( INDEX_GRAPHICS == null )
			INDEX_GRAPHICS = new Hashtable(10000);		
		else
			clearHashtable(INDEX_GRAPHICS, TYPE_GRAPHICS);
		if ( INDEX_FONT == null )
			INDEX_FONT = new Hashtable(100);
		else
			clearHashtable(INDEX_FONT, TYPE_FONT);

		// Listens to the shared clipboard so local copies reach the session; dispose removes the
		// listener, so the shared clipboard stops notifying a panel that is gone.
		env.getClipboard().addChangeListener(this);
	}
	
	public void dispose() {
		env.getClipboard().removeChangeListener(this);
		super.dispose();
	}
	
	/**
	 * Being focus traversable and focus-requestable lets the panel receive the key events that
	 * processKeyEvent forwards.
	 */
	public boolean isFocusTraversable() {return true;}
	public boolean isRequestFocusEnabled() {return true;}
	
	void clearHashtable(Hashtable ht, int type) {
	}

	/**
	 * Fills a pooled DataHasher with the int id and stores the object under it, then returns the
	 * hasher to the pool.
	 */
	protected void putObject(Hashtable objects, Object object, int key) {
		DataHasher dh = DataHasher.getDataHasher();
		dh.addData(key);
		objects.put(dh, object);
		DataHasher.recycle(dh);
	}

	/**
	 * Builds the lookup key the same way putObject does, a DataHasher filled with the id, and
	 * returns null when no entry matches.
	 */
	protected Object getObject(Hashtable objects, int key) {
		DataHasher dh = DataHasher.getDataHasher();
		dh.addData(key);
		Object ret = objects.get(dh);
		DataHasher.recycle(dh);
		return ret;
	}

	/**
	 * Same keying as getObject, but the entry is removed from the table and returned, or null when
	 * absent.
	 */
	protected Object removeObject(Hashtable objects, int key) {
		DataHasher dh = DataHasher.getDataHasher();
		dh.addData(key);
		Object ret = objects.remove(dh);
		DataHasher.recycle(dh);
		return ret;
	}
	
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Reads the field once into a local, so envDestroyDesktop nulling the buffer between the
		// check and the draw cannot lead to drawing a null image.
		Image b = buffer;
		if ( b != null && !b.isDisposed() )
			g.drawImage(b, 0, 0);
	}

	public void envSetGraphics(boolean flush, int graphicsHash) {
		// Only records the id; nothing in this panel reads it back.
		desktopGraphicsID = graphicsHash;
	}

	public void envUpdateDisplay(boolean flush, int x, int y, int w, int h) {
		// Drawing commands change only the off-screen buffer; this repaint makes the given
		// rectangle of it visible.
		repaint(x, y, w, h);
	}

	public void envSetCursor(boolean flush, int cursorType) {
		env.setCursor(cursorType);
	}
	
	public void envSetCursorVisible(boolean flush, boolean visible) {
		env.setCursorVisible(visible);
	}
	
	public void envSetDesktopText(boolean flush, int dataLen, byte[] data) {
		String txt = Utils.getText(dataLen, data);
		// The decoded desktop text becomes the component's name.
		setName(txt);
	}
	
	/**
	 * Sizes the panel and the buffer to the desktop, e.g. w 800, h 600 gives a preferred size, a
	 * size and a buffer of 800x600; a second call before envDestroyDesktop throws
	 * IllegalStateException.
	 */
	public void envCreateDesktop(boolean flush, int bpp, int opt, int w, int h) {
		if ( created )
			throw new IllegalStateException("[mRDP Client] Desktop already created!");
		created = true;
		
		this.bpp = bpp;
		this.opt = opt;
		desktopW = w;
		desktopH = h;
		
		Dimension d = Dimension.getDimension(desktopW, desktopH); 
		setPreferredSize(d);
		setSize(desktopW, desktopH);
		
		buffer = env.createImage(desktopW, desktopH);
	}
	
	/**
	 * Undoes envCreateDesktop: disposes and drops the buffer, clears the preferred size and
	 * shrinks the panel to 0x0; calling it with no desktop throws IllegalStateException.
	 */
	public void envDestroyDesktop(boolean flush) {
		if ( !created )
			throw new IllegalStateException("[mRDP Client] Desktop not yet created!");
		created = false;
		
		buffer.dispose();
		buffer = null;
		Dimension d = null;
		setPreferredSize(d);
		setSize(0, 0);
	}
	
	public void envSetDesktopBounds(boolean flush, int x, int y, int w, int h) {
		System.out.println("---------WARNING--------- setDesktopBounds not implemented properly yet!");
	}

	public void envSetDesktopOrientation(boolean flush, int orientation) {
		PGUIUtilities.log(3, "[mRDP Client] Desktop orientation is: "+orientation);
	}

	public void envMemInfo(boolean flush, int type, long memory) {
		PGUIUtilities.log(3, "[mRDP Client] Memory of type "+type+" is: " + memory);
	}

	public void envSetClipboard(boolean flush, int type, int dataLen, byte[] data) {
		// only text clipboard content (type 0) is handled
		if ( type == 0 ) {
			// The flag must be set before setClipboardData, because that call may notify
			// stateChanged at once, which checks it to avoid echoing the text back.
			clipboardForced = true;
			String txt = Utils.getText(dataLen, data);
			env.getClipboard().setClipboardData(txt, null);
			PGUIUtilities.log(3, "[mRDP Client] Clipboard set: "+txt);
			clipboardForced = false;
		}
	}

	/**
	 * Builds a PMFFont from glyph objects and registers it under fontID. The glyph count passed is
	 * the last glyph's code plus one, e.g. a last glyphCode of 126 gives 127, so glyphs must hold
	 * at least one entry or indexing it throws.
	 */
	public void fontCreate(boolean flush, int fontID, int nameLen, byte[] name, int ascent, int descent, int leading, int maxAscent, int maxDescent, int width, int style, int size, int avgWidth, int[] glyph_start_pos, PMFFont.Glyph[] glyphs) {
		String fName = Utils.getText(nameLen, name);

		PMFFont f = new PMFFont(fName, ascent, descent, leading, maxAscent, maxDescent, width, style, size, glyph_start_pos, glyphs, (glyphs[glyphs.length-1].glyphCode + 1), false);
		
		putObject(INDEX_FONT, f, fontID);
	}

	/**
	 * Variant that passes no glyph objects; the font is built from the glyph start positions, the
	 * glyphs_wt table and the symbol flags, each array with its given size.
	 */
	public void fontCreate1_1(boolean flush, int fontID, int nameLen, byte[] name, int ascent, int descent, int leading, int maxAscent, int maxDescent, int width, int style, int size, int[] glyph_start_pos, int[] glyphs_wt, int glyphs_wt_size, byte[] sym_flags, int sym_flags_size) {
		String fName = Utils.getText(nameLen, name);

		PMFFont f = new PMFFont(fName, ascent, descent, leading, maxAscent, maxDescent, width, style, size, glyph_start_pos, null, glyphs_wt, glyphs_wt_size, sym_flags, sym_flags_size, false);
		
		putObject(INDEX_FONT, f, fontID);
	}

	public void fontDispose(boolean flush, int hash) {
		// The font leaves the table before it is disposed, so later commands with this id find
		// nothing and are ignored.
		Font obj = (Font)removeObject(INDEX_FONT, hash);
		if ( obj != null )
			obj.dispose();
	}

	public void fontDisposeCache(boolean flush, int hash) {
	}

	public void fontThisInitCycle(boolean flush, int hash) {
		// Unknown ids are ignored here, as in every lookup below that checks for null.
		Font obj = (Font)getObject(INDEX_FONT, hash);
		if ( obj != null )
			obj.initCycle();
	}

	public void fontThisRecycle(boolean flush, int hash) {
		Font obj = (Font)getObject(INDEX_FONT, hash);
		if ( obj != null )
			obj.recycle();
	}

	/**
	 * Unlike fontThisRecycle, which recycles the font in place and keeps it registered, this
	 * removes the entry and hands the font to the Recycler.
	 */
	public void fontObjRecycle(boolean flush, int hash) {
		Font obj = (Font)removeObject(INDEX_FONT, hash);
		if ( obj != null )
			com.zalnoren.mgui.Recycler.recycle(obj);
	}

	public void fontSetHints(boolean flush, int hash, int hints) {
		Font obj = (Font)getObject(INDEX_FONT, hash);
		if ( obj != null )
			obj.setHints(hints);
	}

	/**
	 * Any failure, a thrown error or a null image, is logged at level 1 and leaves the id
	 * unregistered, so later commands on this id are skipped.
	 */
	public void imageCreate(boolean flush, int hash, int w, int h) {
		Image ret = null;
		try {
			ret = env.createImage(w, h);
		} catch (Throwable ex) {
			PGUIUtilities.log(1, "Can not create image id: "+hash+" size: " + w + "x" + h, ex);
			return;
		}
		if ( ret == null ) {
			// The new Throwable is never thrown; it only gives the log entry a stack trace.
			PGUIUtilities.log(1, "", new Throwable("Can not create image id: "+hash+" size: " + w + "x" + h));
			return;
		}
		putObject(INDEX_IMAGE, ret, hash);
	}

	/**
	 * Same failure handling as imageCreate, but the image is built from ARGB pixel data with the
	 * given transparency type.
	 */
	public void imageCreateFromData(boolean flush, int hash, int w, int h, int transparencyType, int[] dataARGB) {
		Image ret = null;
		try {
			ret = env.createImage(dataARGB, w, h, transparencyType);
		} catch (Throwable ex) {
			PGUIUtilities.log(1, "Can not create image id: "+hash+" size: " + w + "x" + h, ex);
			return;
		}
		if ( ret == null ) {
			PGUIUtilities.log(1, "", new Throwable("Can not create image id: "+hash+" size: " + w + "x" + h));
			return;
		}
		putObject(INDEX_IMAGE, ret, hash);
	}

	/**
	 * Same failure handling again, with the image built from one alpha byte per pixel.
	 */
	public void imageCreateFromData8(boolean flush, int hash, int w, int h, byte[] dataAlpha) {
		Image ret = null;
		try {
			ret = env.createImage8(dataAlpha, w, h);
		} catch (Throwable ex) {
			PGUIUtilities.log(1, "Can not create image id: "+hash+" size: " + w + "x" + h, ex);
			return;
		}
		if ( ret == null ) {
			PGUIUtilities.log(1, "", new Throwable("Can not create image id: "+hash+" size: " + w + "x" + h));
			return;
		}
		putObject(INDEX_IMAGE, ret, hash);
	}

	public void imageDispose(boolean flush, int hash) {
		Image obj = (Image)removeObject(INDEX_IMAGE, hash);
		if ( obj != null )
			obj.dispose();
	}

	public void imageDisposeCache(boolean flush, int hash) {
		Image img = (Image)getObject(INDEX_IMAGE, hash);
		if ( img != null )
			img.disposeCache();
	}

	public void imageSetImageData(boolean flush, int hash, int transparencyType, int[] ARGB) {
		Image img = (Image)getObject(INDEX_IMAGE, hash);
		if ( img != null )
			img.setImageData(ARGB, transparencyType);
	}

	/**
	 * The reference image must exist or the call is logged and dropped; a missing target image is
	 * skipped with no log entry.
	 */
	public void imageSetAnimatedImageData(boolean flush, int hash, int refHash, int ms) {
		Image ret = (Image)getObject(INDEX_IMAGE, hash);
		Image img = (Image)getObject(INDEX_IMAGE, refHash);
		if ( img == null ) {
			PGUIUtilities.log(1, "[mRDP Client] Could not find animated image with ID: "+refHash);
			return;
		}
		if ( ret != null )
			ret.setAnimatedImageData(img, ms);
	}

	public void imageSetGraphics(boolean flush, int hash, int graphicsHash) {
		PGUIUtilities.log(1, "[mRDP Client] imageSetGraphics not supported yet!");
	}

	public void imageSetScaledInstance(boolean flush, int hash, int w, int h, int scaleLevel, int fillColor) {
		PGUIUtilities.log(3, "[mRDP Client] imageSetScaledInstance called");
	}

	public void imageSetAlpha(boolean flush, int hash, int alpha) {
		Image img = (Image)getObject(INDEX_IMAGE, hash);
		if ( img != null )
			img.setAlpha(alpha);
	}

	public void imageThisInitCycle(boolean flush, int hash) {
		Image img = (Image)getObject(INDEX_IMAGE, hash);
		if ( img != null )
			img.initCycle();
	}

	public void imageThisRecycle(boolean flush, int hash) {
		Image img = (Image)getObject(INDEX_IMAGE, hash);
		if ( img != null )
			img.recycle();
	}

	/**
	 * Removes the image from the table before passing it to the Recycler, so the id is free for
	 * reuse afterwards.
	 */
	public void imageObjRecycle(boolean flush, int hash) {
		Image img = (Image)removeObject(INDEX_IMAGE, hash);
		if ( img != null )
			com.zalnoren.mgui.Recycler.recycle(img);
	}

	public void imageSetHints(boolean flush, int hash, int hints) {
		Image img = (Image)getObject(INDEX_IMAGE, hash);
		if ( img != null )
			img.setHints(hints);
	}

	/**
	 * The only handler here that acts on flush: after disposing the context it repaints the whole
	 * panel.
	 */
	public void graphicsDispose(boolean flush, int hash) {
		Graphics obj = (Graphics)removeObject(INDEX_GRAPHICS, hash);
		if ( obj != null )
			obj.dispose();
		
		if ( flush ) {
			repaint();
		}

	}

	public void graphicsDisposeCache(boolean flush, int hash) {
	}

	public void graphicsThisInitCycle(boolean flush, int hash) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null )
			g.initCycle();
	}

	/**
	 * The recycle names run the other way round for graphics: this one removes the context and
	 * passes it to the Recycler, while graphicsObjRecycle recycles it in place and keeps it
	 * registered.
	 */
	public void graphicsThisRecycle(boolean flush, int hash) {
		Graphics obj = (Graphics)removeObject(INDEX_GRAPHICS, hash);
		if ( obj != null )
			com.zalnoren.mgui.Recycler.recycle(obj);
	}

	public void graphicsObjRecycle(boolean flush, int hash) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null )
			g.recycle();
	}

	public void graphicsSetHints(boolean flush, int hash, int hints) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null )
			g.setHints(hints);
	}

	/**
	 * Needs a live desktop buffer, so envCreateDesktop must come first; the context draws into the
	 * buffer that paintComponent shows.
	 */
	public void graphicsCreateDesktop(boolean flush, int hash, int x, int y, int w, int h) {
		Image b = buffer;
		if ( b == null || b.isDisposed() ) {
			PGUIUtilities.log(1, "[mRDP Client] Desktop not yet created!");
			return;
		}
		Graphics g = b.getGraphics();
		putObject(INDEX_GRAPHICS, g, hash);
		//TODO: use given location and size?
	}

	/**
	 * The image must already be registered under imageID; otherwise the call is logged with a
	 * stack trace and no context is stored.
	 */
	public void graphicsCreateImage(boolean flush, int hash, int imageID) {
		Image img = (Image)getObject(INDEX_IMAGE, imageID);
		if ( img != null ) {
			Graphics g = img.getGraphics();
			putObject(INDEX_GRAPHICS, g, hash);
		} else {
			PGUIUtilities.log(1, "", new Throwable("[mRDP Client] Image not created yet: "+imageID));
		}
	}

	/**
	 * The new context is made with create() on the parent context, and nothing is stored when the
	 * parent id is unknown.
	 */
	public void graphicsCreateInherited(boolean flush, int hash, int parentHash) {
		System.out.println("[WARNING!!!] Should not be used!");
		Graphics parent = (Graphics)getObject(INDEX_GRAPHICS, parentHash);
		if ( parent == null )
			return;
		Graphics g = parent.create();
		putObject(INDEX_GRAPHICS, g, hash);
	}

	public void graphicsTranslate(boolean flush, int hash, int dx, int dy) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null )
			g.translate(dx, dy);
	}

	public void graphicsClipRect(boolean flush, int hash, int x, int y, int w, int h) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null )
			g.clipRect(x, y, w, h);
	}

	public void graphicsSetClip(boolean flush, int hash, int x, int y, int w, int h) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null )
			g.setClip(x, y, w, h);
	}

	public void graphicsClearRect(boolean flush, int hash, int x1, int y1, int x2, int y2) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null )
			g.clearRect(x1, y1, x2, y2);
	}

	public void graphicsDrawLine(boolean flush, int hash, int x1, int y1, int x2, int y2) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null )
			g.drawLine(x1, y1, x2, y2);
	}

	public void graphicsDrawRect(boolean flush, int hash, int x, int y, int w, int h) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null )
			g.drawRect(x, y, w, h);
	}

	public void graphicsFillRect(boolean flush, int hash, int x, int y, int w, int h) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null )
			g.fillRect(x, y, w, h);
	}

	public void graphicsDrawOval(boolean flush, int hash, int x, int y, int width, int height) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null )
			g.drawOval(x, y, width, height);
	}

	public void graphicsFillOval(boolean flush, int hash, int x, int y, int width, int height) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null )
			g.fillOval(x, y, width, height);
	}

	public void graphicsDrawArc(boolean flush, int hash, int x, int y, int w, int h, int startAngle, int arcExtent) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null )
			g.drawArc(x, y, w, h, startAngle, arcExtent);
	}

	public void graphicsFillArc(boolean flush, int hash, int x, int y, int w, int h, int startAngle, int arcExtent) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null )
			g.fillArc(x, y, w, h, startAngle, arcExtent);
	}

	public void graphicsDrawPolyline(boolean flush, int hash, int nPoints, int[] xPoints, int[] yPoints) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null && validPoints(nPoints, xPoints, yPoints) )
			g.drawPolyline(xPoints, yPoints, nPoints);
	}

	public void graphicsDrawPolygon(boolean flush, int hash, int nPoints, int[] xPoints, int[] yPoints) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null && validPoints(nPoints, xPoints, yPoints) )
			g.drawPolygon(xPoints, yPoints, nPoints);
	}

	public void graphicsFillPolygon(boolean flush, int hash, int nPoints, int[] xPoints, int[] yPoints) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null && validPoints(nPoints, xPoints, yPoints) )
			g.fillPolygon(xPoints, yPoints, nPoints);
	}

	/**
	 * Rejects null arrays, a negative count and a count longer than either array. For example,
	 * nPoints 5 with xPoints of length 4 gives false and nothing is drawn, while nPoints 0 passes.
	 */
	private static boolean validPoints(int nPoints, int[] xPoints, int[] yPoints) {
		return xPoints != null && yPoints != null && nPoints >= 0
				&& nPoints <= xPoints.length && nPoints <= yPoints.length;
	}

	public void graphicsDrawString(boolean flush, int hash, int x, int y, int len, byte[] str) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g == null )
			return;
		String txt = Utils.getText(len, str);
		// an empty string comes with no bytes, as null
		if ( txt == null )
			return;
		g.drawString(txt, x, y);
	}

	/**
	 * Draws strLen characters of the decoded text starting at offset.
	 */
	public void graphicsDrawChars(boolean flush, int hash, int x, int y, int len, byte[] str, int offset, int strLen) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g == null )
			return;
		String txt = Utils.getText(len, str);
		// Written as offset > length - strLen so the bound check cannot overflow the way offset +
		// strLen could. With "hello" (length 5), offset 3 and strLen 2 give 3 > 3, false, so "lo"
		// is drawn; strLen 3 gives 3 > 2 and the call is skipped.
		if ( txt == null || offset < 0 || strLen < 0 || offset > txt.length() - strLen )
			return;
		g.drawString(txt.substring(offset, (offset+strLen)), x, y);
	}

	/**
	 * An unregistered fontHash is not rejected: a null font is passed to setFont whenever the
	 * context exists.
	 */
	public void graphicsSetFont(boolean flush, int hash, int fontHash) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		Font f = (Font)getObject(INDEX_FONT, fontHash);
		if ( g != null )
			g.setFont(f);
	}

	public void graphicsSetColor(boolean flush, int hash, int rgb) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		// A new Color is built from the packed rgb int on every call.
		if ( g != null )
			g.setColor(new Color(rgb));
	}

	/**
	 * Both the context and the image must be registered; if either is missing, nothing is drawn.
	 */
	public void graphicsDrawImage(boolean flush, int hash, int imageHash, int x, int y) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		Image img = (Image)getObject(INDEX_IMAGE, imageHash);
		if ( g != null && img != null ) {
			g.drawImage(img, x, y);
		}
	}

	public void graphicsDrawImageBgColor(boolean flush, int hash, int imageHash, int x, int y, int bgColor) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		Image img = (Image)getObject(INDEX_IMAGE, imageHash);
		if ( g != null && img != null ) {
			g.drawImage(img, x, y, new Color(bgColor));
		}
	}

	/**
	 * Draws the image scaled to w by h; the lookup rules are the same as in graphicsDrawImage.
	 */
	public void graphicsDrawImageScaled(boolean flush, int hash, int imageHash, int x, int y, int w, int h) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		Image img = (Image)getObject(INDEX_IMAGE, imageHash);
		if ( g != null && img != null )
			g.drawImage(img, x, y, w, h);
	}

	public void graphicsDrawImageScaledBgColor(boolean flush, int hash, int imageHash, int x, int y, int w, int h, int bgColor) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		Image img = (Image)getObject(INDEX_IMAGE, imageHash);
		if ( g != null && img != null ) {
			g.drawImage(img, x, y, w, h, new Color(bgColor));
		}
	}

	public void graphicsDrawRoundRect(boolean flush, int hash, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null )
			g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void graphicsFillRoundRect(boolean flush, int hash, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null )
			g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void graphicsSetAlpha(boolean flush, int hash, int alpha) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null )
			g.setAlpha(alpha);
	}

	public void graphicsCopyArea(boolean flush, int hash, int x, int y, int w, int h, int transX, int transY) {
		Graphics g = (Graphics)getObject(INDEX_GRAPHICS, hash);
		if ( g != null )
			g.copyArea(x, y, w, h, transX, transY);
	}
	
	/**
	 * Local key listeners run first through super; only events they leave unconsumed are consumed
	 * and forwarded to the session with flush set. A failed send is logged and not rethrown, so
	 * event dispatch goes on.
	 */
	protected void processKeyEvent(KeyEvent e) {
		super.processKeyEvent(e);
		if ( !e.isConsumed() ) {
			e.consume();
			try  {
				// Only pressed, released and typed events are sent; any other id is consumed but
				// not forwarded.
				switch ( e.getID() ) {
					case KeyEvent.KEY_PRESSED: // key pressed
						client.sendInputKeyPressed(true, e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar());
						break;
					case KeyEvent.KEY_RELEASED: // key released
						client.sendInputKeyReleased(true, e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar());
						break;
					case KeyEvent.KEY_TYPED: // key typed
						client.sendInputKeyTyped(true, e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar());
						break;
				}
			} catch ( Throwable ex ) {
				PGUIUtilities.log(1, "[mRDP Client] Sending input event failed: " + ex.getMessage(),ex);
			}
		}
	}

	/**
	 * Forwards press and release to the session in the same way as key events; other mouse event
	 * ids are consumed but not sent.
	 */
	protected void processMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
		if ( !e.isConsumed() ) {
			e.consume();
			try  {
				switch ( e.getID() ) {
					case MouseEvent.MOUSE_PRESSED: // mouse pressed
						// The click count is narrowed to a byte, so counts above 127 wrap to
						// negative values.
						client.sendInputPointerPressed(true, e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.isPopupTrigger(), (byte)e.getClickCount());
						// A press also takes keyboard focus, so later key events reach this panel
						// and are forwarded.
						requestFocus();
						break;
					case MouseEvent.MOUSE_RELEASED: // mouse released
						client.sendInputPointerReleased(true, e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.isPopupTrigger(), (byte)e.getClickCount());
						break;
				}
			} catch ( Throwable ex ) {
				PGUIUtilities.log(1, "[mRDP Client] Sending input event failed: " + ex.getMessage(), ex);
			}
		}
	}
	
	/**
	 * Moves and drags are forwarded the same way, with the same byte-narrowed click count.
	 */
	protected void processMouseMotionEvent(MouseEvent e) {
		super.processMouseMotionEvent(e);
		if ( !e.isConsumed() ) {
			e.consume();
			try  {
				switch ( e.getID() ) {
					case MouseEvent.MOUSE_MOVED: // mouse moved
						client.sendInputPointerMoved(true, e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.isPopupTrigger(), (byte)e.getClickCount());
						break;
					case MouseEvent.MOUSE_DRAGGED: // mouse dragged
						client.sendInputPointerDragged(true, e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.isPopupTrigger(), (byte)e.getClickCount());
						break;
				}
			} catch ( Throwable ex ) {
				PGUIUtilities.log(1, "[mRDP Client] Sending input event failed: " + ex.getMessage(), ex);
			}
		}		
	}

	/**
	 * Sends local clipboard changes to the session unless the change came from envSetClipboard.
	 * Only String content is sent, as type 0, the same text type envSetClipboard accepts.
	 */
	public void stateChanged(ChangeEvent e) {
		if ( !clipboardForced ) {
			Clipboard cb = (Clipboard)e.getSource();
			Object cd = cb.getClipboardData(this);
			byte[] data = null;
			if ( cd instanceof String ) {
				try {
					// Java's "Unicode" charset encodes big-endian UTF-16 with a byte order mark,
					// so "A" becomes the bytes FE FF 00 41.
					data = ((String)cd).getBytes("Unicode");
					client.sendRequestSetClipboard(true, (byte)0, 0, data);
					PGUIUtilities.log(3, "[mRDP Client] Clipboard sent: "+cd);
				} catch ( Throwable ex ) {
					PGUIUtilities.log(1, "[mRDP Client] Sending clipboard failed: " + ex.getMessage(), ex);
				}
			}
		}
	}

}
