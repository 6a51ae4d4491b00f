/*
 * Builds and runs one scene element of the scene editor as SWT widgets. The element is drawn
 * either as a full block, with two delay-time fields and value controls built from its group
 * address (draw), or as a compact painted row (drawAsSet), which recurses through nested scenes.
 * Focus, verify, key and selection listeners copy what the user enters into the SceneData value
 * and selection-text arrays and into the shared DPTime delay. Copy, cut, delete and paste go
 * through the editor's selected and marked element, and paintControl draws the bars, texts and
 * focus frame from that state. draw or drawAsSet must run first, because setTime, unselect, delete
 * and the paint code all use main.
 */
package com.zennotec.ipp.impl.editors.app.scene;

import com.zennotec.cp.sys.dpe.DPLanguage;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.ICopyAction;
import com.zennotec.ipp.core.actions.ICutAction;
import com.zennotec.ipp.core.actions.IDeleteAction;
import com.zennotec.ipp.core.actions.IPasteAction;
import com.zennotec.ipp.core.editor.SceneData;
import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.impl.editors.app.irremote.BrowseLanguageDialog;
import com.zennotec.ipp.impl.editors.app.irremote.Controls;

import java.util.Locale;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

/**
 * Scene GUI elements, class to handle events and start properties
 */
public class SceneElement implements FocusListener, KeyListener,
		VerifyListener, PaintListener, ModifyListener, DragSourceListener,
		Cloneable, ICopyAction, ICutAction, IPasteAction, IDeleteAction,
		MouseListener, DisposeListener, SelectionListener {
	/**
	 * Hours or minutes of the delay time, depending on the selected time format
	 */
	protected CTextField timeAtext;
	/**
	 * Minutes or seconds of the delay time, depending on the selected time format
	 */
	protected CTextField timeBtext;
	/**
	 * Composite to draw controls for not static block of a scene
	 */
	protected Composite valueComposite;
	/**
	 * Parent scene of this element
	 */
	protected Scene parentScene;
	/**
	 * Composite this element is drawn in
	 */
	protected Composite main;
	/**
	 * Editor to handle actions
	 */
	protected SceneEditor editor;
	protected Label label1;
	protected Label label2;
	protected Label label3;
	protected Label valueLabel;
	
	/**
	 * Shared by every element. draw fills it from ColorHolder.sceneElementColor the first time it
	 * runs, and the paint and setControl code use it for backgrounds.
	 */
	static Color elementsColor;
	
	static final String STRING = "string";
	static final String INT = "int";
	
	/**
	 * Scene data of this element
	 */
	protected SceneData data;
	
	/**
	 * Indicates if this element is focused
	 */
	protected boolean focused = false;
	/**
	 * Graphics context to perform drawing
	 */
	protected GC gc;
	/**
	 * Widget holding the value inputs for the current group address. Its children are addressed by
	 * position, and that position is both their "index" data and their default data. setGA
	 * rebuilds it.
	 */
	private Controls control;
	private String[] selectionTexts;
	/**
	 * Delay time color to be drawn
	 */
	protected Color delayColor;
	/**
	 * Drag sources attached to this element
	 */
	Vector<DragSource> sources = new Vector<DragSource>();
	/**
	 * The same DPTime object passed to the constructor. focusLost changes it in place, copy and
	 * cut hand this same object to the editor, and clone gives it to the new element.
	 */
	private DPTime delayTime;
	/**
	 * Indicates whether this element is drawn as an editable block (true) or as a row inside a set (false)
	 */
	protected boolean drawNormal;
	/**
	 * Time string to be drawn
	 */
	protected String time;
	/**
	 * Last focus lost event
	 */
	protected FocusEvent e;
	
	/**
	 * Text of the value field when '-' was pressed
	 */
	String textToSet;
	
	/**
	 * Starting hour of this element
	 */
	int startingHour;
	/**
	 * Starting minute of this element
	 */
	int startingMinute;
	/**
	 * Starting second of this element
	 */
	int startingSecond;
	/**
	 * Context-menu items, created again on every non-left mouseDown. widgetSelected tells them
	 * apart by comparing the event source with these references.
	 */
	private Menu popup;
	private MenuItem delete;
	private MenuItem copy;
	private MenuItem paste;
	private MenuItem cut;
	private MenuItem removeFeedback;
	
	/**
	 * Scene element constructor
	 * 
	 * @param data scene data
	 * @param delayTime delay time of this element
	 * @param editor scene editor
	 */
	public SceneElement(SceneData data, DPTime delayTime, SceneEditor editor) {
		// Only stores its arguments. No widget exists until draw or drawAsSet, so main is null
		// before then.
		this.data = data;
		this.editor = editor;
		this.delayTime = delayTime;
		drawNormal = true;
	}
	
	/**
	 * Draws this scene element in a parent composite
	 * 
	 * @param parent parent composite
	 */
	public void draw(Composite parent) {
		// Any RuntimeException while building is logged and drawing stops. Widgets created up to
		// that point stay in place.
		try {
			if(elementsColor == null) {
				elementsColor = ColorHolder.sceneElementColor;
			}
			drawNormal = true;
			// Resets the delay bar colour on every draw, so a colour set earlier through
			// setDelayColor is replaced here.
			delayColor = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
			// Three columns in this order: hours or minutes field, minutes or seconds field, value
			// composite.
			main = new Composite(parent, SWT.NONE);
			GridLayout gl = new GridLayout(3, false);
			gl.marginBottom = 0;
			gl.marginHeight = 0;
			gl.marginTop = 0;
			gl.marginLeft = 0;
			gl.marginWidth = 0;
			gl.marginRight = 0;
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;
			main.setLayout(gl);
			// 655 by 42 pixels, the same 42-pixel height that paintControl uses for the delay bar
			// in this mode. The composite spans six columns of the parent's grid.
			GridData gd = new GridData(657 - 2, 42);
			gd.horizontalSpan = 6;
			main.setLayoutData(gd);
			
			// Registers this element under main for each of the four action interfaces it
			// implements.
			ActionRegistry.registerAction(main, this, ICopyAction.class);
			ActionRegistry.registerAction(main, this, ICutAction.class);
			ActionRegistry.registerAction(main, this, IDeleteAction.class);
			ActionRegistry.registerAction(main, this, IPasteAction.class);
			main.addPaintListener(this);
			main.addKeyListener(this);
			
			// NO_FOCUS style. Focus and key handling come from the listeners added below.
			timeAtext = new CTextField(main, SWT.RIGHT | SWT.NO_FOCUS);
			gd = new GridData(25, 20);
			gd.horizontalIndent = 78;
			gd.verticalIndent = 11;
			timeAtext.setLayoutData(gd);
			timeAtext.setBackground(ColorHolder.backgroundPageColor);
			timeAtext.setFont(FontsHolder.BASIC_CONTROLS_FONT);
			timeAtext.addFocusListener(this);
			timeAtext.addKeyListener(this);
			timeAtext.addVerifyListener(this);
			// In hours/minutes mode this shows the hours, padded to two digits. Otherwise it shows
			// the total minutes, hours*60+minutes: 1h 5m gives "01" in the first mode and "65" in
			// the second. A total below 10 is only possible with zero hours, so the minutes alone
			// are the total, e.g. 0h 7m gives "07".
			timeAtext
					.setText(SceneEditor.getInstance().isRadioHMselected() ? (delayTime
							.getHours() < 10 ? "0" + delayTime.getHours()
							: delayTime.getHours() + "")
							: (delayTime.getHours() * 60 + delayTime
									.getMinutes()) < 10 ? "0" + delayTime.getMinutes() : (delayTime.getHours() * 60 + delayTime.getMinutes()) + "");
			
			timeBtext = new CTextField(main, SWT.RIGHT | SWT.NO_FOCUS);
			gd = new GridData(25, 20);
			gd.horizontalIndent = 8;
			gd.verticalIndent = 11;
			timeBtext.setLayoutData(gd);
			timeBtext.setBackground(ColorHolder.backgroundPageColor);
			timeBtext.setFont(FontsHolder.BASIC_CONTROLS_FONT);
			timeBtext.addFocusListener(this);
			timeBtext.addKeyListener(this);
			timeBtext.addVerifyListener(this);
			
			// In hours/minutes mode this shows the minutes, otherwise the seconds, padded to two
			// digits in both cases (5 becomes "05").
			timeBtext
					.setText(SceneEditor.getInstance().isRadioHMselected() ? (delayTime
							.getMinutes() < 10 ? "0" + delayTime.getMinutes()
							: delayTime.getMinutes() + "")
							: delayTime.getSeconds() < 10 ? "0" + delayTime
									.getSeconds() : delayTime.getSeconds() + "");
			
			// Third column, indented 180 pixels, filling the rest of the width and 20 pixels high.
			// The value controls are built inside it.
			valueComposite = new Composite(main, SWT.NO_FOCUS);
			gd = new GridData();
			gd.horizontalIndent = 180;
			gd.verticalIndent = 11;
			gd.horizontalAlignment = GridData.FILL;
			gd.heightHint = 20;
			valueComposite.setLayoutData(gd);
			valueComposite.addFocusListener(this);
			
			gl = new GridLayout(1, false);
			gl.marginBottom = 0;
			gl.marginHeight = 0;
			gl.marginTop = 0;
			gl.marginLeft = 0;
			gl.marginWidth = 0;
			gl.marginRight = 0;
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;
			valueComposite.setLayout(gl);
			
			// Each child is tagged under "index" with its position. focusLost, keyPressed and
			// verifyText read that tag to call control.verifyTextAt.
			control = new Controls(data.getGA(), valueComposite);
			
			for (int i = 0; i < control.getChildren().length; i++) {
				control.getChildren()[i].setData("index", Integer
						.valueOf(i));
			}
			// Sizes are computed before layout so the value composite fits its controls.
			control.setSize(control.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			valueComposite.setSize(valueComposite.computeSize(SWT.DEFAULT,
					SWT.DEFAULT));
			valueComposite.layout(true, true);
			// Runs after the value controls exist, so they also get drag sources and focus or
			// mouse listeners.
			addDragListener(main, sources);
			// A ClassCastException from setControl, for example when a stored value has a
			// different type than its control expects, is ignored and drawing continues.
			try {
				setControl();
			} catch (ClassCastException cce) {
			}
			parent.setSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			// Turning redraw off and back on makes main repaint, so paintControl runs with the new
			// state.
			main.setRedraw(false);
			main.setRedraw(true);
			parent.layout(true, true);
		} catch (RuntimeException e) {
			LogUtil.logError(getClass(), "draw()", e);
		}
	}
	
	private void setTimeLabelText(String time) {
	}
	
	Vector<DragSource> addDragListener(Control control, Vector<DragSource> sources) {
		// Walks the widget tree depth-first, starting at the given control. Spinners get no drag
		// source. Every other control becomes a text-transfer drag source with this element as its
		// listener. The same vector is filled and returned.
		if (!(control instanceof Spinner)) {
			DragSource ds = new DragSource(control, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
			Transfer[] types = { TextTransfer.getInstance() };
			ds.setTransfer(types);
			sources.add(ds);
			ds.addDragListener(this);
		}
		// Every control in the tree reports focus to this element, so a click anywhere in the
		// block selects it.
		control.addFocusListener(this);
		// Text fields get no mouse listener, so clicking in them does not run mouseDown's
		// selection and context-menu code.
		if (!(control instanceof Text)
				&& !(control instanceof CTextField)) {
			control.addMouseListener(this);
		}
		if (control instanceof Composite) {
			Control[] elems = ((Composite) control).getChildren();
			for (int i = 0; i < elems.length; i++) {
				addDragListener(elems[i], sources);
			}
		}
		return sources;
	}
	
	/**
	 * Draw element in a parent composite as a set of scenes
	 * 
	 * @param parent parent composite
	 */
	public void drawAsSet(Composite parent) {
		// Compact mode: paintControl takes its 18-pixel row branch. No time fields or value
		// controls are created.
		drawNormal = false;
		main = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		main.setLayout(gl);
		GridData gd = new GridData();
		// 655 pixels wide and 18 high, spanning two columns of the parent's grid.
		gd.horizontalSpan = 2;
		gd.widthHint = 657 - 2;
		gd.heightHint = 18;
		main.setLayoutData(gd);
		main.addPaintListener(this);
		main.setRedraw(false);
		main.setRedraw(true);
		// Data marked as a scene means this object must be a Scene, or the cast below fails. The
		// child list is rebuilt from the data.
		if (data.isScene()) {
			Scene sc = (Scene) this;
			sc.setElements(new Vector<SceneElement>());
			for (int i = 0; i < sc.getData().getElementsData()
					.size(); i++) {
				// Element i is paired with delay i, so getElementsData and getDelayElements must
				// have the same length and order. delete keeps them aligned the same way.
				SceneData elemData = sc.getData()
						.getElementsData().get(i);
				SceneElement elem = null;
				if (elemData.isScene()) {
					elem = new Scene(elemData, sc.getData()
							.getDelayElements().get(i), editor);
				} else {
					elem = new SceneElement(elemData, sc
							.getData().getDelayElements().get(i), editor);
				}
				sc.addSceneElement(elem);
				// Children are drawn into the same parent, not into main, so nested elements
				// appear as flat rows right after their scene's row, depth-first.
				elem.drawAsSet(parent);
			}
		}
	}
	
	/**
	 * Get time.
	 * @return
	 */
	public String getTime() {
		// Reads the time stored in the data, not the field that setTime writes.
		return data.getTime();
	}
	
	/**
	 * Set time.
	 * @param time
	 */
	public void setTime(String time) {
		// The stored string is painted by paintControl only while the delay is not zero. main must
		// already exist.
		setTimeLabelText(time);
		this.time = time;
		main.setRedraw(false);
		main.setRedraw(true);
	}
	
	/**
	 * Set color of the delay line.
	 * @param color
	 */
	public void setDelayColor(Color color) {
		// Used on the next paint. A later draw resets it to dark gray.
		delayColor = color;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.swt.events.FocusListener#focusGained(org.eclipse.swt.events
	 * .FocusEvent)
	 */
	public void focusGained(FocusEvent e) {
		try {
			// The previous selection, which may be this element, loses its focus frame before this
			// element takes over the selection.
			if (editor.getSelectedElement() != null) {
				editor.getSelectedElement().unselect();
			}
			// A null event means mouseDown called this directly. Only real focus events turn the
			// workbench key filter off, and focusLost turns it back on.
			if (e != null) {
				PlatformUI.getWorkbench().getContextSupport()
						.setKeyFilterEnabled(false);
			}
			// The composite to repaint is the source itself, or the parent of a Text, Button or
			// Label source. focused is set only when such a target is found.
			Object src = e == null ? main.getDisplay().getFocusControl() : e
					.getSource();
			Composite target = null;
			if (src instanceof Composite)
				target = (Composite) src;
			if (src instanceof Text)
				target = ((Text) src).getParent();
			if (src instanceof Button)
				target = ((Button) src).getParent();
			if (src instanceof Label)
				target = ((Label) src).getParent();
			if (target != null) {
				focused = true;
				target.setRedraw(false);
				target.setRedraw(true);
			}
			// The editor's selection is updated even when no target composite was found.
			editor.setSelectedComposite(main);
			editor.setSelectedElement(this);
		} catch (RuntimeException e1) {
			LogUtil.logError(getClass(), "focusGained() " + e, e1);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.swt.events.FocusListener#focusLost(org.eclipse.swt.events
	 * .FocusEvent)
	 */
	public void focusLost(FocusEvent e) {
		// Kept in a field, and the key filter is turned back on before any checks, so an exception
		// below cannot leave it off.
		this.e = e;
		PlatformUI.getWorkbench().getContextSupport()
				.setKeyFilterEnabled(true);
		try {
			// Only elements inside a scene react. Leaving either time field re-parses both fields
			// and writes both into delayTime.
			if (parentScene != null) {
				if ((e.getSource().equals(timeAtext) || e.getSource().equals(
						timeBtext))) {
					// Hours/minutes mode: the first field is hours. A negative or unparsable entry
					// becomes "00" and zero hours, and values below 10 are padded.
					if (editor.isRadioHMselected()) {
						try {
							int first = Integer.parseInt(timeAtext.getText());
							if (first < 0) {
								timeAtext.setText("00");
								delayTime.setHours(0);
							} else if (first < 10) {
								{
									timeAtext.setText("0" + first);
									delayTime.setHours(first);
								}
							} else {
								{
									timeAtext.setText(first + "");
									delayTime.setHours(first);
								}
							}
						} catch (NumberFormatException nfe) {
							timeAtext.setText("00");
							delayTime.setHours(0);
						}
						
					} else {
						// Minutes/seconds mode: the first field is total minutes, split into hours
						// and minutes. For example, "75" stores 1 hour and 15 minutes but the
						// field keeps "75".
						try {
							int first = Integer.parseInt(timeAtext.getText());
							if (first < 0) {
								timeAtext.setText("00");
								delayTime.setMinutes(0);
								delayTime.setHours(0);
							} else if (first < 10) {
								{
									timeAtext.setText("0" + first);
									delayTime.setMinutes(first);
									delayTime.setHours(0);
								}
							} else {
								{
									timeAtext.setText(first + "");
									delayTime.setMinutes(first % 60);
									delayTime.setHours(first / 60);
								}
							}
						} catch (NumberFormatException nfe) {
							timeAtext.setText("00");
							delayTime.setMinutes(0);
							delayTime.setHours(0);
						}
						
					}
					// The second field must be 0 to 59. Anything else, or text that does not
					// parse, resets it to "00" and zero minutes.
					if (editor.isRadioHMselected()) {
						try {
							int second = Integer.parseInt(timeBtext.getText());
							if (second < 0 || second > 59) {
								timeBtext.setText("00");
								delayTime.setMinutes(0);
							} else if (second < 10) {
								{
									timeBtext.setText("0" + second);
									delayTime.setMinutes(second);
								}
							} else {
								{
									timeBtext.setText(second + "");
									delayTime.setMinutes(second);
								}
							}
						} catch (NumberFormatException nfe) {
							timeBtext.setText("00");
							delayTime.setMinutes(0);
						} catch (Exception ex) {
							LogUtil.logError(getClass(), "focusLost() " + e, ex);
						}
					} else {
						// The same rule for seconds in minutes/seconds mode: 0 to 59 is accepted,
						// anything else becomes "00" and zero seconds.
						try {
							int second = Integer.parseInt(timeBtext.getText());
							if (second < 0 || second > 59) {
								timeBtext.setText("00");
								delayTime.setSeconds(0);
							} else if (second < 10) {
								{
									timeBtext.setText("0" + second);
									delayTime.setSeconds(second);
								}
							} else {
								{
									timeBtext.setText(second + "");
									delayTime.setSeconds(second);
								}
							}
						} catch (NumberFormatException nfe) {
							timeBtext.setText("00");
							delayTime.setSeconds(0);
						} catch (Exception ex) {
							LogUtil.logError(getClass(), "focusLost() " + e, ex);
						}
					}
					// After the delay changes, the editor recomputes the parent scene's times and
					// repaints it.
					editor.calculateTime(parentScene);
					editor.repaint(parentScene);
				} else if (e.getSource() instanceof Text) {
					Text src = (Text) e.getSource();
					// The default data set by setControl gives the value slot for this text field.
					int index = ((Integer) src.getData()).intValue();
					if ((data.getGA() != null)
							&& !(data.getGA().getType().equals("MAXDATA"))) {
						// For group addresses whose type is not "MAXDATA", a lone leading or
						// trailing dot is normalised: ".5" becomes "0.5" and "3." becomes "3".
						if (src.getText().startsWith(".")) {
							src.setText(0 + src.getText());
						}
						if (src.getText().endsWith(".")) {
							src.setText(src.getText().substring(0,
									src.getText().length() - 1));
						}
					}
					// Accepted text goes into both the value and the selection-text arrays.
					// Rejected text is replaced with the last accepted selection text.
					if (control.verifyTextAt((Integer) src.getData("index"),
							src.getText())) {
						data.getValue()[index] = src.getText();
						data.getSelectionTexts()[index] = (String) data.getValue()[index];
					} else {
						src.setText(data.getSelectionTexts()[index]);
						
					}
				}
			}
		} catch (RuntimeException e1) {
			LogUtil.logError(getClass(), "focusLost() " + e, e1);
		}
	}
	
	public void keyPressed(KeyEvent e) {
		char chr = e.character;
		// Three cases: the time fields, value text fields, and any other control in the block.
		if (!(e.getSource().equals(timeAtext) || e.getSource()
				.equals(timeBtext))) {
			if (e.getSource() instanceof Text) {
				if ((data.getGA() != null && !(data.getGA().getType()
						.equals("MAXDATA")))) {
					Text src = (Text) e.getSource();
					// Remembers the field's text at the moment '-' is pressed.
					if (chr == '-') {
						textToSet = ((Text) e.getSource()).getText();
					}
					// A second '-' that the control rejects on its own is blocked only when the
					// current text is not a valid number.
					if (chr == '-'
							&& ((Text) e.getSource()).getText().indexOf("-") != -1
							&& chr != Character.MIN_VALUE && chr != 8
							&& chr != '.' && chr != 127
							&& !control.verifyTextAt((Integer) src
									.getData("index"), chr + "")) {
						try {
							// rejects the key if the current text is not a valid number
							Double.parseDouble(((Text) e.getSource()).getText());
						} catch (NumberFormatException nfe) {
							e.doit = false;
						}
					} else if (chr == '.') {
						if (src.getText().contains(".")) {
							e.doit = false;
						}
					}
				}
			} else {
				// Outside text fields, Delete or the keypad decimal key deletes the selected
				// element.
				if (e.keyCode == SWT.DEL || e.keyCode == SWT.KEYPAD_DECIMAL) {
					delete(null);
				}
			}
		} else {
			// Time fields accept digits and control characters only. A printable non-digit such as
			// 'a' is refused, while backspace passes because it is below ' '.
			if (!Character.isDigit(chr) && chr > ' ') {
				e.doit = false;
			}
		}
	}
	
	public void keyReleased(KeyEvent e) {
		// Text fields keep their own clipboard keys. Elsewhere, stateMask must equal exactly
		// SWT.CTRL, so Ctrl+Shift+C does nothing here.
		if (!(e.getSource() instanceof Text)) {
			if ((e.keyCode == 'c' || e.keyCode == 'C')
					&& e.stateMask == SWT.CTRL) {
				copy(null);
			} else if ((e.keyCode == 'x' || e.keyCode == 'X')
					&& e.stateMask == SWT.CTRL) {
				cut(null);
			} else if ((e.keyCode == 'V' || e.keyCode == 'v')
					&& e.stateMask == SWT.CTRL) {
				paste(null);
			}
		}
	}
	
	public SceneData getParentSceneData() {
		// Requires a parent scene. A top-level element without one throws NullPointerException
		// here.
		return parentScene.getData();
	}
	
	/**
	 * Get delay in hours
	 * @return
	 */
	public int getDelayHours() {
		return delayTime.getHours();
	}
	
	/**
	 * Get delay in minutes
	 * @return
	 */
	public int getDelayMinutes() {
		return delayTime.getMinutes();
	}
	
	/**
	 * Get delay in seconds
	 * @return
	 */
	public int getDelaySeconds() {
		return delayTime.getSeconds();
	}
	
	/**
	 * Get group address
	 * @return
	 */
	public GroupAddress getGA() {
		return data.getGA();
	}
	
	/**
	 * Get feedback GA
	 * @return
	 */
	public GroupAddress getFeedback() {
		return data.getFeedback();
	}
	
	/**
	 * Set GA and change GUI controls respectively
	 * @param GA
	 */
	public void setGA(GroupAddress GA) {
		// The controls are rebuilt only after draw has created them. The new children get focus
		// and mouse listeners but no drag sources, unlike those built in draw.
		data.setGA(GA);
		if (control != null) {
			for (Control c : control.getChildren()) {
				c.dispose();
			}
			control.dispose();
			
			control = new Controls(data.getGA(), valueComposite);
			
			for (int i = 0; i < control.getChildren().length; i++) {
				control.getChildren()[i].setData("index", Integer
						.valueOf(i));
				control.getChildren()[i].addFocusListener(this);
				control.getChildren()[i].addMouseListener(this);
			}
			try {
				setControl();
			} catch (ClassCastException cce) {
			}
		}
	}
	
	/**
	 * Set feedback GA
	 * @param feedback
	 */
	public void setFeedback(GroupAddress feedback) {
		data.setFeedback(feedback);
	}
	
	/**
	 * Set delay in hours.
	 * @param hours
	 */
	public void setDelayHours(int hours) {
		// Hours must be 0 to 23. Out-of-range values throw and leave delayTime unchanged.
		if (hours >= 0 && hours < 24) {
			delayTime.setHours(hours);
		} else {
			throw new IllegalArgumentException("Illegal value for hours");
		}
	}
	
	/**
	 * Set delay in minutes.
	 * @param minutes
	 */
	public void setDelayMinutes(int minutes) {
		// Minutes must be 0 to 59. Out-of-range values throw and leave delayTime unchanged.
		if (minutes >= 0 && minutes < 60) {
			delayTime.setMinutes(minutes);
		} else {
			throw new IllegalArgumentException("Illegal value for minutes");
		}
	}
	
	/**
	 * Set delay in seconds.
	 * @param seconds
	 */
	public void setDelaySeconds(int seconds) {
		// Seconds must be 0 to 59. Out-of-range values throw and leave delayTime unchanged.
		if (seconds >= 0 && seconds < 60) {
			delayTime.setSeconds(seconds);
		} else {
			throw new IllegalArgumentException("Illegal value for seconds");
		}
	}
	
	/**
	 * Get hour of the time for the element to be drawn.
	 * @return
	 */
	public int getStartingHour() {
		return startingHour;
	}
	
	/**
	 * Set hour of the time for the element to be drawn.
	 * @param startingHour
	 */
	public void setStartingHour(int startingHour) {
		this.startingHour = startingHour;
	}
	
	/**
	 * Get minute of the time for the element to be drawn.
	 * @return
	 */
	public int getStartingMinute() {
		return startingMinute;
	}
	
	/**
	 * Set minute of the time for the element to be drawn.
	 * @param startingMinute
	 */
	public void setStartingMinute(int startingMinute) {
		this.startingMinute = startingMinute;
	}
	
	/**
	 * Get second of the time for the element to be drawn.
	 * @return
	 */
	public int getStartingSecond() {
		return startingSecond;
	}
	
	/**
	 * Set second of the time for the element to be drawn.
	 * @param startingSecond
	 */
	public void setStartingSecond(int startingSecond) {
		this.startingSecond = startingSecond;
	}
	
	// from here and below are listener methods
	
	public void dragFinished(DragSourceEvent event) {
	}
	
	public void dragSetData(DragSourceEvent event) {
		// The payload is a fixed string. The element being dragged is recorded on the editor in
		// dragStart.
		event.data = "reorder elements";
	}
	
	public void dragStart(DragSourceEvent event) {
		try {
			// An element whose main sits directly in the editor's static block cannot be dragged.
			if (editor.staticBlock == main.getParent()) {
				event.doit = false;
				return;
			}
			// The editor keeps the source composite and the moved element for the drop, with drag
			// data reset to -1.
			editor.setDragFrom(main);
			editor.setMovedElement(this);
			editor.setDragData(-1);
			event.doit = true;
		} catch (Throwable e) {
			LogUtil.logError(getClass(), "dragStart() " + event, e);
		}
	}
	
	/**
	 * Clone this element scene or at least SceneData
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// A plain element is copied shallowly. The copy shares this element's SceneData, DPTime
		// and both time fields, and gets no main, control or other widgets of its own.
		SceneElement cloned;
		if (this instanceof Scene) {
			cloned = (Scene) clone();
		} else {
			cloned = new SceneElement(this.data, this.delayTime, editor);
			cloned.timeAtext = this.timeAtext;
			cloned.timeBtext = this.timeBtext;
			cloned.data = this.data;
		}
		return cloned;
	}
	
	public void copy(Control c) {
		// Whichever element receives the call, the action is forwarded to the selected element if
		// its data differs from this element's data. With nothing selected, nothing happens.
		if (editor.getSelectedElement() != null) {
			if (this.data != editor.getSelectedElement().getData()) {
				editor.getSelectedElement().copy(c);
				return;
			}
		}
		if (editor.getSelectedElement() == null) {
			return;
		}
		// Copying only marks the element: its composite, data and delay time are stored on the
		// editor for a later pasteAction. A selected static block clears the mark instead.
		if (!editor.isStaticBlockSelected()) {
			try {
				editor.setMarkedComposite(main);
				editor.setMarkedElement(this.data);
				editor.setMarkedTime(this.delayTime);
				editor.repaint(parentScene);
			} catch (RuntimeException e) {
				LogUtil.logError(getClass(), "copy() " + c, e);
			}
		} else {
			editor.setMarkedElement(null);
		}
	}
	
	public void cut(Control c) {
		// Same forwarding as copy: the selected element performs the cut.
		if (editor.getSelectedElement() != null) {
			if (this.data != editor.getSelectedElement().getData()) {
				editor.getSelectedElement().cut(c);
				return;
			}
		}
		if (editor.getSelectedElement() == null) {
			return;
		}
		// The data and delay are marked before delete removes the element, so a paste can still
		// use them after the element leaves its parent's lists. A selected static block clears the
		// mark.
		if (!editor.isStaticBlockSelected()) {
			try {
				editor.setMarkedElement(this.data);
				editor.setMarkedTime(this.delayTime);
				delete(c);
				editor.repaint(parentScene);
			} catch (RuntimeException e) {
				LogUtil.logError(getClass(), "cut() " + c, e);
			}
		} else {
			editor.setMarkedElement(null);
		}
	}
	
	public void delete(Control c) {
		// Forwarded to the selected element in the same way as copy and cut. When the static block
		// is selected, nothing is removed.
		if (editor.getSelectedElement() != null) {
			if (this.data != editor.getSelectedElement().getData()) {
				editor.getSelectedElement().delete(c);
				return;
			}
		}
		if (editor.getSelectedElement() == null) {
			return;
		}
		if (!editor.isStaticBlockSelected()) {
			try {
				// The grandparent is kept before main is disposed and set to null, because it is
				// resized and relaid out at the end.
				Composite grandParent = main.getParent().getParent();
				main.addDisposeListener(this);
				main.dispose();
				main = null;
				SceneData sd = getParentSceneData();
				// The index returned by the parent scene removes the matching entries from both
				// data lists, so elements and delays stay aligned.
				int index = parentScene.removeElement(this);
				sd.getElementsData().remove(index);
				sd.getDelayElements().remove(index);
				// When the last element of a scene is removed, the editor is told to exclude
				// content.
				if (parentScene.size() == 0) {
					editor.excludeContent(true);
				}
				// The editor's selection is cleared because the removed element can no longer be
				// selected.
				editor.setSelectedComposite(null);
				editor.setSelectedElement(null);
				grandParent
						.setSize(grandParent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				// Times are recomputed and the scene repainted, since later elements start earlier
				// once this delay is gone.
				editor.calculateTime(parentScene);
				editor.repaint(parentScene);
				grandParent.layout(true, true);
			} catch (Exception e) {
				LogUtil.logError(getClass(), "delete() " + c, e);
			}
		}
	}
	
	public void paste(Control c) {
		try {
			// Unlike copy, cut and delete, paste is not forwarded to the selected element. It
			// always goes to the editor's pasteAction.
			editor.excludeContent(false);
			editor.pasteAction();
		} catch (RuntimeException e) {
			LogUtil.logError(getClass(), "paste() " + c, e);
		}
	}
	
	private void removeFeedback() {
		// Clears the feedback address and repaints so the feedback text disappears from the block
		// or row.
		data.setFeedback(null);
		main.redraw();
	}
	
	public void mouseDoubleClick(MouseEvent e) {
	}
	
	// get time format of this element
	public int getTimeFormat() {
		return data.getTimeFormat();
	}
	
	/**
	 * Focus is forced before and after the selection is set. focusGained(null) then reads the
	 * display's focus control as its source.
	 */
	public void mouseDown(MouseEvent e) {
		((Control) e.widget).forceFocus();
		editor.setSelectedComposite(main);
		editor.setSelectedElement(this);
		((Control) e.widget).forceFocus();
		focusGained(null);
		if (e.button != 1) { // any button but the left one opens the context menu
			// Every right or middle click builds a new menu after disposing the previous one.
			if (popup != null && !popup.isDisposed()) {
				popup.dispose();
			}
			popup = new Menu(main);
			copy = new MenuItem(popup, SWT.NONE);
			copy.setText(Messages.getString("editors.scene.copy"));
			copy.addSelectionListener(this);
			// Copy, cut and delete are disabled while the static block is selected.
			if (editor.isStaticBlockSelected()) {
				copy.setEnabled(false);
			} else {
				copy.setEnabled(true);
			}
			paste = new MenuItem(popup, SWT.NONE);
			paste.setText(Messages.getString("editors.scene.paste"));
			paste.addSelectionListener(this);
			
			// Paste is offered only when something is marked and it does not contain the current
			// scene's data.
			boolean isPasteEnabled = false;
			SceneData markedSceneData = editor.getMarkedElement();
			Scene currentScene = editor.getCurrentScene();
			SceneData currentSceneData = currentScene.getData();
			if (markedSceneData != null
					&& !markedSceneData
							.containsData(currentSceneData)) {
				if (currentSceneData != null) {
					// check compatibility
					boolean isCompatible = "CP-SCN"
							.equals(markedSceneData.getRoot());
					if (!isCompatible
							&& (markedSceneData.getRoot())
									.equals(currentSceneData.getRoot())) {
						isCompatible = true;
					}
					if (isCompatible) {
						isPasteEnabled = true;
					}
				}
			}
			paste.setEnabled(isPasteEnabled);
			cut = new MenuItem(popup, SWT.NONE);
			cut.setText(Messages.getString("editors.scene.cut"));
			cut.addSelectionListener(this);
			if (editor.isStaticBlockSelected()) {
				cut.setEnabled(false);
			} else {
				cut.setEnabled(true);
			}
			delete = new MenuItem(popup, SWT.NONE);
			delete.setText(Messages.getString("editors.simulated.delete"));
			delete.addSelectionListener(this);
			if (editor.isStaticBlockSelected()) {
				delete.setEnabled(false);
			} else {
				delete.setEnabled(true);
			}
			removeFeedback = new MenuItem(popup, SWT.NONE);
			removeFeedback.setText(Messages.getString("editors.scene.remove.feedback"));
			removeFeedback.addSelectionListener(this);
			// Remove feedback is enabled only while a feedback address is set.
			removeFeedback.setEnabled(data.getFeedback() != null);
			// The click position is converted to display coordinates, so the menu opens where the
			// user clicked.
			popup.setLocation(((Control) e.widget).toDisplay(e.x, e.y));
			popup.setVisible(true);
		}
	}
	
	public void mouseUp(MouseEvent e) {
	}
	
	public void widgetDisposed(DisposeEvent e) {
	}
	
	public void setEditor(SceneEditor editor) {
		this.editor = editor;
		// The new editor is passed down through nested scenes, so the whole subtree uses it.
		if (this instanceof Scene) {
			for (SceneElement elem : ((Scene) this)
					.getElements()) {
				elem.setEditor(editor);
			}
		}
	}
	
	public SceneData getData() {
		return data;
	}
	
	public void setData(SceneData data) {
		this.data = data;
	}
	
	public void setParentScene(Scene parentScene) {
		this.parentScene = parentScene;
	}
	
	public void modifyText(ModifyEvent e) {
	}
	
	public void paintControl(PaintEvent e) {
		// Either this element's main, or the main of the nearest focused ancestor scene. null
		// means no focus frame is drawn.
		Control comp = getFocused();
		Control current = (Control) e.getSource();
		// Converting the control's origin to display coordinates and back gives its local origin.
		// Every offset below is measured from there.
		Point p = current.toDisplay(0, 0);
		p = current.toControl(p);
		try {
			GC gc = e.gc;
			if (drawNormal) {
				String time = (SceneEditor.getInstance()
						.isRadioHMselected() ? (startingHour < 10 ? "0"
						+ startingHour : startingHour + "") : (startingHour * 60
						+ startingMinute < 10 ? "0" + startingMinute
						: (startingHour * 60 + startingMinute) + ""))
						+ ":"
						+ (SceneEditor
								.getInstance().isRadioHMselected() ? (startingMinute < 10 ? "0"
								+ startingMinute : startingMinute + "") : (startingSecond < 10 ? "0"
								+ startingSecond : startingSecond + ""));
				
				// The time string is drawn only while the delay is not zero.
				if ((delayTime.getHours() != 0) || (delayTime.getMinutes() != 0)
						|| (delayTime.getSeconds() != 0)) {
					gc.drawText(this.time, p.x, p.y);
				}
				gc.setBackground(delayColor);
				// Delay bar 9 pixels wide at x 38, full 42-pixel height. The element background
				// starts at x 54, 601 by 32 pixels, with a 5-pixel top margin.
				gc.fillRectangle(p.x + 38, p.y, 9, 42);
				
				gc.setBackground(elementsColor);
				gc.fillRectangle(p.x + 54, p.y + 5, 601, 32);
				gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
				gc.drawText(":", p.x + 111, p.y + 14);
				
				// Address box, 145 by 20 pixels at x 167, with the icon drawn inside it.
				gc.setBackground(ColorHolder.backgroundPageColor);
				gc.fillRectangle(p.x + 167, p.y + 11, 145, 20);
				Image image = ResourceManager.getImage("IP_LIB_ga-generate.png", null);
				gc.drawImage(image, p.x + 169, p.y + 13);
				
				if (data.getGA() != null) {
					String ga = data.getGA().getAddressAsString() + " "
							+ data.getGA().getName();
					Point point = gc.stringExtent(ga);
					// Two characters are cut off at a time until the text fits the box minus the
					// icon and 4 pixels. With a 16-pixel icon the limit is 125 pixels.
					while (point.x > (145 - image.getBounds().width - 4)) {
						ga = ga.substring(0, ga.length() - 2);
						point = gc.stringExtent(ga);
					}
					gc.drawText(ga, p.x + 189, p.y + 13);
					
					// The feedback box is drawn whenever an address is set, and stays empty when
					// there is no feedback.
					gc.fillRectangle(p.x + 505, p.y + 11, 145, 20);
					
					gc.drawImage(image, p.x + 507, p.y + 13);
					String feedback = "";
					if (data.getFeedback() != null) {
						feedback = data.getFeedback()
								.getAddressAsString()
								+ " " + data.getFeedback().getName();
						Point point2 = gc.stringExtent(feedback);
						while (point2.x > (145 - image.getBounds().width - 4)) {
							feedback = feedback.substring(0, feedback
									.length() - 2);
							point2 = gc.stringExtent(feedback);
						}
					}
					gc.drawText(feedback, p.x + 527, p.y + 13);
				} else if (data.isScene()) {
					gc.drawText(data.isFake() ? com.zennotec.ipp.editors.core.Messages.getString("consistency.check.error.default.scene.missing")
							+ " " + (data.getNumber() + 1)
							: data.getName(), p.x + 169, p.y + 13);
				}
				
			} else {
				String time = (SceneEditor.getInstance()
						.isRadioHMselected() ? (startingHour < 10 ? "0"
						+ startingHour : startingHour + "") : (startingHour * 60
						+ startingMinute < 10 ? "0" + startingMinute
						: (startingHour * 60 + startingMinute) + ""))
						+ ":"
						+ (SceneEditor
								.getInstance().isRadioHMselected() ? (startingMinute < 10 ? "0"
								+ startingMinute : startingMinute + "") : (startingSecond < 10 ? "0"
								+ startingSecond : delayTime.getSeconds() + ""));
				
				if ((delayTime.getHours() != 0) || (delayTime.getMinutes() != 0)
						|| (delayTime.getSeconds() != 0)) {
					gc.drawText(this.time, p.x, p.y);
				}
				gc.setBackground(delayColor);
				// Compact row: the bars are 18 pixels tall with no top margin.
				gc.fillRectangle(p.x + 38, p.y, 9, 18);
				gc.setBackground(elementsColor);
				gc.fillRectangle(p.x + 54, p.y, 601, 18);
				
				// Delay as "hh:mm" in hours/minutes mode, otherwise "mmm:ss". For example, 1h 5m
				// 30s shows "01:05" in the first mode and "65:30" in the second.
				time = (SceneEditor.getInstance()
						.isRadioHMselected() ? (delayTime.getHours() < 10 ? "0"
						+ delayTime.getHours() : delayTime.getHours() + "")
						: (delayTime.getHours() * 60 + delayTime.getMinutes()) < 10 ? "0"
								+ delayTime.getMinutes()
								: (delayTime.getHours() * 60 + delayTime
										.getMinutes())
										+ "")
						+ ":"
						+ (SceneEditor
								.getInstance().isRadioHMselected() ? (delayTime
								.getMinutes() < 10 ? "0"
								+ delayTime.getMinutes() : delayTime
								.getMinutes()
								+ "") : (delayTime.getSeconds() < 10 ? "0"
								+ delayTime.getSeconds() : delayTime
								.getSeconds()
								+ ""));
				gc.drawText(time, p.x + 99, p.y + 3);
				if ((data.getGA()) != null) {
					gc.drawText(data.getGA().getAddressAsString() + " "
							+ data.getGA().getName(), p.x + 165, p.y + 3);
					if (data.getValue() != null) {
						// The selection texts are joined, each non-null entry with a leading
						// space. The loop runs over the value array's length, so the
						// selection-text array must be at least as long.
						String selectionText = "";
						for (int i = 0; i < data.getValue().length; i++) {
							if (data.getSelectionTexts()[i] != null) {
								selectionText += " "
										+ data.getSelectionTexts()[i];
							}
						}
						// For this type and function, a 4-character text is split into a
						// 2-character key looked up in one message bundle and a key for the rest
						// looked up in another, and shown as "first (second)".
						if (data.getGA().getType().equals("FLOAT")
								&& data.getGA().getFunction().equals(
								"231.001")
								&& selectionText.trim().length() == 4) {
							String lang = com.zennotec.ipp.core.Messages.getString(selectionText
									.trim().substring(0, 2));
							String country = Messages.getString(selectionText
									.trim().substring(2));
							selectionText = lang + " (" + country + ")";
						}
						gc.drawText(selectionText, p.x + 325, p.y + 3);
					}
					if ((data.getFeedback()) != null) {
						gc.drawText(data.getFeedback().getAddressAsString()
								+ " " + data.getFeedback().getName(), p.x + 465,
								p.y + 3);
					}
				} else if (data.isScene()) {
					gc.drawText(data.isFake() ? com.zennotec.ipp.editors.core.Messages
							.getString("consistency.check.error.default.scene.missing")
							+ " " + (data.getNumber() + 1) : data.getName(), p.x + 165, p.y + 3);
				}
			}
			
			// Three nested rectangles, two dark blue and one white, placed in the frame's own
			// coordinates relative to this control. For a 655x42 plain element in block mode: x
			// 54, y 5, width 601, height 32. The outer rectangle is then 600 by 31, matching the
			// background fill.
			if (comp != null) {
				if (!drawNormal) {
					Point pt = comp.toDisplay(0, 0);
					pt = current.toControl(pt);
					int x = pt.x + 54;
					int y = pt.y + 5;
					int width = comp.getSize().x - 54;
					// Scenes get 5 pixels more height than plain elements. Compact rows add 4 and
					// 2 pixels where block mode subtracts 1, 3 and 5.
					int height = (this instanceof Scene) ? (comp.getSize().y - 5)
							: (comp.getSize().y - 10);
					gc.setForeground(comp.getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
					gc.drawRectangle(x, y, width - 1, height + 4);
					gc.drawRectangle(x + 1, y + 1, width - 3, height + 2);
					gc.setForeground(comp.getDisplay().getSystemColor(SWT.COLOR_WHITE));
					gc.drawRectangle(x + 2, y + 2, width - 5, height);
				} else {
					Point pt = comp.toDisplay(0, 0);
					pt = current.toControl(pt);
					int x = pt.x + 54;
					int y = pt.y + 5;
					int width = comp.getSize().x - 54;
					int height = (this instanceof Scene) ? (comp.getSize().y - 5)
							: (comp.getSize().y - 10);
					gc.setForeground(comp.getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
					gc.drawRectangle(x, y, width - 1, height - 1);
					gc.drawRectangle(x + 1, y + 1, width - 3, height - 3);
					gc.setForeground(comp.getDisplay().getSystemColor(SWT.COLOR_WHITE));
					gc.drawRectangle(x + 2, y + 2, width - 5, height - 5);
				}
			}
		} catch (RuntimeException e1) {
			LogUtil.logError(getClass(), "paintControl() " + e, e1);
		}
	}
	
	/**
	 * Checks if the element should be drawn as focused
	 * 
	 * @return composite to be drawn as focused
	 */
	protected Control getFocused() {
		// Walks up the parent scenes until a focused one is found. The parentScene != this check
		// stops a scene that is its own parent from looping.
		if (focused) {
			return main;
		} else {
			if (parentScene != this && parentScene != null)
				return parentScene.getFocused();
			return null;
		}
	}
	
	protected void unselect() {
		// Clears the flag and repaints so the focus frame disappears. main must exist.
		focused = false;
		main.setRedraw(false);
		main.setRedraw(true);
	}
	
	void setControl() {
		// Static data gets no control setup. For the others, a null value slot is filled with a
		// default and written back into the data, so the first drawing completes the data.
		if (!data.isStatic()) {
			String key = "";
			if ((data.getGA()) != null) {
				key = data.getGA().getFunction();
			}
			control.setBackground(elementsColor);
			for (int i = 0; i < control.getChildrenNumber(); i++) {
				Control child = control.getChildren()[i];
				
				// The position is stored as default data as well. widgetSelected and focusLost
				// read it back as an Integer.
				child.setData(i);
				child.setBackground(ColorHolder.helpBackgroundColor);
				
				if (child instanceof Text) {
					GridData gd = new GridData();
					gd.heightHint = 20;
					gd.widthHint = 200;
					child.setLayoutData(gd);
					control.layout();
					
					child.setBackground(ColorHolder.backgroundPageColor);
					// A text field with no stored value keeps its initial text, and that text
					// becomes the stored value.
					if (data.getValue()[i] == null) {
						data.getValue()[i] = ((Text) child).getText();
					}
					((Text) child).setText((String) data.getValue()[i]);
					((Text) child).addFocusListener(this);
					((Text) child).addKeyListener(this);
					((Text) child).addVerifyListener(this);
					data.getSelectionTexts()[i] = ((Text) child)
							.getText();
				} else if (child instanceof Combo) {
					// Combo values must be Integers. For UINT1 and the first UINT4 child, the
					// value is the item index itself.
					if (data.getValue()[i] == null) {
						data.getValue()[i] = 0;
					}
					String eibType = data.getGA().getType();
					int value = ((Integer) data.getValue()[i])
							.intValue();
					if (eibType.equals("UINT1")
							|| (eibType.equals("UINT4") && i == 0)) {
						((Combo) child).select(value);
					} else if ((eibType.equals("UINT4") && i == 1)
							|| eibType.equals("UINT8")) {
						// Stored 0 or 1 selects item 0, 2 selects item 1 and 4 selects item 2.
						// widgetSelected maps them back as 1, 2 and 4, so a default 0 becomes 1
						// after the user picks item 0. Other values leave the selection unchanged.
						switch (value) {
							case 0:
							case 1:
								((Combo) child).select(0);
								break;
							case 2:
								((Combo) child).select(1);
								break;
							case 4:
								((Combo) child).select(2);
								break;
							default:
								break;
						}
					} else if (eibType.equals("UINT2")) {
						// UINT2 maps stored 0, 2 and 3 to items 0, 1 and 2, the inverse of
						// widgetSelected.
						switch (value) {
							case 0:
								((Combo) child).select(0);
								break;
							case 2:
								((Combo) child).select(1);
								break;
							case 3:
								((Combo) child).select(2);
								break;
							default:
								break;
						}
						
					} else if (eibType.equals("BYTE3")) {
						((Combo) child).select(value);
						
					}
					data.getSelectionTexts()[i] = ((Combo) child)
							.getText();
					((Combo) child).addSelectionListener(this);
				} else if (child instanceof Button) {
					String eibType = data.getGA().getType();
					String func = data.getGA().getFunction();
					// The default language comes from the JVM locale through Controls.check.
					// Failing that, it comes from the "IPP.language" system property, with "en" as
					// the default. The first two characters and the rest are looked up separately
					// for the label text.
					if (eibType.equals("FLOAT") && func.equals("231.001")) {
						if (data.getValue()[i] == null) {
							String defLanguage = null;
							Locale defLocale = Locale.getDefault();
							defLanguage = Controls.check(defLocale);
							if (defLanguage == null) {
								Locale lang = new Locale(System
										.getProperty("IPP.language", "en"));
								defLanguage = Controls.getCountry(lang);
							}
							data.getValue()[i] = new DPLanguage(
									defLanguage);
							String lang = com.zennotec.ipp.core.Messages.getString(defLanguage
									.substring(0, 2));
							String country = Messages.getString(defLanguage
									.substring(2));
							
							String text = lang + " (" + country + ")";
							data.getSelectionTexts()[i] = text;
						}
						((GridData) control.getChildren()[0]
								.getLayoutData()).heightHint = 20;
						((GridData) control.getChildren()[1]
								.getLayoutData()).widthHint = 200;
						((GridData) control.getChildren()[1]
								.getLayoutData()).widthHint = 20;
						((Button) child).addSelectionListener(this);
					} else if (eibType.equals("BYTE3")
							&& func.equals("232.600")) {
						GridData mgd = (GridData) child.getLayoutData();
						mgd.heightHint = 25;
						((Button) child).addSelectionListener(this);
					} else {
						// Other buttons are check boxes: the default is true, and the selection
						// text is "true" or "false".
						if (data.getValue()[i] == null) {
							data.getValue()[i] = true;
						}
						data.getSelectionTexts()[i] = ((Boolean) data
								.getValue()[i]).booleanValue()
								+ "";
						((Button) child)
								.setSelection(((Boolean) data
										.getValue()[i]).booleanValue());
						((Button) child).addSelectionListener(this);
					}
				} else if (child instanceof DateTime && key.equals("11.001")) {
					// Stored as "day-month-year" with a one-based month, while SWT months are
					// zero-based, hence the +1 here and -1 below. For example, 5 March 2020 is
					// stored as "5-3-2020".
					if (data.getValue()[i] == null) {
						data.getValue()[i] = ((DateTime) child)
								.getDay()
								+ "-"
								+ (((DateTime) child).getMonth() + 1)
								+ "-"
								+ ((DateTime) child).getYear();
					}
					String[] parts = ((String) data.getValue()[i])
							.split("-");
					int day = new Integer(parts[0]).intValue();
					int month = new Integer(parts[1]).intValue();
					int year = new Integer(parts[2]).intValue();
					((DateTime) child).setDay(day);
					((DateTime) child).setMonth(month - 1);
					((DateTime) child).setYear(year);
					((DateTime) child).addSelectionListener(this);
					data.getSelectionTexts()[i] = (String) data
							.getValue()[i];
				} else if (child instanceof DateTime && key.equals("10.001")) {
					// Stored as "h:m:s" without padding, for example "9:5:0".
					if (data.getValue()[i] == null) {
						data.getValue()[i] = ((DateTime) child)
								.getHours()
								+ ":"
								+ ((DateTime) child).getMinutes()
								+ ":" + ((DateTime) child).getSeconds();
					}
					String[] parts = ((String) data.getValue()[i])
							.split(":");
					int hours = new Integer(parts[0]).intValue();
					int minutes = new Integer(parts[1]).intValue();
					int seconds = new Integer(parts[2]).intValue();
					((DateTime) child).setHours(hours);
					((DateTime) child).setMinutes(minutes);
					((DateTime) child).setSeconds(seconds);
					((DateTime) child).addSelectionListener(this);
					data.getSelectionTexts()[i] = (String) data
							.getValue()[i];
					
				} else if (child instanceof Spinner) {
					if (data.getValue()[i] == null) {
						data.getValue()[i] = 0;
					}
					int range = ((Spinner) child).getMaximum()
							- ((Spinner) child).getMinimum() + 1;
					// Parsing the value's string form accepts both an Integer and a numeric
					// String.
					int value = new Integer(data.getValue()[i] + "").intValue();
					Controls controlsParent = (Controls) child.getParent();
					String function = controlsParent.getFunctionCode();
					String eibType = controlsParent.getEibType();
					if (eibType.equals("UINT8") && function.equals("5.003")) {
					}
					((Spinner) child).setSelection(value);
					((Spinner) child).addSelectionListener(this);
					data.getSelectionTexts()[i] = value + "";
					
				} else if (child instanceof Label) {
					
					String eibType = data.getGA().getType();
					String func = data.getGA().getFunction();
					if (eibType.equals("BYTE3") && func.equals("232.600")) {
						// The value slot must hold a Color. Black is created and stored when it is
						// empty.
						Color color = (Color) data.getValue()[i];
						if (color == null) {
							color = new Color(null, 0, 0, 0);
							data.getValue()[i] = color;
						}
						child.setBackground(color);
						
					} else if (eibType.equals("FLOAT")
							&& func.equals("231.001")) {
						// Shows the language held by the previous child's value, so this label
						// must follow the button holding the DPLanguage. The text is recorded at
						// that button's index.
						String lang = com.zennotec.ipp.core.Messages.getString(((DPLanguage) data
								.getValue()[i - 1]).getAsString()
								.substring(0, 2));
						String country = Messages
								.getString(((DPLanguage) data.getValue()[i - 1])
								.getAsString().substring(2));
						String text = lang + " (" + country + ")";
						((Label) child).setText(text);
						((Label) child).setToolTipText(text);
						data.getSelectionTexts()[i - 1] = text;
						child.setBackground(elementsColor);
						((GridData) child.getLayoutData()).widthHint = 200;
						((GridData) child.getLayoutData()).heightHint = 22;
						((GridData) child.getLayoutData()).horizontalIndent = 1;
						((GridData) child.getLayoutData()).verticalIndent = 1;
						valueComposite.setBackground(elementsColor);
						child.setSize(child.computeSize(SWT.DEFAULT,
								SWT.DEFAULT));
					} else {
						((Label) child).addMouseListener(this);
						child.setBackground(elementsColor);
					}
				}
			}
		}
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
	}
	
	/**
	 * Check all controls for changes.
	 * @param e
	 */
	public void widgetSelected(SelectionEvent e) {
		Object src = e.getSource();
		// Menu items dispose the popup before running their action.
		if (src == delete) {
			popup.dispose();
			delete(null);
			return;
		}
		if (src == copy) {
			popup.dispose();
			copy(null);
			return;
		}
		if (src == cut) {
			popup.dispose();
			cut(null);
			return;
		}
		if (src == paste) {
			popup.dispose();
			paste(null);
			return;
		}
		if (src == this.removeFeedback) {
			popup.dispose();
			this.removeFeedback();
			return;
		}
		
		// Value controls need a group address, and their index comes from the default data set by
		// setControl.
		String eibType = data.getGA().getType();
		String key = data.getGA().getFunction();
		int index = ((Integer) ((Widget) src).getData())
				.intValue();
		if (src instanceof Combo) {
			// Stores the inverse of setControl's mapping: item index directly for UINT1 and the
			// first UINT4 child, items 0, 1 and 2 as 1, 2 and 4 for the second UINT4 child and
			// UINT8.
			if (eibType.equals("UINT1") || (eibType.equals("UINT4") && index == 0)) {
				data.getValue()[index] = ((Combo) src)
						.getSelectionIndex();
			} else if ((eibType.equals("UINT4") && index == 1)
					|| eibType.equals("UINT8")) {
				int selection = ((Combo) src).getSelectionIndex();
				switch (selection) {
					case 0:
						data.getValue()[index] = 1;
						break;
					case 1:
						data.getValue()[index] = 2;
						break;
					case 2:
						data.getValue()[index] = 4;
						break;
				}
				
			} else if (eibType.equals("UINT2")) {
				int selection = ((Combo) src).getSelectionIndex();
				switch (selection) {
					case 0:
						data.getValue()[index] = 0;
						break;
					case 1:
						data.getValue()[index] = 2;
						break;
					case 2:
						data.getValue()[index] = 3;
						break;
				}
			} else if (eibType.equals("BYTE3")) {
				// BYTE3 stores items 0 to 7 as the same number. Any other selection, including -1
				// when nothing is selected, leaves the value unchanged.
				int selection = ((Combo) src).getSelectionIndex();
				switch (selection) {
					case 0:
						data.getValue()[index] = 0;
						break;
					case 1:
						data.getValue()[index] = 1;
						break;
					case 2:
						data.getValue()[index] = 2;
						break;
					case 3:
						data.getValue()[index] = 3;
						break;
					case 4:
						data.getValue()[index] = 4;
						break;
					case 5:
						data.getValue()[index] = 5;
						break;
					case 6:
						data.getValue()[index] = 6;
						break;
					case 7:
						data.getValue()[index] = 7;
						break;
					
				}
			}
			data.getSelectionTexts()[index] = ((Combo) src)
					.getText();
		} else if (src instanceof Button) {
			if (eibType.equals("FLOAT") && key.equals("231.001")) {
				BrowseLanguageDialog bld = new BrowseLanguageDialog(Display
						.getDefault().getActiveShell(), (DPLanguage) data
						.getValue()[index]);
				Object res = bld.open();
				// The dialog result must be Boolean true. The new language is the two parts
				// concatenated, and the label at child 1 plus the button's selection text show
				// "first (second)".
				if (res != null && (Boolean) res) {
					data.getValue()[index] = new DPLanguage(bld
							.getValues()[0]
							+ bld.getValues()[1]);
					Control c = control.getChildren()[1];
					if (c instanceof Label) {
						((Label) c).setText(bld.getVisualisations()[0] + " ("
								+ bld.getVisualisations()[1] + ")");
						((Label) c).setToolTipText(bld.getVisualisations()[0]
								+ " (" + bld.getVisualisations()[1] + ")");
						data.getSelectionTexts()[index] = bld
								.getVisualisations()[0]
								+ " ("
								+ bld.getVisualisations()[1] + ")";
						((Label) c).redraw();
					}
				}
			} else if (eibType.equals("BYTE3") && key.equals("232.600")) {
				ColorDialog dlg = new ColorDialog(Display.getDefault()
						.getActiveShell(), 16777216);
				dlg.setText(com.zennotec.ipp.parameters.Messages.getString("PropertiesControlsManager.ChooseColorLabel"));
				RGB rgb = dlg.open();
				if (rgb != null) {
					Control c = control.getChildren()[0];
					if (c instanceof Label) {
						Label label = (Label) c;
						// The label's old background colour is disposed before the new one
						// replaces it. The new colour is stored in value slot 0 and as the label's
						// data.
						Color color = label.getBackground();
						if (color != null) {
							color.dispose();
						}
						Color newColor = new Color(Display.getDefault()
								.getActiveShell().getDisplay(), rgb);
						label.setData(newColor);
						label.setBackground(newColor);
						control.pack();
						data.getValue()[0] = newColor;
					}
				}
			} else {
				data.getValue()[index] = ((Button) src)
						.getSelection();
				data.getSelectionTexts()[index] = ((Button) src)
						.getSelection()
						+ "";
			}
		} else if (src instanceof DateTime && key.equals("11.001")) {
			// Years are limited to 1990 to 2089. Picking 2095 resets the widget to 2089, and the
			// stored value is not updated on that event.
			if (((DateTime) src).getYear() > 2089) {
				e.doit = false;
				((DateTime) src).setYear(2089);
				
				return;
			} else if (((DateTime) src).getYear() < 1990) {
				e.doit = false;
				((DateTime) src).setYear(1990);
				return;
			} else {
				data.getValue()[index] = ((DateTime) src).getDay()
						+ "-" + (((DateTime) src).getMonth() + 1)
						+ "-" + ((DateTime) src).getYear();
				data.getSelectionTexts()[index] = (String) data
						.getValue()[index];
			}
			
		} else if (src instanceof DateTime && key.equals("10.001")) {
			
			data.getValue()[index] = ((DateTime) src).getHours() + ":"
					+ ((DateTime) src).getMinutes() + ":"
					+ ((DateTime) src).getSeconds();
			data.getSelectionTexts()[index] = (String) data
					.getValue()[index];
			
		} else if (src instanceof Spinner) {
			// Spinner selections are stored as Integers, with their decimal text as the selection
			// text.
			data.getValue()[index] = ((Spinner) src)
					.getSelection();
			data.getSelectionTexts()[index] = data.getValue()[index]
					+ "";
		}
	}
	
	/**
	 * Check verification if text is set, verify this text to be valid.
	 * @param e
	 */
	public void verifyText(VerifyEvent e) {
		// The time fields are filtered in keyPressed instead, and MAXDATA addresses are not
		// checked.
		if (e.getSource() != this.timeAtext && e.getSource() != this.timeBtext) {
			if (data.getGA() != null
					&& !data.getGA().getType().equals("MAXDATA")) {
				Text text = (Text) e.widget;
				String oldText = text.getText();
				String newText = "";
				int start = e.start;
				int end = e.end;
				// Events with no typed character, such as those from setText calls in this class,
				// pass unchecked.
				if (e.character == '\0') {
					return;
				}
				// The candidate text is the old text with the range start to end removed, or
				// replaced by the typed character. For example, typing "a" at the end of "12"
				// gives "12a".
				if (e.keyCode == SWT.BS || e.keyCode == SWT.DEL) {
					newText = oldText.substring(0, start)
							+ oldText.substring(end);
				} else {
					newText = oldText.substring(0, start) + e.character
							+ oldText.substring(end);
				}
				// A lone "." or "-" is tested as ".0" or "-0", so starting a number is allowed.
				if (newText.equals(".")) {
					newText = newText + "0";
				}
				if (newText.equals("-")) {
					newText = newText + "0";
				}
				// Text that does not parse as a double is refused, except on backspace, so "12a"
				// is blocked.
				try {
					// rejects the change if the new text is not a valid number
					Double.parseDouble(newText);
				} catch (NumberFormatException evt) {
					if (e.keyCode != SWT.BS) {
						e.doit = false;
					}
				}
				// The control's own check for this position also has to pass, unless the result is
				// empty or the key is backspace.
				if (!control.verifyTextAt((Integer) ((Text) e
						.getSource()).getData("index"), newText)
						&& !newText.equals("") && e.keyCode != SWT.BS) {
					e.doit = false;
				}
			}
		}
	}
}
