/*
 * Runs a full-screen image messaging screen where memos are drawn by touch on a bitmap, listed per
 * addresant, read, edited and assigned to addresants. A main panel holds the page title followed
 * by one content panel, and each show or edit method swaps that content panel for one of five
 * prebuilt panels and fills it from the IMActions callback object. Button releases go through one
 * dispatcher that hands each step to the callback. Drawing state is shared across handlers: the
 * memo image and its Graphics, the current pen color, the active toggle button and the last
 * touched point. init must run before any show method, since those methods rely on the panels and
 * the memo image it creates.
 */
package com.zennotec.cp.app.imagemsg.impl;

import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.MouseMotionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.utils.imageencoder.png.PngEncoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Acts as its own listener for every button, for presses and drags on the canvas and the eraser,
 * and for selection changes in the memo and assignment lists.
 */
public class IMFullScreenView extends KFullScreenApplication implements KActionListener, MouseListener, MouseMotionListener, KListActionListener {
	public static final String TITLE = "TITLE";

	public static final String ERASER = "BUTTON.ERASER";
	public static final String DELETE = "BUTTON.DELETE";
	public static final String NEXT = "BUTTON.NEXT";
	public static final String EDIT = "BUTTON.EDIT";
	public static final String NEW_MEMO = "BUTTON.NEWMEMO";
	public static final String VIEW = "BUTTON.VIEW";
	public static final String BACK = "BUTTON.BACK";
	public static final String READ = "BUTTON.READ";
	public static final String CANCEL = "BUTTON.CANCEL";
	public static final String SAVE = "BUTTON.SAVE";
	public static final String SELECT_ALL = "BUTTON.SELECTALL";
	public static final String DESELECT_ALL = "BUTTON.DESELECTALL";

	public static final String ADDRESANT = "HEADER.ADDRESANT";
	public static final String COUNT = "HEADER.COUNT";
	public static final String MEMOS = "HEADER.MEMOS";
	public static final String SELECTED = "HEADER.SELECTED";

	/**
	 * Layout grid: the right button column starts at x 597, just past the 589-pixel-wide list or
	 * canvas, and button rows sit 54 pixels apart (49 high plus a 5-pixel gap), giving the y
	 * positions 0, 54, 162, 216 and 270 used below; 270 plus 49 ends at the 319-pixel panel
	 * height.
	 */
	public static final int BUTTON_WIDTH = 191;
	public static final int BUTTON_HEIGHT = 49;
	public static final int BUTTON_X = 0;
	public static final int BUTTON_LAST_X = 597;
	public static final int BUTTON_LAST_Y = 297;
	/**
	 * Vertical offset of every content panel below the page title; 27 plus the 319-pixel panel
	 * height fills the 346-pixel main panel.
	 */
	public static final int BUTTON_Y = 27;
	public static final int BUTTON_VERTICAL_GAP=5;
	
	/**
	 * Pen radius derived from the configured pen width in init; it is static, so all instances
	 * share the last value written.
	 */
	public static int radius = 2;

	protected KPanel mainPanel;
	protected KPanel composePanel;
	protected KPanel addresantPanel;
	protected KPanel viewPanel;
	protected KPanel assignPanel;
	protected KPanel readPanel;
	
	protected KPageTitle title;
	
	protected KSelectionList addresantList;
	protected KPushButton newMemoInAddr;
	protected KPushButton view;
	
	protected KSelectionList memoList;
	protected KPushButton read;
	protected KPushButton backInView;
	protected KPushButton newMemoInView;
	protected KPushButton deleteMemoInView;
	
	protected KPanel eraserPanel;
	protected KLabel imgMessage;
	protected KToggleButton eraser;
	protected KPushButton deleteMemoInCompose;
	protected KPushButton next;
	protected KColorControl colors;
	/**
	 * The toggle currently shown as pressed among the three color toggles and the eraser; the
	 * KColorControl constructor sets it to the first color toggle, and both mousePressed handlers
	 * untoggle it before replacing it, so the four behave as one exclusive group.
	 */
	protected KToggleButton active;
	
	protected KLabel readMessage;
	protected KPushButton backInRead;
	protected KPushButton edit;
	
	protected KSelectionList selectedAddresantList;
	protected KPushButton selectAll;
	protected KPushButton deselectAll;
	protected KPushButton backInAssign;
	protected KPushButton cancel;
	protected KPushButton save;
	
	/**
	 * Color used for dots and strokes; it starts as the first pen color and becomes the background
	 * color when the eraser is released.
	 */
	protected Color currentColor;

	protected Color redColor;
	protected Color greenColor;
	protected Color blueColor;
	protected Color background;

	protected Color toggleHighlight;
	protected Color buttonFunctionLine;
	
	/**
	 * Addresant ids handed to editAddressants; selectAll and deselectAll consult it so already
	 * assigned addresants stay changeable even when they hold 10 memos.
	 */
	private int[] currentAddresantsIds;
	
	protected Image newMemoIcon;
	protected Image memo;
	/**
	 * Graphics of the current memo image; each method that replaces memo also refreshes this, so
	 * strokes land in the image that is displayed.
	 */
	protected Graphics graphics;

	protected byte penWidth;

	/**
	 * Previous touch position in canvas coordinates; each drag draws from here to the new point
	 * and then moves it.
	 */
	protected Point lastPoint;

	/**
	 * Records whether composing started from one addresant's memo list, so that saving returns
	 * there instead of to the overview.
	 */
	protected boolean newFromView = false;

	/**
	 * Index of the addresant last opened with the view button, or -1 before any; it selects whose
	 * read flag the memo thumbnails show and which list save reopens.
	 */
	protected int lastAddresantIndex = -1;
	
	/**
	 * Callback object that supplies data and performs each navigation and storage step; most
	 * methods return early when it is null.
	 */
	private IMActions actions;
	

	/**
	 * Passes a fixed application identifier to the full-screen base class and keeps the callback;
	 * no UI exists until init runs.
	 */
	public IMFullScreenView(IMActions actions){
		super("CP-GFXMSG");
		this.actions = actions;
	}
	
	/**
	 * Shows the overview of all known addresants together with their
	 * message counts. A new memo can be created if at least one addresant
	 * has fewer than 10 memos.
	 */
	public void showOverview(){
		// Swaps the overview into the slot after the title; the list is cleared before the
		// callback check, so a null callback or null name array leaves an empty list.
		mainPanel.remove(1);
		mainPanel.add(addresantPanel);
		addresantList.removeAllData();
		if (actions == null){
			return;
		}
		String[] addresants = actions.getAddresantNames();
		if (addresants == null){
			return;
		}
		boolean isNewEnabled = false;
		int count = 0;
		// Each row holds the unread icon or null, the addresant name and the total memo count as
		// text; count keeps each total so the OR collects whether any addresant is below the limit
		// of 10.
		for (int i = 0; i < addresants.length; i++) {
			Object[] data = new Object[3];
			data[0] = actions.getUnreadMsgCount(i)>0 ? newMemoIcon : null;
			data[1] = addresants[i];
			data[2] = String.valueOf(count = actions.getTotalMsgCount(i));
			isNewEnabled |= count<10;
			addresantList.addRow(data);
		}
		newMemoInAddr.setEnabled(isNewEnabled);
	}

	/**
	 * This screen lists and displays all memos for one addresant.
	 * 
	 * @param ims
	 *            An array containing the ImageMessage objects for this
	 *            addresant.
	 */
	public void showAddressant(ImageMsg[] ims) {
		// Swaps in the memo list panel and clears rows left from the previous addresant.
		mainPanel.remove(1);
		mainPanel.add(viewPanel);
		memoList.removeAllData(true);
		// With no memos only composing is possible; reading and deleting need a memo to point at.
		if (ims.length == 0) {
			newMemoInView.setEnabled(true);
			deleteMemoInView.setEnabled(false);
			read.setEnabled(false);
			return;
		}
		// At 10 memos the addresant is full, so a new memo can't be started from here.
		newMemoInView.setEnabled(ims.length < 10);
		deleteMemoInView.setEnabled(true);
		read.setEnabled(true);
		Image temp1, temp2;
		// Memos fill two cells per row: the index advances once in the body after the left cell
		// and again in the loop header, so 3 memos give rows [0, 1] and [2, null]. The read and
		// delete handlers invert this with row * 2 + column.
		for (int i = 0; i < ims.length; i++) {
			Object[] data = new Object[2];
			// Each body is decoded into a temporary image that is disposed once its thumbnail is
			// built, and the stream is closed after decoding.
			InputStream stream = ims[i].getBody();
			temp1 = Env.getShared().createImage(stream);
			data[0] = createOverviewImage(temp1, ims[i].getTimestamp(),
					ims[i++].isRead(lastAddresantIndex));
			try {
				stream.close();
			} catch (IOException e) {
				Logger.error("IO Exception", e);
			}
			temp1.dispose();
			// An odd count leaves the right cell of the last row empty.
			if (i == ims.length) {
				data[1] = null;
			} else {
				stream = ims[i].getBody();
				temp2 = Env.getShared().createImage(stream);
				data[1] = i < ims.length ? createOverviewImage(temp2, ims[i]
						.getTimestamp(), ims[i].isRead(lastAddresantIndex))
						: null;
				try {
					stream.close();
				} catch (IOException e) {
					Logger.error("IO Exception", e);
				}
				temp2.dispose();
			}
			memoList.addRow(data);
		}
	}

	/**
	 * Shows the compose canvas, loaded with the given memo for editing or blank for a new one; it
	 * needs memo to be non-null, which init ensures through createComposePanel.
	 */
	public void editMessage(ImageMsg im){
		mainPanel.remove(1);
		mainPanel.add(composePanel);
		// A null message or a message without a body gets a blank 589 by 319 canvas filled with
		// the background color; otherwise the stored body is decoded. In each branch the new image
		// is created before the old memo is disposed, and graphics and the canvas label are
		// switched to it, so later strokes go to the image on screen.
		if (im != null) {
			Image old = memo;
			InputStream stream = im.getBody();
			if (stream == null) {
				memo = Env.getShared().createImage(589, 319);
				graphics = memo.getGraphics();
				graphics.setColor(background);
				graphics.fillRect(0, 0, 589, 319);
				old.dispose();
				imgMessage.setBackgroundImage(memo);
				return;
			}
			// The decoded image becomes the drawing target, so strokes modify the loaded memo
			// directly.
			memo = Env.getShared().createImage(stream);
			graphics = memo.getGraphics();
			try {
				stream.close();
			} catch (IOException e) {
				Logger.error("IO Exception", e);
			}
			old.dispose();
			imgMessage.setBackgroundImage(memo);
		} else {
			Image old = memo;
			memo = Env.getShared().createImage(589, 319);
			graphics = memo.getGraphics();
			graphics.setColor(background);
			graphics.fillRect(0, 0, 589, 319);
			old.dispose();
			imgMessage.setBackgroundImage(memo);
		}
	}

	/**
	 * Shows a memo in the read panel using the same memo and graphics fields as the compose
	 * canvas; a null message or missing body shows a blank background-colored canvas. The body is
	 * requested once for the check and again for decoding.
	 */
	public void showMessage(ImageMsg im){
		mainPanel.remove(1);
		mainPanel.add(readPanel);
		if (im != null && im.getBody() != null) {
			Image old = memo;
			InputStream stream = im.getBody();
			memo = Env.getShared().createImage(stream);
			graphics = memo.getGraphics();
			try {
				stream.close();
			} catch (IOException e) {
				Logger.error("IO Exception", e);
			}
			old.dispose();
			readMessage.setBackgroundImage(memo);
		} else {
			Image old = memo;
			memo = Env.getShared().createImage(589, 319);
			graphics = memo.getGraphics();
			graphics.setColor(background);
			graphics.fillRect(0, 0, 589, 319);
			old.dispose();
			readMessage.setBackgroundImage(memo);
		}
	}
	
	/**
	 * Shows the assignment list for the memo being composed, with the given addresant ids
	 * preselected.
	 */
	public void editAddressants(int[] currentAddressantIds){
		mainPanel.remove(1);
		mainPanel.add(assignPanel);
		if (actions == null){
			return;
		}
		currentAddresantsIds = currentAddressantIds;
		boolean hasSelected = false;
		selectedAddresantList.removeAllData();
		String[] names = actions.getAddresantNames();
		// Index 0 of the name array is left out, so list row r stands for addresant id r + 1;
		// selectAll, deselectAll and getSelectedAddresants rely on that offset.
		for (int i = 1; i < names.length; i++) {
			Object[] data = new Object[3];
			data[0] = names[i];
			data[1] = Boolean.FALSE;
			// Column 1 is the selected flag; column 2 is FALSE for an addresant already holding 10
			// memos, but an addresant that is already assigned is shown selected with column 2
			// TRUE regardless of its count.
			data[2] = actions.getTotalMsgCount(i)==10?Boolean.FALSE:Boolean.TRUE;
			for (int j = 0; j < currentAddressantIds.length; j++) {
				if (currentAddressantIds[j] == i) {
					data[1] = Boolean.TRUE;
					data[2] = Boolean.TRUE;
					hasSelected = true;
					break;
				}
			}
			selectedAddresantList.addRow(data);
		}
		// Save starts enabled only if some addresant was preselected.
		save.setEnabled(hasSelected);
	}

	@Override
	public void dispose() {
		// Releases the memo bitmap and clears the memo rows, then disposes each panel and clears
		// the fields of the widgets it holds, the main panel last, before the base class cleanup;
		// the null checks let it run when init never ran or dispose already ran.
		if (memo != null) {
			memo.dispose();
			memo = null;
		}
		if (memoList != null)
			memoList.removeAllData(true);
		if (addresantPanel != null) {
			addresantPanel.dispose();
			addresantPanel = null;
			addresantList = null;
			newMemoInAddr = null;
			view = null;
		}
		if (assignPanel != null) {
			assignPanel.dispose();
			assignPanel = null;
			selectedAddresantList = null;
			selectAll = null;
			deselectAll = null;
			backInAssign = null;
			cancel = null;
			save = null;
		}
		if (composePanel != null) {
			composePanel.dispose();
			composePanel = null;
			eraserPanel = null;
			imgMessage = null;
			eraser = null;
			deleteMemoInCompose = null;
			next = null;
			colors = null;
			active = null;
		}
		if (readPanel != null) {
			readPanel.dispose();
			readPanel = null;
			readMessage = null;
			backInRead = null;
			edit = null;
		}
		if (viewPanel != null) {
			viewPanel.dispose();
			viewPanel = null;
			memoList = null;
			read = null;
			backInView = null;
			newMemoInView = null;
			deleteMemoInView = null;
		}
		if (mainPanel != null) {
			mainPanel.dispose();
			mainPanel = null;
			title = null;
		}
		super.dispose();
	}
	
	public void activate(){
		// Entering the application asks the callback for the overview; with no callback nothing is
		// shown.
		if (actions == null) return;
		actions.toOverview();
	}

	public void deactivate() {
	}

	public void handleRequest(int dpId, Object value) {
	}

	public String getName() {
		return "Image Messaging";
	}

	public PComponent getUI() {
		return mainPanel;
	}

	/**
	 * Order matters here: the pen colors, background and toggleHighlight are read before the
	 * panels are built, because the compose panel fills its canvas with background and its border
	 * and toggles use toggleHighlight.
	 */
	public void init() {
		// create main container
		mainPanel = new KPanel(null, "Graphics Image Main Panel");
		mainPanel.setBounds(0, 0, 788, 346);

		// prepare variables
		redColor = actions.getPenColor1();
		greenColor = actions.getPenColor2();
		blueColor = actions.getPenColor3();
		background = actions.getBackgroundColor();
		currentColor = redColor;

		penWidth = actions.getPenWidth();
		// Half the pen width, rounded down by integer division: a width of 5 gives 2, a width of 1
		// gives 0, which mousePressed draws as a single pixel.
		radius = penWidth / 2;
		
		newMemoIcon = ImageManager.getImage("11_listicons-CP_LIST","def","CP_LIST_new");
		
		buttonFunctionLine = LookAndFeel.getLFColor("PushButton", "Function Line Light");
		toggleHighlight = LookAndFeel.getLFColor("Defaults", "Highlight Background");
		
		// Add title
		title = new KPageTitle(
				getLocalizedProperty(IMFullScreenView.TITLE),
				Insets.getInsets(2, 0, 9, 4));
		// The title goes in first so it stays ahead of the content slot the show methods swap; all
		// five panels are then built once and reused, only the overview is attached at start, and
		// compose is built before read so both share one memo image.
		mainPanel.add(title);

		// Create panels
		createAddresantPanel();
		createViewPanel();
		createComposePanel();
		createReadPanel();
		createAssignPanel();
		//Add the overview panel
		mainPanel.add(addresantPanel);
		

	}
	
	private void createAddresantPanel(){

		// Create the addresantPanel and add all its children
		addresantPanel = new KPanel(null, "Addresant Panel");
		// The list fills the left 589 pixels; the buttons take the right column, new memo in the
		// top row and view in the bottom row at y 270.
		addresantPanel.setBounds(0, BUTTON_Y, 788, 319);
		// The addresantList displays all addresants with their message counts
		addresantList = new KSelectionList(45);
		addresantList.setBounds(0, 0, 589, 319);
		//set headers
		String addresantText = getLocalizedProperty(IMFullScreenView.ADDRESANT);
		String countText = getLocalizedProperty(IMFullScreenView.COUNT);
		addresantList.setHeaders(new Object[] {"", addresantText, countText });
			
		addresantPanel.add(addresantList);

		// Create buttons and add them. Also add an action listener
		String newMemoText = getLocalizedProperty(IMFullScreenView.NEW_MEMO);
		String viewText = getLocalizedProperty(IMFullScreenView.VIEW);

		// Create the first button in the first row -> new memo
		newMemoInAddr = new KPushButton(newMemoText, false, true);
		newMemoInAddr.setLinkButton();
		newMemoInAddr.setBounds(BUTTON_LAST_X, 0, BUTTON_WIDTH, BUTTON_HEIGHT);
		newMemoInAddr.addKActionListener(this);
		addresantPanel.add(newMemoInAddr);

		// Create the last button -> view
		view = new KPushButton(viewText, false, true);
		view.setLinkButton();
		view.setBounds(BUTTON_LAST_X, 270, 
				BUTTON_WIDTH, BUTTON_HEIGHT);
		view.addKActionListener(this);
		addresantPanel.add(view);
	}
	
	private void createViewPanel(){
		// Create the viewPanel and add all its children
		viewPanel = new KPanel(null, "View Panel");
		viewPanel.setBounds(0, BUTTON_Y, 788, 319);
		// The memoList displays a list of all messages for one addresant
		memoList = new KSelectionList(47);
		memoList.setBounds(0, 0, 589, 319);
		// Selection changes go to selectionChanged, which enables read and delete once a memo is
		// picked.
		memoList.setKListActionListener(this);
		String memoHeaderText = getLocalizedProperty(IMFullScreenView.MEMOS);
		memoList.setHeaders(new Object[] { memoHeaderText, "" });
		viewPanel.add(memoList);

		// Create buttons and add them. Also add an action listener
		String newMemoText = getLocalizedProperty(IMFullScreenView.NEW_MEMO);
		String backText = getLocalizedProperty(IMFullScreenView.BACK);
		String deleteText = getLocalizedProperty(IMFullScreenView.DELETE);
		String readText = getLocalizedProperty(IMFullScreenView.READ);

		// Create the first button in the first row -> new memo
		newMemoInView = new KPushButton(newMemoText, false, true);
		newMemoInView.setLinkButton();
		newMemoInView.setBounds(BUTTON_LAST_X, 0, 
				BUTTON_WIDTH, BUTTON_HEIGHT);
		newMemoInView.addKActionListener(this);
		viewPanel.add(newMemoInView);

		// Create the second button in the last row -> back
		backInView = new KPushButton(backText, false, true);
		backInView.setBounds(BUTTON_LAST_X, 162, 
				BUTTON_WIDTH, BUTTON_HEIGHT);
		backInView.addKActionListener(this);
		viewPanel.add(backInView);

		// Create the third button in the last row -> delete
		deleteMemoInView = new KPushButton(deleteText, false, true);
		deleteMemoInView.setBounds(BUTTON_LAST_X, 216, 
				BUTTON_WIDTH, BUTTON_HEIGHT);
		deleteMemoInView.addKActionListener(this);
		viewPanel.add(deleteMemoInView);

		// Create the fourth button in the last row -> read
		read = new KPushButton(readText, false, true);
		read.setLinkButton();
		read.setBounds(BUTTON_LAST_X, 270, 
				BUTTON_WIDTH, BUTTON_HEIGHT);
		read.addKActionListener(this);
		viewPanel.add(read);
	}
	
	private void createComposePanel(){
		// Create the composePanel and add all its children
		composePanel = new KPanel(null, "Compose Panel");
		composePanel.setBounds(0, BUTTON_Y, 788, 319);

		// Create buttons and add them. Also add an action listener
		String eraserText = getLocalizedProperty(IMFullScreenView.ERASER);
		String deleteText = getLocalizedProperty(IMFullScreenView.CANCEL);
		String nextText = getLocalizedProperty(IMFullScreenView.NEXT);

		// Create the panel onto which the user can write his/her message.
		if (memo == null) {
			// Reached only when no canvas exists yet; the image is filled with the background
			// color, so erasing, which paints in that color, matches the untouched area.
			memo = Env.getShared().createImage(589, 319);
			graphics = memo.getGraphics();
			graphics.setColor(background);
			graphics.fillRect(0, 0, 589, 319);
		}

		LineBorder border = new LineBorder(toggleHighlight);

		// lastPoint is shared by the press and drag handlers.
		lastPoint = new Point();

		imgMessage = new KLabel();
		imgMessage.setBounds(0, 0, 589, 319);
		imgMessage.setBorder(border);
		imgMessage.setBackgroundImage(memo);
		imgMessage.setBackgroundImageDrawStyle(PComponent.IMAGE_CENTERED);
		// Both press and drag events on the canvas draw into memo.
		imgMessage.addMouseListener(this);
		imgMessage.addMouseMotionListener(this);

		composePanel.add(imgMessage);

		// Create the color control in the first row
		colors = new KColorControl(this);
		// Building the color control has already set active to its first toggle, so a toggle is
		// active before any press arrives.
		colors.setLocation(BUTTON_LAST_X, 0);
		colors.setKActionListener(this);
		composePanel.add(colors);

		// Create the eraser in the second row
		eraser = new KToggleButton("", null, null, false, true);
		// The eraser is a toggle in the second row of the right column, inside its own panel with
		// the same background as the color control; its mouse listener lets mousePressed move the
		// active highlight, and its action sets the color to the background.
		eraser.setType(0);
		eraser.setStaticText(eraserText);
		eraser.setBounds(0, 1, BUTTON_WIDTH, BUTTON_HEIGHT);
		eraser.addKActionListener(this);
		eraser.addMouseListener(this);
		eraser.setToggledBackgroundColor(toggleHighlight);
		eraser.setFunctionLine(true);

		eraserPanel = new KPanel(null, "Eraser Panel");
		eraserPanel.setBounds(BUTTON_LAST_X,
				BUTTON_HEIGHT+BUTTON_VERTICAL_GAP,
				BUTTON_WIDTH, BUTTON_HEIGHT);
		eraserPanel.setBackgroundImage(ImageManager.getImage("CP_CF", "def",
				"CP_CF6.4.1-app"));
		eraserPanel.setBackgroundImageDrawStyle(PComponent.IMAGE_STRETCHED);

		eraserPanel.add(eraser);

		composePanel.add(eraserPanel);

		// Create the second button in the last row -> delete
		deleteMemoInCompose = new KPushButton(deleteText, false, true);
		deleteMemoInCompose.setBounds(BUTTON_LAST_X, 216, 
				BUTTON_WIDTH, BUTTON_HEIGHT);
		deleteMemoInCompose.addKActionListener(this);
		composePanel.add(deleteMemoInCompose);

		// Create the third button in the last row -> next
		next = new KPushButton(nextText, false, true);
		next.setBounds(BUTTON_LAST_X, 270, 
				BUTTON_WIDTH, BUTTON_HEIGHT);
		next.addKActionListener(this);
		composePanel.add(next);
	}

	private void createReadPanel(){
		// Create the readPanel and add all its children
		String backText = getLocalizedProperty(IMFullScreenView.BACK);
		String editText = getLocalizedProperty(IMFullScreenView.EDIT);
		
		readPanel = new KPanel(null, "Read Panel");
		readPanel.setBounds(0, BUTTON_Y, 788, 319);

		// Create the image in which the message is displayed.
		if (memo == null) {
			memo = Env.getShared().createImage(589, 319);
			graphics = memo.getGraphics();
		}

		LineBorder border = new LineBorder(toggleHighlight);

		lastPoint = new Point();

		readMessage = new KLabel();
		readMessage.setBounds(0, 0, 589, 319);
		readMessage.setBorder(border);
		// Because init builds the compose panel first, memo already exists when this runs from
		// init, so the read label starts out showing the same image as the canvas until
		// showMessage replaces it.
		readMessage.setBackgroundImage(memo);
		readMessage.setBackgroundImageDrawStyle(PComponent.IMAGE_CENTERED);

		readPanel.add(readMessage);

		// Create the second button in the last row -> back
		backInRead = new KPushButton(backText, false, true);
		backInRead.setBounds(BUTTON_LAST_X, 216, BUTTON_WIDTH, 
				BUTTON_HEIGHT);
		backInRead.addKActionListener(this);
		readPanel.add(backInRead);

		// Create the third button in the last row -> edit
		edit = new KPushButton(editText, false, true);
		edit.setBounds(BUTTON_LAST_X, 270,
				BUTTON_WIDTH, BUTTON_HEIGHT);
		edit.addKActionListener(this);
		readPanel.add(edit);
	}
	
	private void createAssignPanel(){
		// Create the assignPanel and add all its children
		assignPanel = new KPanel(null, "Assign Panel");
		assignPanel.setBounds(0, BUTTON_Y, 788, 319);
		// The selectedAddresantList is a list that contains buddy names and
		// allows the
		// selection of addresants
		selectedAddresantList = new KSelectionList(46);
		// The list starts at x 199, right of the 191-pixel select and deselect buttons in the left
		// column.
		selectedAddresantList.setLocation(199, 0);
		String addresantText = getLocalizedProperty(IMFullScreenView.ADDRESANT);
		String selectedText = getLocalizedProperty(IMFullScreenView.SELECTED);
		selectedAddresantList.setHeaders(new Object[] { addresantText,
				selectedText });
		selectedAddresantList.setKListActionListener(this);
		assignPanel.add(selectedAddresantList);

		// Create buttons and add them. Also add an action listener
		String selectAllText = getLocalizedProperty(IMFullScreenView.SELECT_ALL);
		String deselectAllText = getLocalizedProperty(IMFullScreenView.DESELECT_ALL);
		String backText = getLocalizedProperty(IMFullScreenView.BACK);
		String cancelText = getLocalizedProperty(IMFullScreenView.CANCEL);
		String saveText = getLocalizedProperty(IMFullScreenView.SAVE);

		// Create the first button in the first row -> select all
		selectAll = new KPushButton(selectAllText, false, true);
		selectAll.setBounds(BUTTON_X, 216
				,BUTTON_WIDTH, BUTTON_HEIGHT);
		selectAll.addKActionListener(this);
		assignPanel.add(selectAll);

		// Create the second button in the last row -> deselect all
		deselectAll = new KPushButton(deselectAllText, false, true);
		deselectAll.setBounds(BUTTON_X,
				270, BUTTON_WIDTH, BUTTON_HEIGHT);
		deselectAll.addKActionListener(this);
		assignPanel.add(deselectAll);

		// Create the third button in the last row -> back
		backInAssign = new KPushButton(backText, false, true);
		backInAssign.setBounds(BUTTON_LAST_X, 162,
				BUTTON_WIDTH, BUTTON_HEIGHT);
		backInAssign.addKActionListener(this);
		assignPanel.add(backInAssign);

		// Create the second button in the last row -> cancel
		cancel = new KPushButton(cancelText, false, true);
		cancel.setBounds(BUTTON_LAST_X, 216,
				BUTTON_WIDTH, BUTTON_HEIGHT);
		cancel.addKActionListener(this);
		assignPanel.add(cancel);

		// Create the third button in the last row -> save
		save = new KPushButton(saveText, false, true);
		save.setBounds(BUTTON_LAST_X, 270, 
				BUTTON_WIDTH, BUTTON_HEIGHT);
		save.addKActionListener(this);
		assignPanel.add(save);
	}
	
	public StateNode getState() {
		return null;
	}

	/**
	 * This method scales the original image to the memo list view
	 * and adds the timestamp and an unread marker.
	 */
	public Image createOverviewImage(Image old, long timestamp, boolean isRead) {
		// The memo is scaled to 260 by 121 and placed 20 pixels down in a 260 by 141 image,
		// leaving a top strip for the timestamp drawn at baseline 2 plus the font size; the scaled
		// copy is disposed here, while the caller disposes the source image.
		Image newImage = old.getScaledInstance(260, 121, Image.SCALE_SMOOTH);
		Image resultImage = Env.getShared().createImage(260, 141);
		Font font = LookAndFeel.getLFFont("Defaults", "Font");
		Graphics gr = resultImage.getGraphics();
		gr.drawImage(newImage, 0, 20);
		newImage.dispose();
		gr.setColor(Color.gray);
		gr.setFont(font);
		String timestampAsString = getTimestamp(timestamp);
		gr.drawString(timestampAsString, 5, 2 + font.getSize());
		// An unread memo gets a 15-pixel green square in the top strip, from x 240 to 255.
		if (!isRead) {
			gr.setColor(Color.green);
			gr.fillRect(240, 2, 15, 15);
		}
		return resultImage;
	}
	
	/**
	 * Formats the given timestamp as localized date and time.
	 * 
	 * @return
	 * 			The formatted date and time
	 */
	private String getTimestamp(long timestamp) {
		// Calendar splits the time into hour, minute and second in the default time zone for the
		// time formatter, while the date part is formatted from the Date; the result reads date, a
		// slash, then time.
		Calendar calendar = Calendar.getInstance();
		Date date = new Date(timestamp);
		calendar.setTime(date);
		String dateValue = DateUtils.localizeDate(date, false, 0, 4);
		String timeValue = DateUtils.getTimeValue(
					calendar.get(Calendar.HOUR_OF_DAY), 
					calendar.get(Calendar.MINUTE), 
					calendar.get(Calendar.SECOND));
		return new StringBuffer()
			.append(dateValue)
			.append(" / ")
			.append(timeValue)
			.toString();
	}
	
	/**
	 * Dispatches released buttons by comparing the event source with each button field in turn and
	 * handing the work to the callback; with no callback, releases are ignored.
	 */
	private void buttonReleased(KAction event) {
		PComponent source = event.getSource();
		if (actions == null){
			return;
		}
		// The eraser only swaps the color; its wider pen comes from active being the eraser, set
		// earlier in mousePressed.
		if (source.equals(eraser)) {
			currentColor = background;
		} else if (source.equals(deleteMemoInCompose)) {
			actions.rejectMessage();
		} else if (source.equals(next)) {
			// Encodes the current canvas as PNG at compression level 8 and passes it as the
			// message body before moving on to choosing addresants.
			PngEncoder encoder = new PngEncoder(memo);
			encoder.setCompressionLevel(8);
			this.actions.setMessageBody(new ByteArrayInputStream(encoder.pngEncode()));
			this.actions.editMessageAddressants();
		} else if (source.equals(newMemoInAddr)) {
			newFromView = false;
			actions.composeNew();
		} else if (source.equals(view)) {
			// Resolves the highlighted row to an addresant index by matching the name column
			// against the callback's names; the first match wins, and the index is kept for read
			// flags and for returning after save.
			int row = addresantList.getHighlightedRow();
			String name = (String) addresantList.getRow(row)[1];
			String[] addresants = actions.getAddresantNames();
			for (int i = 0; i < addresants.length; i++) {
				if (addresants[i].equals(name)) {
					lastAddresantIndex = i;
					actions.readAddressantMessages(i);
					break;
				}
			}
		} else if (source.equals(read)) {
			// Memos sit two per row, so row 1, column 0 maps to memo 2 and row 1, column 1 to memo
			// 3.
			int row = memoList.getHighlightedRow();
			int column = memoList.getHighlightedColumn();
			actions.readMessage(row * 2 + column);
		} else if (source.equals(backInView)) {
			actions.toOverview();
		} else if (source.equals(newMemoInView)) {
			newFromView = true;
			actions.composeNew();
		} else if (source.equals(deleteMemoInView)) {
			int row = memoList.getHighlightedRow();
			int column = memoList.getHighlightedColumn();
			actions.deleteMessage(row * 2 + column);
		} else if (source.equals(backInRead)) {
			actions.toOverview();
		} else if (source.equals(edit)) {
			actions.changeMessage();
		} else if (source.equals(selectAll)) {
			// List row i stands for addresant i + 1; a row is set only if that addresant holds
			// fewer than 10 memos or is already assigned, other rows keep their value.
			int size = selectedAddresantList.size();
			for (int i = 0; i < size; i++) {
				if (actions.getTotalMsgCount(i+1) < 10 || isInSelectedIds(i+1))
					selectedAddresantList.updateData(Boolean.TRUE, i, 1);
			}
			// Save is enabled only if at least one addresant ends up selected.
			int[] selectedIds = getSelectedAddresants();
			save.setEnabled(selectedIds != null && selectedIds.length > 0);
		} else if (source.equals(deselectAll)) {
			int size = selectedAddresantList.size();
			for (int i = 0; i < size; i++) {
				if (actions.getTotalMsgCount(i+1) < 10 || isInSelectedIds(i+1))
					selectedAddresantList.updateData(Boolean.FALSE, i, 1);
			}
			// Save is disabled directly, without recounting the selection.
			save.setEnabled(false);
		} else if (source.equals(backInAssign)) {
			actions.toOverview();
		} else if (source.equals(save)) {
			// Stores the chosen ids and assigns the memo, then reopens the addresant's memo list
			// if composing began there, otherwise the overview.
			actions.setMessageAddressants(getSelectedAddresants());
			actions.assignMessage();
			if (newFromView)
				actions.readAddressantMessages(lastAddresantIndex);
			else
				actions.toOverview();
		} else if (source.equals(cancel)) {
			// Cancel in the assignment step hands control back through editNewMessage.
			actions.editNewMessage();
		}
	}
	
	/**
	 * Linear search of the ids passed to editAddressants; it needs editAddressants to have run
	 * first, as the array is otherwise null.
	 */
	private boolean isInSelectedIds(int index){
		for (int i = 0; i < currentAddresantsIds.length; i++) {
			if (currentAddresantsIds[i] == index)
				return true;
		}
		return false;
	}
	
	/**
	 * Collects names whose selected column is TRUE, then maps each back to an id by searching the
	 * callback's names from index 1, the same offset used in editAddressants. A name with no match
	 * leaves its slot at 0, duplicate names resolve to the first matching id, and the result is
	 * null only when there is no callback.
	 */
	private int[] getSelectedAddresants() {
		Vector selected = new Vector();
		int size = selectedAddresantList.size();
		for (int i = 0; i < size; i++) {
			Object[] data = selectedAddresantList.getRow(i);
			if (Boolean.TRUE.equals(data[1])) {
				selected.add(data[0]);
			}
		}
		if (actions == null){
			return null;
		}
		int[] indexes = new int[selected.size()];
		String[] addresants = actions.getAddresantNames();
		for (int i = 0; i < indexes.length; i++) {
			for (int j = 1; j < addresants.length; j++) {
				if (selected.elementAt(i).equals(addresants[j])) {
					indexes[i] = j;
					break;
				}
			}
		}
		return indexes;
	}
	
	/**
	 * Approximates a thick stroke from lastPoint to (x, y) with one-pixel lines shifted
	 * horizontally, then a second set shifted vertically, so steep and flat strokes both get full
	 * width; a filled circle at the end rounds the joint with the next segment. With width 5, add
	 * is 1 and offsets run -2 to 2, five lines per set; with width 4 they run -2 to 1. The eraser
	 * forces width 20, and the width is returned to size the repaint area.
	 */
	private int drawLine(int x, int y) {
		graphics.setColor(currentColor);
		int tempPenWidth = penWidth;
		if (eraser.equals(active))
			tempPenWidth = 20;
		int add = tempPenWidth % 2 == 0 ? 0:1;
		for (int i = -tempPenWidth / 2; i < tempPenWidth / 2 + add; i++) {
			graphics.drawLine(lastPoint.x + i, lastPoint.y, x + i, y);
		}
		for (int i = -tempPenWidth / 2; i < tempPenWidth / 2 + add; i++) {
			graphics.drawLine(lastPoint.x, lastPoint.y + i, x, y + i);
		}
		graphics.fillOval(x - tempPenWidth / 2, y - tempPenWidth / 2,
				tempPenWidth, tempPenWidth);
		return tempPenWidth;
	}
	
	public void longPress(KAction action) {
	}
	
	public void risingEdge(KAction action) {
	}
	
	/**
	 * Long releases of ordinary buttons act like short ones; the color control only reports short
	 * releases.
	 */
	public void releasedLong(KAction action) {
		buttonReleased(action);
	}
	
	public void releasedShort(KAction action) {
		// Color control events carry a code as action type: 5 selects the second pen color, 6 the
		// first and 7 the third; any other code, such as -1, leaves the color unchanged.
		if (action.getSource().equals(colors)) {
			int type = action.getActionType();
			switch(type) {
				case 5:
					currentColor = greenColor;
					break;
				case 6:
					currentColor = redColor;
					break;
				case 7:
					currentColor = blueColor;
					break;
			}
			
		} else {
			buttonReleased(action);
		}
	}
	
	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Receives presses from both the eraser toggle and the canvas.
	 */
	public void mousePressed(MouseEvent e) {
		// A press on the eraser only makes it the active toggle, untoggling and repainting the
		// previous one; the color change follows when the eraser's action is released.
		if (((Event)e).getSource().equals(eraser)) {
			active.setToggled(false);
			active.paintImmediately();
			active = eraser;
			return;
		}
		int x = e.getX();
		int y = e.getY();

		// A canvas press stamps a dot centered on the touch: the radius is subtracted to get the
		// top-left corner and doubled to a diameter, so radius 2 at (50, 40) fills a 4-pixel
		// circle from (48, 38). The eraser uses radius 10, a 20-pixel dot matching its stroke
		// width.
		int tempRadius = radius;
		if (eraser.equals(active))
			tempRadius = 10;

		x -= tempRadius;
		y -= tempRadius;
		tempRadius *= 2;

		graphics.setColor(currentColor);

		// A zero radius, from a pen width of 0 or 1, draws a single pixel and repaints a 1 by 1
		// area.
		if (tempRadius == 0) {
			tempRadius = 1;
			graphics.drawLine(x, y, x, y);
		} else {
			graphics.fillOval(x, y, tempRadius, tempRadius);
		}

		// Repaints only the dot's area.
		imgMessage.paintImmediately(x, y, tempRadius, tempRadius);

		// The start point is the unshifted touch position, so a following drag begins at the dot's
		// center.
		lastPoint.x = e.getX();
		lastPoint.y = e.getY();
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		int width = drawLine(x, y);
		// Repaints the box spanning both end points, widened by half the stroke width plus one
		// pixel: from (10, 10) to (20, 15) at width 5 this gives x 7 to 23 and y 7 to 18, a 16 by
		// 11 area.
		int minX = Math.min(lastPoint.x, x) - (width/2) - 1;
		int minY = Math.min(lastPoint.y, y) - (width/2) - 1;
		int maxX = Math.max(lastPoint.x, x) + (width/2) + 1;
		int maxY = Math.max(lastPoint.y, y) + (width/2) + 1;
		imgMessage.paintImmediately(minX, minY, maxX-minX, maxY-minY);
		// Moving the start point lets the next drag event continue the stroke from here.
		lastPoint.x = e.getX();
		lastPoint.y = e.getY();
	}
	
	public void highlightChanged(KSelectionList source, int row) {
	}
	
	public void selectionChanged(KSelectionList source, int row, int column,
			boolean value) {
		// Any selection in the memo list enables read and delete; a change in the assignment list
		// recomputes the selected ids so save is enabled only while at least one addresant is
		// selected.
		if (source.equals(memoList)){
			read.setEnabled(true);
			deleteMemoInView.setEnabled(true);
		} else if (source.equals(selectedAddresantList)){
			int[] selected = getSelectedAddresants();
			if (selected != null && selected.length > 0){
				save.setEnabled(true);
			} else {
				save.setEnabled(false);
			}
		}
	}

	/**
	 * Three color toggles side by side in one button-sized panel; their releases are turned into
	 * codes 6, 5 and 7 and forwarded as a new event with this control as source, so the owner can
	 * tell color choices from other buttons. It shares the owner's active field to keep the
	 * toggles exclusive with the eraser.
	 */
	private static class KColorControl extends KPanel implements
			KActionListener, MouseListener {
		protected KToggleButton blue;
		protected KToggleButton green;
		protected KToggleButton red;
		protected KActionListener listener;
		
		private final IMFullScreenView owner;

		/**
		 * Each toggle is a third of 191 pixels, 63 wide, at x 0, 64 and 128; the first starts
		 * toggled and becomes the owner's active toggle, matching the owner's starting color, the
		 * first pen color.
		 */
		KColorControl(IMFullScreenView owner) {
			super(null, "Color Control");
			this.owner = owner;
			setSize(BUTTON_WIDTH, BUTTON_HEIGHT);
			setBackgroundImage(ImageManager.getImage("CP_CF", "def",
					"CP_CF6.4.1-app"));
			setBackgroundImageDrawStyle(PComponent.IMAGE_STRETCHED);
			blue = new KToggleButton();
			blue.setBounds(0, 1, BUTTON_WIDTH / 3, BUTTON_HEIGHT - 1);
			blue.setToggledBackgroundColor(owner.toggleHighlight);
			blue.addKActionListener(this);
			blue.addMouseListener(this);
			blue.setToggled(true);
			blue.activateOnRisingEdge(true);
			owner.active = blue;
			add(blue);
			
			green = new KToggleButton();
			green.setBounds(BUTTON_WIDTH / 3 + 1, 1, BUTTON_WIDTH / 3,
					BUTTON_HEIGHT - 1);
			green.setToggledBackgroundColor(owner.toggleHighlight);
			green.addKActionListener(this);
			green.addMouseListener(this);
			green.activateOnRisingEdge(true);
			add(green);
			
			red = new KToggleButton();
			red.setBounds(2 * BUTTON_WIDTH / 3 + 1, 1, BUTTON_WIDTH / 3,
					BUTTON_HEIGHT - 1);
			red.setToggledBackgroundColor(owner.toggleHighlight);
			red.addKActionListener(this);
			red.addMouseListener(this);
			red.activateOnRisingEdge(true);
			add(red);
			
		}

		/**
		 * Disposes the three toggles before the panel cleanup.
		 */
		public void dispose() {
			blue.dispose();
			blue = null;
			green.dispose();
			green = null;
			red.dispose();
			red = null;
			super.dispose();
		}
		
		/**
		 * Draws the function line along the top edge and a 20-pixel swatch in each third: the
		 * first pen color at x 21 over the first toggle, the second at 85 and the third at 149,
		 * matching the codes the toggles send.
		 */
		public void paint(Graphics g) {
			super.paint(g);
			g.setColor(owner.buttonFunctionLine);
			g.drawLine(0, 0, getWidth(), 0);
			g.setColor(owner.redColor);
			g.fillOval(21, 16, 20, 20);
			g.setColor(owner.greenColor);
			g.fillOval(85, 16, 20, 20);
			g.setColor(owner.blueColor);
			g.fillOval(149, 16, 20, 20);
		}
		
		public void setKActionListener(KActionListener l) {
			listener = l;
		}
		
		/**
		 * Wraps the code into a fresh event whose source is this control, which is what the
		 * owner's releasedShort checks for; the original event is not forwarded.
		 */
		public void fireKActionEvent(KAction event, int destination) {
			if (listener == null)
				return;
			KAction realEvent = new KAction(this, destination);
			listener.releasedShort(realEvent);		
		}
	
		public void longPress(KAction action) {
		}
		
		public void risingEdge(KAction action) {
		}
		
		/**
		 * The first toggle, in field blue, lies under the first pen color swatch and sends 6, the
		 * second sends 5 and the third, in field red, sends 7; an unknown source sends -1.
		 */
		public void releasedLong(KAction event) {
			int type=-1;
			PComponent button = event.getSource();
			if (button.equals(blue))
				type = 6;
			else if (button.equals(green))
				type = 5;
			else if (button.equals(red))
				type = 7;
			fireKActionEvent(event, type);
		}
		
		/**
		 * Short releases are mapped the same way as long ones.
		 */
		public void releasedShort(KAction event) {
			int type=-1;
			PComponent button = event.getSource();
			if (button.equals(blue))
				type = 6;
			else if (button.equals(green))
				type = 5;
			else if (button.equals(red))
				type = 7;
			fireKActionEvent(event, type);
		}
		
		public void mouseClicked(MouseEvent e) {
		}
		
		public void mouseEntered(MouseEvent e) {
		}
		
		public void mouseReleased(MouseEvent e) {
		}
		
		public void mouseExited(MouseEvent e) {
		}
		
		/**
		 * A press on a color toggle untoggles and repaints the previously active toggle, which may
		 * be the eraser, and records the pressed one as active.
		 */
		public void mousePressed(MouseEvent e) {
			KToggleButton toggle = (KToggleButton) ((Event) e).getSource();
			owner.active.setToggled(false);
			owner.active.paintImmediately();
			owner.active = toggle;
		}

	}
}
