/*
 * Implements the state and behaviour that push-style buttons share on top of PComponent. The
 * button itself stores text, the icon for each state, alignment, borders and colours, and reports
 * each change as a property change. A ButtonModel holds enabled, pressed, armed, selected, the
 * mnemonic and the action command. Each model set through setModel gets a ButtonController
 * listening to it. Space-key presses and doClick drive the model, while fireActionPerformed and
 * fireStateChanged deliver events to listeners, to the linked Action and to the optional
 * auto-repeat Timer. Disabled renderings of the default and selected icons are built on demand and
 * cached until they go stale.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ButtonUI;

/**
 * This class is base class for Button like components.
 */
public class AbstractButton extends PComponent implements PGUIConstants, ActionListener
{
    /**
     * Property names that the setters below pass to firePropertyChange; listeners tell the changes
     * apart by these strings.
     */
    public static final String PAINT_TEXT           = "textPainted"; // NON-NLS
    public static final String PAINT_BORDER         = "borderPainted"; // NON-NLS
    public static final String PAINT_FOCUS          = "focusPainted"; // NON-NLS
    public static final String FILL_CONTENT_AREA    = "contentAreaFilled"; // NON-NLS
    public static final String PRESSED_BORDER       = "pressedBorder"; // NON-NLS
    public static final String UNPRESSED_BORDER     = "unpressedBorder"; // NON-NLS
    public static final String CHANGE_MODEL         = "model"; // NON-NLS
    public static final String CHANGE_TEXT          = "text"; // NON-NLS
    public static final String CHANGE_MNEMONIC      = "mnemonic"; // NON-NLS
    public static final String ACTION_COMMAND       = "actionCommand"; // NON-NLS
    public static final String ENABLED              = "enabled"; // NON-NLS
    public static final String SELECTED             = "selected"; // NON-NLS
    public static final String TEXT_ICON_GAP        = "textIconGap"; // NON-NLS
    public static final String CHANGE_ICON          = "icon"; // NON-NLS
    public static final String CHANGE_PRESSED_ICON  = "pressedIcon"; // NON-NLS
    public static final String CHANGE_SELECTED_ICON = "selectedIcon"; // NON-NLS
    public static final String CHANGE_DISABLED_ICON = "disabledIcon"; // NON-NLS
    public static final String CHANGE_DISABLED_SELECTED_ICON = "disabledSelectedIcon"; // NON-NLS
    public static final String ICON_MOVEABLE        = "iconMoveable"; // NON-NLS
    public static final String TEXT_MOVEABLE        = "textMoveable"; // NON-NLS
    public static final String DEFAULT_BUTTON_BACKGROUND = "defaultButtonBackground"; // NON-NLS
    public static final String PRESSED_BACKGROUND   = "pressedBackground"; // NON-NLS
    public static final String PRESSED_FOREGROUND   = "pressedForeground"; // NON-NLS
    public static final String CHANGE_VERTICAL_TEXT_POSITION   = "verticalTextPosition"; // NON-NLS
    public static final String CHANGE_HORIZONTAL_TEXT_POSITION = "horizontalTextPosition"; // NON-NLS
    public static final String CHANGE_VERTICAL_ALIGNMENT   = "verticalAlignment"; // NON-NLS
    public static final String CHANGE_HORIZONTAL_ALIGNMENT = "horizontalAlignment"; // NON-NLS
    public static final String DEFAULT_CAPABLE      = "defaultCapable"; // NON-NLS
    public static final String LINKED_ACTION        = "linkedAction"; // NON-NLS

    // This event(transient) is used by fireStateChanged() method
    protected ChangeEvent changeEvent;
    /**
     * Built in setModel for each non-null model and registered on it as both change listener and
     * action listener; it is null while no model is attached and after dispose.
     */
    protected ButtonController buttonController = null;

    /**
     * Stays null until setModel runs; most accessors such as isSelected, getMnemonic and
     * setSelected dereference it unchecked, so a model must be attached before they are called.
     */
    protected ButtonModel model = null;
    /**
     * Performed by fireActionPerformed after every action listener has run, and copied into
     * buttonController whenever setLinkedAction changes it.
     */
    protected Action linkedAction;

    //timer related fields
    protected boolean autoRepeat = false;
    /**
     * Gate for repeated actions: timer ticks fire an action only while this is true; stopTimer,
     * setAutoRepeat(false), a release seen by fireStateChanged and dispose all clear it.
     */
    boolean timerRunning = false;
    /**
     * Created lazily by the first setAutoRepeat(true), with this button as its action listener.
     */
    protected Timer repeatTimer;
    /**
     * Both delays are in milliseconds; with these defaults a held auto-repeat button fires once on
     * press, again after 300 ms, then every 60 ms.
     */
    protected int timerDelay = 60;
    protected int initialDelay = 300;

    private boolean borderPainted = true;
    /**
     * Default comes from the look-and-feel "Defaults" / "Focus Painted" setting, read when the
     * button is constructed.
     */
    private boolean focusPainted = LookAndFeel.getLFBoolean("Defaults", "Focus Painted"); // NON-NLS
    private boolean contentAreaFilled = true;
    private boolean isIconMoveable = true;
    private boolean isTextMoveable = true;
    private int textIconGap = 3;
    private int lineInterleave = 0;
    private Color defaultButtonBackground = null;
    private Color pressedBackground = null;
    private Color pressedForeground = null;
    private AbstractBorder pressedBorder = null;
    private AbstractBorder releasedBorder = null;

    private Image defaultIcon = null;
    private Image pressedIcon = null;
    private Image disabledIcon = null;
    private Image selectedIcon = null;
    private Image disabledSelectedIcon = null;
    /**
     * Images derived from defaultIcon and selectedIcon using the current background; this button
     * disposes them whenever the source icon or the background changes, and on dispose.
     */
    private Image disabledCachedIcon = null;
    private Image disabledCachedSelectedIcon = null;
    private Image pressedBackgroundImage;

    private int vertAlignment = 0;
    private int horAlignment  = 0;
    private int vertTextPosition = 0;
    /**
     * Starts at 11, a value that checkAlignment accepts on the horizontal axis.
     */
    private int horTextPosition  = 11;

    private String label = ""; // NON-NLS
    private boolean defaultSetNeeded = true;
    private boolean defaultCapable = true;
    /**
     * Only 2, 0 or 4 are ever stored here; setJustification maps any other value to 2.
     */
    private int justification = 2;

    boolean defaultButton = false;
    boolean textPainted  = true;
    /**
     * Set by pressUnpressAction to the state it last applied; a space release only unpresses the
     * button when this is true.
     */
    protected boolean pressedFlag = false;
    protected String backgroundImageKey;
    protected String pressedBackgroundImageKey;

    /**
     * While false, setters still store their value but skip the property change and the
     * revalidate/repaint step.
     */
    protected boolean isCreated = true;

    /**
     * Missing keys fall back to defaults, so an unpressedKey of null yields "PButton.Unpressed".
     * Icons and text go through their setters, which keeps observer registration and events
     * consistent. Null arguments leave the field defaults in place.
     */
    protected void init(String text, Image icon, Image selectedIcon, String unpressedKey, String pressedKey)
    {
        backgroundImageKey = unpressedKey != null ?
                unpressedKey : "PButton." + "Unpressed"; // NON-NLS
        pressedBackgroundImageKey = pressedKey != null ?
                pressedKey : "PButton." + "Pressed"; // NON-NLS

        if (icon != null)
            setIcon(icon);

        if (selectedIcon != null)
            setSelectedIcon(selectedIcon);

        if (text != null)
            setText(text);

        setFocusTraversable(true);
    }

    /**
     * Adds an action listener to the button.
     * @param listener the listener to add
     */
    public void addActionListener(ActionListener listener)
    {
        // Action listeners are stored in the shared listenerList under the ActionListener class
        // key; fireActionPerformed picks them out by that key.
        listenerList.add(ActionListener.class, listener);
    }

    public void doClick()
    {
        // Uses a press duration of 85 ms.
        doClick(85);
    }

    /**
     * Clicks the button synchronously and blocks the calling thread for millisec. It arms and
     * presses the model, paints at once so the pressed look shows during the pause, then releases
     * in reverse order. An interrupt is swallowed and the release still happens. A disabled model
     * makes this a no-op.
     */
    public void doClick(int millisec)
    {
        if (!model.isEnabled())
            return;

        model.setArmed(true);
        model.setPressed(true);
        paintImmediately();

        try
        {
            PGUIUtilities.safeSleep(millisec);
        }
        catch(InterruptedException e) { /* ignore */ }

        model.setPressed(false);
        model.setArmed(false);
    }

    /* Sets desired justification for the label text
     * @param justification one of the supported justification values;
     * any other value falls back to the default justification
     */
    public void setJustification(int justification)
    {
        // Any value other than 2, 0 or 4 falls back to 2; for example setJustification(7) stores
        // 2.
        if (justification != 2 && justification != 0 && justification != 4)
            justification = 2;

        // No property change is fired and no repaint is requested, so the new value only shows
        // when the button is next painted.
        if (justification != this.justification)
        {
            this.justification = justification;
        }
    }

    /* Gets the desired justification for the label text
     * @return value that shows the label text justification
     * @see #setJustification(int)
     */
    public int getJustification()
    {
        return justification;
    }

    /**
     * Notifies all listeners that have registered interest for
     * notification on this event type.
     * @param e  the ActionEvent to deliver to listeners
     */
    protected void fireActionPerformed(ActionEvent e)
    {
        // The array holds pairs: a listener class at even index i and the listener at i + 1.
        Object[] listenerList = this.listenerList.getListenerList();
        // Resolves the command in order: event command, model command, button text. For example,
        // with a null event, a null model command and text "OK", listeners receive "OK".
        String actionCommand = (e != null) ?
                e.getActionCommand() : null;

        if (actionCommand == null)
            actionCommand = getActionCommand();
        // Listeners always get a fresh event whose source is this button, never the incoming
        // event.
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand, getActionID(), 0);
        // Walks the pairs from the end, two slots at a time, and only calls entries registered
        // under ActionListener.
        for(int i = listenerList.length - 2; i >= 0; i -= 2)
        {
            if (listenerList[i] != null && listenerList[i] == ActionListener.class)
            {
                // Catching Throwable keeps one failing listener from stopping the rest or the
                // linked action; the failure is logged only when Env.DEBUG is on.
                try
                {
                    ((ActionListener)listenerList[i + 1]).actionPerformed(actionEvent);
                } catch(Throwable e1)
                {
                    if (Env.DEBUG) PGUIUtilities.log(1, "", e1);
                }
            }
        }

        // Runs after all listeners, including when some of them threw.
        Action linkedAction = getLinkedAction();
        if (linkedAction != null)
        {
            linkedAction.perform();
        }
    }

    public String getActionCommand()
    {
        // Falls back to the button text when the model has no explicit command, so renaming the
        // button changes the command listeners see.
        String actionCommand = getModel().getActionCommand();
        if (actionCommand == null)
            actionCommand = getText();
        return actionCommand;
    }

    /**
     * Returns the image to be used when the button is
     * disabled.
     * If <code>disabledIcon</code> is <code>null</code>, a disabled version
     * created from <code>icon</code> is returned (or <code>null</code> if
     * there is no <code>icon</code>).
     * Otherwise, the <code>disabledIcon</code> is returned.
     */
    public Image getDisabledIcon()
    {
        // An explicit disabledIcon always wins; only without one is a derived image used.
        if (disabledIcon == null)
        {
            if (disabledCachedIcon == null && defaultIcon != null)
                disabledCachedIcon = DisabledFilter.createDisabledImage(defaultIcon, getBackground());

            return disabledCachedIcon;
        }

        return disabledIcon;
    }

    /**
     * Returns the image to display when the button is disabled and selected.
     * If <code>disabledSelectedIcon</code> is <code>null</code>, a disabled
     * version created from <code>selectedIcon</code> is returned (or
     * <code>null</code> if there is no <code>selectedIcon</code>).
     * Otherwise, returns the <code>disabledSelectedIcon</code>
     */
    public Image getDisabledSelectedIcon()
    {
        if (disabledSelectedIcon == null)
        {
            // Same lazy cache as getDisabledIcon, derived from selectedIcon and cleared by
            // setSelectedIcon, setBackground or dispose.
            if (disabledCachedSelectedIcon == null && selectedIcon != null)
                disabledCachedSelectedIcon = DisabledFilter.createDisabledImage(selectedIcon, getBackground());

            return disabledCachedSelectedIcon;
        }

        return disabledSelectedIcon;
    }

    /**
     * @return the horizontal button aligment
     */
    public int getHorizontalAlignment()
    {
        return horAlignment;
    }

    public int getHorizontalTextPosition()
    {
        return horTextPosition;
    }

    /* return the line interleave offset in pixels used for multiline rendering
     * @return line interleave in pixels.
     */
    public int getLineInterleave()
    {
        return lineInterleave;
    }

    /**
     * Returns the default icon of the button.
     */
    public Image getIcon()
    {
        return defaultIcon;
    }

    public int getMnemonic()
    {
        return model.getMnemonic();
    }

    public ButtonModel getModel()
    {
        return model;
    }

    /**
     * Returns the image used when the button is pressed.
     */
    public Image getPressedIcon()
    {
        return pressedIcon;
    }

    public Image getSelectedIcon()
    {
        return selectedIcon;
    }

    public Color getPressedBackground()
    {
        return pressedBackground;
    }

    public Color getPressedForeground()
    {
        return pressedForeground;
    }

    public AbstractBorder getPressedBorder()
    {
        return pressedBorder;
    }

    public AbstractBorder getUnpressedBorder()
    {
        return releasedBorder;
    }

    public synchronized Object[] getSelectedObjects()
    {
        // Returns a one-element array holding the label when selected, otherwise null.
        return isSelected() ? new Object[]{label} : null;
    }

    public String getText()
    {
        return label;
    }

    /**
     * @return the vertical button aligment
     */
    public int getVerticalAlignment()
    {
        return vertAlignment;
    }

    public int getVerticalTextPosition()
    {
        return vertTextPosition;
    }

    public boolean isBorderPainted()
    {
        // Requires both this button's flag and the component-level setting to be true.
        return borderPainted && super.isBorderPainted();
    }

    public boolean isContentAreaFilled()
    {
        return contentAreaFilled;
    }

    public boolean isFocusPainted()
    {
        return focusPainted;
    }

    public boolean isSelected()
    {
        return model.isSelected();
    }

    /**
     * Removes an action listener from the button.
     * @param listener the listener to remove
     */
    public void removeActionListener(ActionListener listener)
    {
        listenerList.remove(ActionListener.class, listener);
    }

    public void setActionCommand(String actionCommand)
    {
        // The old value is read straight from the model, which stores the command; the button
        // keeps no copy.
        String oldActionCommand = getModel().getActionCommand();
        getModel().setActionCommand(actionCommand);
        firePropertyChange(ACTION_COMMAND, oldActionCommand, actionCommand);
    }

    public void setBorderPainted(boolean borderPainted)
    {
        // Like the other setters, this does nothing when the value is unchanged, so repeating the
        // same call fires no event.
        if (borderPainted != this.borderPainted)
        {
            boolean oldBorderPainted = this.borderPainted;
            this.borderPainted = borderPainted;
            // Refreshes layout as well as paint, since the border can change the space around the
            // content.
            if (isCreated)
            {
                firePropertyChange(PAINT_BORDER, oldBorderPainted, this.borderPainted);
                revalidate();
                repaint();
            }
        }
    }

    public void setContentAreaFilled(boolean contentAreaFilled)
    {
        if (contentAreaFilled != this.contentAreaFilled)
        {
            boolean oldContentAreaFilled = this.contentAreaFilled;
            this.contentAreaFilled = contentAreaFilled;
            if (isCreated)
            {
                firePropertyChange(FILL_CONTENT_AREA, oldContentAreaFilled, this.contentAreaFilled);
                repaint();
            }
        }
    }

    /**
     * Sets the image to display when the button is disabled and selected.
     */
    public void setDisabledSelectedIcon(Image disabledSelectedIcon)
    {
        // Compared by reference, so passing a different but equal image still counts as a change.
        if (disabledSelectedIcon != this.disabledSelectedIcon)
        {
            Image oldDisabledSelectedIcon = this.disabledSelectedIcon;
            // Moving observer registration from the old image to the new one keeps the button
            // registered only on the image it currently holds.
            PGUIUtilities.removeObserver(this, oldDisabledSelectedIcon);
            this.disabledSelectedIcon = disabledSelectedIcon;
            PGUIUtilities.addObserver(this, disabledSelectedIcon);
            if (isCreated)
            {
                firePropertyChange(CHANGE_DISABLED_SELECTED_ICON, oldDisabledSelectedIcon, disabledSelectedIcon);
                revalidate();
                // Repaints only in the disabled and selected state, the one in which this icon is
                // used.
                if (!isEnabled() && isSelected())
                    repaint();
            }
        }
    }

    /**
     * Sets the image to display when the button is disabled.
     */
    public void setDisabledIcon(Image disabledIcon)
    {
        if (this.disabledIcon != disabledIcon)
        {
            Image oldDisabledIcon = this.disabledIcon;
            PGUIUtilities.removeObserver(this, oldDisabledIcon);
            this.disabledIcon =  disabledIcon;
            PGUIUtilities.addObserver(this, this.disabledIcon);
            if (isCreated)
            {
                firePropertyChange(CHANGE_DISABLED_ICON, oldDisabledIcon, this.disabledIcon);
                revalidate();
                // Repaints only while disabled, since otherwise this icon is not shown.
                if (!isEnabled())
                    repaint();
            }
        }
    }

    public void setEnabled(boolean enabled)
    {
        // Skips all work when no model is attached or the state is unchanged.
        if (model != null && model.isEnabled() != enabled)
        {
            // Disabling also disarms, and any pressed state is cleared in both directions, so a
            // press in progress cannot finish after the enabled state flips.
            if (!enabled)
                model.setArmed(false);

            model.setPressed(false);
            // The component state is updated before the model, so model listeners already see the
            // new component state.
            super.setEnabled(enabled);
            model.setEnabled(enabled);
            if (isCreated)
            {
                // The old value can be given as !enabled because the guard proved the state
                // changed.
                firePropertyChange(ENABLED, !enabled, enabled);
                repaint();
            }
        }
    }

    public void setFocusPainted(boolean focusPainted)
    {
        if (focusPainted != this.focusPainted)
        {
            boolean oldFocusPainted = this.focusPainted;
            this.focusPainted = focusPainted;
            if (isCreated)
            {
                firePropertyChange(PAINT_FOCUS, oldFocusPainted, this.focusPainted);
                // Layout and paint are refreshed only while the button has focus.
                if (hasFocus())
                {
                    revalidate();
                    repaint();
                }
            }
        }
    }

    /* Set the horizontal button aligment
     * @param alignment the horizontal alignment
     */
    public void setHorizontalAlignment(int alignment)
    {
        // An illegal value throws before any state changes.
        checkAlignment(0, alignment);
        if (alignment != horAlignment)
        {
            int oldAlignment = horAlignment;
            horAlignment = alignment;
            if (isCreated)
            {
                firePropertyChange(CHANGE_HORIZONTAL_ALIGNMENT, oldAlignment, horAlignment);
                revalidate();
                repaint();
            }
        }
    }

    public void setHorizontalTextPosition(int textHorAlignment)
    {
        // Text position uses the same horizontal validation as alignment, so it accepts the same
        // five values.
        checkAlignment(0, textHorAlignment);
        if (textHorAlignment != horTextPosition)
        {
            int oldAlignment = horTextPosition;
            horTextPosition = textHorAlignment;
            if (isCreated)
            {
                firePropertyChange(CHANGE_HORIZONTAL_TEXT_POSITION, oldAlignment, horTextPosition);
                revalidate();
                repaint();
            }
        }
    }

    /* Sets the line interleave offset in pixels for multiline rendering
     * @param interleave  the line interleave in pixels
     */
    public void setLineInterleave(int interleave)
    {
        // No range check: any int, including negatives, is stored.
        if (lineInterleave != interleave)
        {
            int oldInterleave = lineInterleave;
            lineInterleave = interleave;
            if (isCreated)
            {
                firePropertyChange("lineInterleave", oldInterleave, interleave); // NON-NLS
                revalidate();
                repaint();
            }
        }
    }

    /**
     * Sets the default icon for the button.
     *
     * @param icon The image to display for the button
     */
    public void setIcon(Image icon)
    {
        if (defaultIcon != icon)
        {
            // The cached disabled rendering was built from the old icon, so it is disposed here
            // and rebuilt on the next getDisabledIcon call.
            if (disabledCachedIcon != null)
            {
                disabledCachedIcon.dispose();
                disabledCachedIcon = null;
            }

            Image oldIcon = defaultIcon;
            PGUIUtilities.removeObserver(this, oldIcon);
            defaultIcon =  icon;
            PGUIUtilities.addObserver(this, defaultIcon);
            if (isCreated)
            {
                firePropertyChange(CHANGE_ICON, oldIcon, defaultIcon);
                // Layout is redone only when the size may differ. Swapping one 16x16 icon for
                // another 16x16 icon just repaints, while going from or to null, or to 24x16, also
                // revalidates.
                if (oldIcon == null || icon == null || oldIcon.getWidth() != icon.getWidth() || oldIcon.getHeight() != icon.getHeight())
                    revalidate();
                repaint();
            }
        }
    }

    /**
     * Sets the gap in pixels among text and icon
     * @param gap indent width in pixels
     */
    public void setTextIconGap(int gap)
    {
        if (gap != textIconGap)
        {
            int oldGap = textIconGap;
            textIconGap = gap;
            if (isCreated)
            {
                firePropertyChange(TEXT_ICON_GAP, oldGap, textIconGap);
                revalidate();
                repaint();
            }
        }
    }

    /**
     * Return the gap in pixels among text and icon
     * @return pixel gap
     */
    public int getTextIconGap()
    {
        return textIconGap;
    }

    /**
     * Sets the mnemonic key code of the button.
     * @param key the constant that represents the mnemonic key
     * @see #setMnemonic(char)
    */

    public void setMnemonic(int key)
    {
        // The mnemonic lives in the model; the old value is read again from it for the event.
        if (key != getMnemonic())
        {
            int oldKey = getMnemonic();
            model.setMnemonic(key);
            if (isCreated)
            {
                firePropertyChange(CHANGE_MNEMONIC, oldKey, key);
                revalidate();
                repaint();
            }
        }
    }

    /* Sets the mnemonic from a character. Lowercase letters are converted
     * to uppercase; characters outside the range '!'..'Z' are ignored.
     * @param key the mnemonic character
     * @see #setMnemonic(int)
     */
    public void setMnemonic(char key)
    {
        // Lowercase letters are shifted by 0x20 to uppercase. For example, 'q' (0x71) becomes
        // 0x51, 'Q', and the int overload receives 81.
        int convertedKey = key;
        if (convertedKey >= 'a' && convertedKey <= 'z')
            convertedKey -= 0x20;

        // Accepts only codes from '!' (0x21) to 'Z' after conversion. So digits and 'A'..'Z' pass,
        // while a space or '[' is silently ignored.
        if (convertedKey > 0x20 && convertedKey <= 'Z')
            setMnemonic(convertedKey);
    }

    /**
     * Sets the model that this button represents.
     * @param newModel the new ButtonModel
     */
    public void setModel(ButtonModel newModel)
    {
        // Identity check, so setting the same model again does nothing.
        if (newModel != model)
        {
            ButtonModel oldModel = model;
            // Fully detaches from the outgoing model, removing both listener registrations and the
            // owner link, before the field is replaced.
            if (model != null)
            {
                model.removeChangeListener(buttonController);
                model.removeActionListener(buttonController);
                model.setOwner(null);
                buttonController = null;
            }
            model = newModel;
            if (model != null)
                model.setOwner(this);
            // Fired after the new owner is set but before the new controller is attached, so
            // property listeners run before the controller hears model events.
            firePropertyChange(CHANGE_MODEL, oldModel, newModel);

            if (model != null)
            {
                // Each model gets its own new controller instance; a controller is never reused
                // across models.
                buttonController = new ButtonController(this);
                model.addChangeListener(buttonController);
                model.addActionListener(buttonController);
            }

            if (isCreated)
            {
                revalidate();
                repaint();
            }
        }
    }

    /**
     * Add a ChangeListener to the button.
     * @param listener  the ChangeListener to add
     */
    public void addChangeListener(ChangeListener listener)
    {
        // Change listeners share listenerList with action listeners and are told apart by the
        // ChangeListener class key.
        listenerList.add(ChangeListener.class, listener);
    }

    /**
     * Remove a ChangeListener from the button.
     * @param listener  the ChangeListener to remove
     */
    public void removeChangeListener(ChangeListener listener)
    {
        listenerList.remove(ChangeListener.class, listener);
    }

    /**
     * Sets the pressed image to the specified image.
     * @see #getPressedIcon
     */
    public void setPressedIcon(Image pressedIcon)
    {
        if (pressedIcon != this.pressedIcon)
        {
            Image oldIcon = this.pressedIcon;
            PGUIUtilities.removeObserver(this, oldIcon);
            this.pressedIcon = pressedIcon;
            PGUIUtilities.addObserver(this, this.pressedIcon);
            if (isCreated)
            {
                firePropertyChange(CHANGE_PRESSED_ICON, oldIcon, this.pressedIcon);
                // Repaints only while pressed, the state in which this icon is shown.
                if (getModel().isPressed())
                    repaint();
            }
        }
    }

    /**
     * Sets the pressed background to the specified color.
     */
    public void setPressedBackground(Color pressedBackground)
    {
        if (pressedBackground != this.pressedBackground)
        {
            Color oldBG = this.pressedBackground;
            this.pressedBackground = pressedBackground;
            if (isCreated)
            {
                firePropertyChange(PRESSED_BACKGROUND, oldBG, pressedBackground);
                // Repaints only while pressed, since this colour is used only in that state.
                if (model.isPressed())
                    repaint();
            }
        }
    }

    /**
     * Sets the pressed foreground to the specified color.
     */
    public void setPressedForeground(Color pressedForeground)
    {
        if (pressedForeground != this.pressedForeground)
        {
            Color oldFg = this.pressedForeground;
            this.pressedForeground = pressedForeground;
            if (isCreated)
            {
                firePropertyChange(PRESSED_FOREGROUND, oldFg, pressedForeground);
                if (model.isPressed())
                    repaint();
            }
        }
    }

    /**
     * Sets the pressed Border to the specified border.
     * @see #getPressedBorder
     */
    public void setPressedBorder(AbstractBorder newBorder)
    {
        if (newBorder != pressedBorder)
        {
            AbstractBorder oldBorder = pressedBorder;
            pressedBorder = newBorder;
            if (isCreated)
            {
                firePropertyChange(PRESSED_BORDER, oldBorder, newBorder);
                // Layout is refreshed only while pressed, because this border applies only then.
                if (model.isPressed())
                {
                    revalidate();
                    repaint();
                }
            }
        }
    }

    /**
     * Sets the unpressed Border to the specified border.
     * @see #getUnpressedBorder
     */
    public void setUnpressedBorder(AbstractBorder newBorder)
    {
        if (newBorder != releasedBorder)
        {
            AbstractBorder oldBorder = releasedBorder;
            releasedBorder = newBorder;
            if (isCreated)
            {
                firePropertyChange(UNPRESSED_BORDER, oldBorder, releasedBorder);
                // The unpressed border affects layout only while the button is not pressed.
                if (!model.isPressed())
                {
                    revalidate();
                    repaint();
                }
            }
        }
    }

    /*
     * Sets the image to display when the button is selected
     * @param selectedIcon The image to display when the toggle button
     *  is selected
     * @see #getSelectedIcon
     */
    public void setSelectedIcon(Image selectedIcon)
    {
        if (selectedIcon != this.selectedIcon )
        {
            // The disabled-selected cache depends on this icon, so it is disposed before the swap.
            if (disabledCachedSelectedIcon != null)
            {
                disabledCachedSelectedIcon.dispose();
                disabledCachedSelectedIcon = null;
            }

            Image oldIcon = this.selectedIcon;
            PGUIUtilities.removeObserver(this, oldIcon);
            this.selectedIcon = selectedIcon;
            PGUIUtilities.addObserver(this, selectedIcon);

            if (isCreated)
            {
                firePropertyChange(CHANGE_SELECTED_ICON, oldIcon, selectedIcon);
                // Repaints only while selected, the state that shows this icon.
                if (isSelected())
                    repaint();
            }
        }
    }

    /**
     * Sets the state of the button. Note that this method does not
     * trigger an actionEvent.
     * @param b if true, selects the button.
     */
    public void setSelected(boolean b)
    {
        // Unlike the other setters, there is no change check and no isCreated guard, and no action
        // event follows.
        boolean oldValue = model.isSelected();
        model.setSelected(b);
        firePropertyChange(SELECTED, oldValue, b);
    }

    /**
     * Sets button's text.
     * @param text The text of the button.
     */
    public void setText(String text)
    {
        String oldText = label;
        // A null text is stored as given and always counts as a change; otherwise equal strings
        // are ignored.
        if (text == null || !text.equals(label))
        {
            label = text;
            if (isCreated)
            {
                firePropertyChange(CHANGE_TEXT, oldText, label);
                revalidate();
                repaint();
            }
        }
    }

    /**
     * Sets the vertical button aligment
     * @param alignment the vertical alignment
     */
    public void setVerticalAlignment(int alignment)
    {
        // Vertical values are checked against their own set, and an invalid one throws before
        // anything changes.
        checkAlignment(1, alignment);
        if (alignment != vertAlignment)
        {
            int oldAlignment = vertAlignment;
            vertAlignment = alignment;
            if (isCreated)
            {
                firePropertyChange(CHANGE_VERTICAL_ALIGNMENT, oldAlignment, vertAlignment);
                revalidate();
                repaint();
            }
        }
    }

    public void setVerticalTextPosition(int textVerAlignment)
    {
        // Validated with the same vertical rules as setVerticalAlignment.
        checkAlignment(1, textVerAlignment);
        if (textVerAlignment != vertTextPosition)
        {
            int oldAlignment = vertTextPosition;
            vertTextPosition = textVerAlignment;

            if (isCreated)
            {
                firePropertyChange(CHANGE_VERTICAL_TEXT_POSITION, oldAlignment, vertTextPosition);
                revalidate();
                repaint();
            }
        }
    }

    public Action getLinkedAction()
    {
        return linkedAction;
    }

    /**
     * Returns early when the same action (or null twice) is passed, so no event fires.
     */
    public void setLinkedAction(Action act)
    {
        if (linkedAction == act)
            return;

        Action old = linkedAction;
        linkedAction = act;

        // Keeps the controller's copy in step; with no model attached there is no controller, and
        // the action is only stored here.
        if (buttonController != null)
            buttonController.setLinkedAction(linkedAction);

        firePropertyChange(LINKED_ACTION, old, act);
    }

    /**
     * Axis 0 accepts 2, 0, 4, 10 or 11, and axis 1 accepts 1, 0 or 3. Any other axis value is not
     * checked at all. A rejected value throws IllegalArgumentException.
     */
    protected void checkAlignment(int axis, int alignment)
    {
        if (axis == 0)
        { // Horizontal Axis
            if (alignment != 2 &&
                alignment != 0 &&
                alignment != 4 &&
                alignment != 10 &&
                alignment != 11)
            {
                throw new IllegalArgumentException("HorizontalAlignment must be one of: LEFT/CENTER/RIGHT"); // NON-NLS
            }
        }
        else 
        if (axis == 1)
        { // Vertical Axis
            if (alignment != 1 &&
                alignment != 0 &&
                alignment != 3)
            {
                throw new IllegalArgumentException("VerticalAlignment must be one of: TOP/CENTER/BOTTOM"); // NON-NLS
            }
        }
    }

    /**
     * The old value is passed as !isIconMoveable, which is valid because the guard proved a
     * change. Layout is refreshed only while pressed.
     */
    public void setIconMoveable(boolean isIconMoveable)
    {
        if (this.isIconMoveable != isIconMoveable)
        {
            this.isIconMoveable = isIconMoveable;
            if (isCreated)
            {
                firePropertyChange(ICON_MOVEABLE, !isIconMoveable, this.isIconMoveable);
                if (model.isPressed())
                {
                    revalidate();
                    repaint();
                }
            }
        }
    }

    public boolean isIconMoveable()
    {
        return isIconMoveable;
    }

    /**
     * Same pattern as setIconMoveable: the event carries the negated new value as the old one, and
     * the refresh happens only while pressed.
     */
    public void setTextMoveable(boolean isTextMoveable)
    {
        if (this.isTextMoveable != isTextMoveable)
        {
            this.isTextMoveable = isTextMoveable;
            if (isCreated)
            {
                firePropertyChange(TEXT_MOVEABLE, !isTextMoveable, this.isTextMoveable);
                if (model.isPressed())
                {
                    revalidate();
                    repaint();
                }
            }
        }
    }

    public boolean isTextMoveable()
    {
        return isTextMoveable;
    }

    public boolean isDefaultSetNeeded()
    {
        return defaultSetNeeded;
    }

    /**
     * Plain flag with no event and no repaint.
     */
    public void setDefaultSetNeeded(boolean b)
    {
        defaultSetNeeded = b;
    }

    public boolean isDefaultCapable()
    {
        return defaultCapable;
    }

    public void setDefaultCapable(boolean defaultCapable)
    {
        // Fires even while isCreated is false; the old value is recovered as the negation of the
        // new one.
        if (this.defaultCapable != defaultCapable)
        {
            this.defaultCapable = defaultCapable;
            firePropertyChange(DEFAULT_CAPABLE, !this.defaultCapable, defaultCapable);
        }
    }

    public boolean isDefaultButton()
    {
        return defaultButton;
    }

    public Color getDefaultButtonBackground()
    {
        return defaultButtonBackground;
    }

    public void setDefaultButtonBackground(Color defaultButtonBackground)
    {
        if (defaultButtonBackground != this.defaultButtonBackground)
        {
            Color oldDefaultBG = this.defaultButtonBackground;
            this.defaultButtonBackground = defaultButtonBackground;
            if (isCreated)
            {
                firePropertyChange(DEFAULT_BUTTON_BACKGROUND, oldDefaultBG, defaultButtonBackground);
                // Repaints only when not pressed.
                if (!model.isPressed())
                    repaint();
            }
        }
    }

    /**
    * Returns a string representation of this AbstractButton. This method
    * is intended to be used only for debugging purposes.
    *
    * @return  A string representation of this AbstractButton.
    */
    public String toString()
    {
        // Uses the runtime class name, so subclasses print their own name.
        StringBuffer sb = new StringBuffer(getClass().getName());
        sb.append("[Text: ").append(getText()); // NON-NLS
        // Checks isDisposed first because dispose nulls the model, which isSelected would
        // dereference.
        if (!isDisposed())
        {
            sb.append(", selected: ").append(isSelected()).append(']'); // NON-NLS
        }
        else
        {
            sb.append(", disposed!]"); // NON-NLS
        }

        return sb.toString();
    }

    public void setBackground(Color newColor)
    {
        Color oldColor = getBackground();
        // Both disabled caches are tinted from the background, so they are disposed only when a
        // non-null colour really differs; a null or equal colour keeps them.
        if (newColor != null && !newColor.equals(oldColor))
        {
            if (disabledCachedIcon != null)
            {
                disabledCachedIcon.dispose();
                disabledCachedIcon = null;
            }

            if (disabledCachedSelectedIcon != null)
            {
                disabledCachedSelectedIcon.dispose();
                disabledCachedSelectedIcon = null;
            }
        }

        // The component always receives the call, including a null colour.
        super.setBackground(newColor);
    }

    public Image getPressedBackgroundImage()
    {
        return pressedBackgroundImage;
    }

    public void setPressedBackgroundImage(Image image)
    {
        if (pressedBackgroundImage != image)
        {
            Image oldImage = this.pressedBackgroundImage;
            // The same observer swap as the icon setters.
            PGUIUtilities.removeObserver(this, oldImage);
            this.pressedBackgroundImage = image;
            PGUIUtilities.addObserver(this, image);
            if (isCreated)
            {
                firePropertyChange("pressedBackgroundImage", oldImage, image); // NON-NLS
                revalidate();
                repaint();
            }
        }
    }

    /* Returns how the button's text is rendered.
     * @return <code>true</code> if text is rendered otherwise <code>false</code>.
     * By default this property is equal to <code>true</code>.
     * @see #setTextPainted(boolean)
     */
    public boolean isTextPainted()
    {
        return textPainted;
    }

    /* Sets whether or not the button text is going to be rendered.
     * @param textPainted <code>true</code> to render the text otherwise <code>false</code>.
     * @see #isTextPainted()
     */
    public void setTextPainted(boolean textPainted)
    {
        // When isCreated is true, the event, revalidate and repaint follow because hiding text can
        // change the preferred size.
        if (this.textPainted != textPainted)
        {
            this.textPainted = textPainted;
            if (isCreated)
            {
                firePropertyChange(PAINT_TEXT, !textPainted, textPainted);
                revalidate();
                repaint();
            }
        }
    }

    protected void processComponentKeyEvent(KeyEvent e)
    {
        // The superclass gets the event first; if it consumed the event, the button does not
        // react.
        super.processComponentKeyEvent(e);
        if (e.isConsumed())
            return;

        int keyCode    = e.getKeyCode();
        int eID        = e.getID();
        int modifiers  = e.getModifiers();

        FocusManager focusMgr = FocusManager.getShared();

        // space key without modifiers presses and releases the button
        if (focusMgr.getMappedKeyCode(keyCode) == KeyEvent.M_VK_SPACE &&
            modifiers == 0 && model.isEnabled())
        {
            // Key repeat sends further KEY_PRESSED events while the key is held; they are ignored
            // once the model is pressed, so holding space presses only once.
            if (eID == KeyEvent.KEY_PRESSED && !model.isPressed())
            {
                pressUnpressAction(true);
                e.consume();
            }
            else
            if (eID == KeyEvent.KEY_RELEASED && pressedFlag && model.isPressed())
            {
                // Releases only a press this button started through pressUnpressAction and that is
                // still active, so a stray release does not unpress a press begun elsewhere.
                pressUnpressAction(false);
                e.consume();
            }
        }
    }

    private void pressUnpressAction(boolean pressed)
    {
        // Local copy of the model reference used for both branches.
        ButtonModel model = this.model;
        if (pressed)
        {
            // Same order as doClick: armed before pressed on the way down, and pressed cleared
            // before armed on the way up.
            model.setArmed(true);
            model.setPressed(true);
        }
        else
        {
            model.setPressed(false);
            model.setArmed(false);
        }

        if (!isDisposed())
        {
            // Focus is requested only on press, and only when re-requesting is globally enabled or
            // the button lacks focus.
            if (pressed && (FOCUS_REREQUEST_ENABLED || !hasFocus()))
                requestFocus(false, FOCUS_REREQUEST_ENABLED);

            repaint();
        }
        // Updated even on a disposed button, so the next space release still sees the latest press
        // state.
        pressedFlag = pressed;
    }

    public void stopTimer()
    {
        // Stops ticking but leaves autoRepeat set, so the next press can start repeating again
        // through fireStateChanged.
        if (repeatTimer != null)
        {
            timerRunning = false;
            repeatTimer.stop();
        }
    }

    /**
     * @return Returns the tick length in millisec. for internal timer.
    */
    public int getDelay()
    {
        return timerDelay;
    }

    /**
     * Sets timer's tick in millisec.
     * @param millisec Tick.
    */
    public void setDelay(int millisec)
    {
        // Zero is allowed and negatives throw; a live timer takes the new tick at once.
        if (millisec < 0)
            throw new IllegalArgumentException("Invalid delay: " + millisec); // NON-NLS

        this.timerDelay = millisec;
        if (repeatTimer != null)
            repeatTimer.setDelay(millisec);
    }

    /**
     * @return Returns the length of initial timer's delay in millisec.
    */
    public int getInitialDelay()
    {
        return initialDelay;
    }

    /**
     * Sets the length of initial timer's delay in millisec.
     * @param millisec Length.
    */
    public void setInitialDelay(int millisec)
    {
        // Same rule as setDelay, applied to the pause before the first repeat.
        if (millisec < 0)
            throw new IllegalArgumentException("Invalid initial delay: " + millisec); // NON-NLS

        this.initialDelay = millisec;
        if (repeatTimer != null)
            repeatTimer.setInitialDelay(millisec);
    }

    /**
     * @return Returns true if auto repeatable.
    */
    public boolean isAutoRepeat()
    {
        return autoRepeat;
    }

    /**
     * When setAutoRepeat(true) is called, the ActionListener.actionPerformed(e)
     * method is not called one time only, but is called until setAutoRepeat(false)
     * is called or the component is released.
     * @param auto true puts component in auto repeat mode.
     * @see #isAutoRepeat
    */
    public void setAutoRepeat(boolean auto)
    {
        // Toggling to the current value does nothing.
        if (autoRepeat != auto)
        {
            autoRepeat = auto;
            if (auto)
            {
                if (repeatTimer == null)
                {
                    // The timer is built once with the current delays and kept for later toggles;
                    // this button receives its ticks in actionPerformed.
                    repeatTimer = new Timer(getDelay(), this);
                    repeatTimer.setInitialDelay(getInitialDelay());
                    repeatTimer.setRepeats(true);
                }

                // Only a timer that is already running is restarted; otherwise repeating begins on
                // the next press seen by fireStateChanged.
                if (repeatTimer.isRunning())
                {
                    timerRunning = true;
                    repeatTimer.restart();
                }
            }
            else
            {
                // Disabling marks the repeat as stopped before halting the timer, so a tick
                // already queued fires nothing.
                timerRunning = false;
                repeatTimer.stop();
            }
        }
    }

    protected void fireStateChanged()
    {
        // With auto-repeat on, every state change decides whether repeating runs.
        if (repeatTimer != null && isAutoRepeat())
        {
            ButtonModel model = getModel();
            // Repeating requires the button to be enabled and the model to be both pressed and
            // armed, so dragging off a pressed button stops it.
            if (isEnabled() && model.isPressed() && model.isArmed())
            {
                // Set before firing so that a listener calling stopTimer or setAutoRepeat(false)
                // during the first action clears it, and the restart below is skipped.
                timerRunning = true;
                fireActionPerformed(null);
                if (timerRunning)
                    repeatTimer.restart();
            }
            else
            {
                // Any other state, such as a release or a disarm, stops the repeat.
                timerRunning = false;
                if (repeatTimer.isRunning())
                    repeatTimer.stop();
            }
        }
        
        Object[] listenerList = this.listenerList.getListenerList();
        // One ChangeEvent is created lazily and reused for every notification until dispose clears
        // it.
        changeEvent = changeEvent == null ?
                new ChangeEvent(this) : changeEvent;

        // Same backward pair walk as fireActionPerformed, filtered to ChangeListener entries, with
        // the same debug-only logging.
        for(int i = listenerList.length - 2; i >= 0; i -= 2)
        {
            if (listenerList[i] != null && listenerList[i] == ChangeListener.class)
            {
                try
                {
                    ((ChangeListener)listenerList[i + 1]).stateChanged(changeEvent);
                } catch(Throwable e)
                {
                    if (Env.DEBUG) PGUIUtilities.log(1, "", e);
                }
            }
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        // Only ticks from this button's own timer count; other sources are ignored. A tick fires
        // only while the repeat is active and the button is enabled.
        if (e.getSource() == repeatTimer)
        {
            if (timerRunning && isEnabled())
                fireActionPerformed(null);
        }
    }

    public void dispose()
    {
        // Runs once; a second call finds the button disposed and does nothing.
        if (!isDisposed())
        {
            // The timer is stopped and unhooked first, so no tick can fire an action during or
            // after disposal.
            if (repeatTimer != null)
            {
                timerRunning = false;
                repeatTimer.stop();
                repeatTimer.removeActionListener(this);
                repeatTimer = null;
            }

            // Clearing through the setter also clears the controller's copy and fires a property
            // change.
            setLinkedAction(null);

            // The button owns the cached disabled images, so it disposes them here; icons set from
            // outside are not disposed.
            if (disabledCachedIcon != null) {
                disabledCachedIcon.dispose();
            }
            disabledCachedIcon = null;

            if (disabledCachedSelectedIcon != null) {
                disabledCachedSelectedIcon.dispose();
            }
            disabledCachedSelectedIcon = null;

            // Removes the controller from the model without clearing the model's owner, unlike
            // setModel.
            if (model != null)
            {
                model.removeChangeListener(buttonController);
                model.removeActionListener(buttonController);
            }
            
            if (buttonController != null)
            {
                // Clearing the controller's target cuts its reference back to this button.
                buttonController.setTarget(null);
            }
            buttonController = null;
            
            changeEvent = null;
            // The model is nulled only after the superclass dispose, so model access during that
            // call still works.
            super.dispose();
            model = null;
        }
    }

    /* Gets the image bounds.
     * @param image The image to get bounds for.
     * @return The image bounds, or null for the pressed background image
     * while the button is not pressed.
     */
    public Rectangle getImageBounds(Image image)
    {
        Rectangle imageRect = null;
        // Every image known to the button, and any unknown image, gets the superclass bounds; the
        // only special case is the pressed background image.
        if (image == defaultIcon)
        {
            imageRect = super.getImageBounds(image);
        }
        else
        if (image == pressedIcon)
        {
            imageRect = super.getImageBounds(image);
        }
        else
        if (image == disabledIcon)
        {
            imageRect = super.getImageBounds(image);
        }
        else
        if (image == selectedIcon)
        {
            imageRect = super.getImageBounds(image);
        }
        else
        if (image == disabledSelectedIcon)
        {
            imageRect = super.getImageBounds(image);
        }
        else
        if (image == pressedBackgroundImage)
        {
            // The pressed background image has bounds only while the model is pressed, and null
            // otherwise.
            if (getModel().isPressed())
                imageRect = super.getImageBounds(image);
        }
        else
            imageRect = super.getImageBounds(image);
        
        return imageRect;
    }

    public String getBackgroundImageKey()
    {
        return backgroundImageKey;
    }
    
    public String getPressedBackgroundImageKey()
    {
        return pressedBackgroundImageKey;
    }

    public Rectangle getTextRect()
    {
        // Assumes the installed UI is a ButtonUI; with no UI, an empty 0x0 rectangle at the origin
        // is returned instead.
        ButtonUI ui = (ButtonUI) getUI();
        if (ui != null)
            return ui.getTextRect(this);

        return Rectangle.getRectangle(0, 0, 0, 0);
    }

    public Rectangle getIconRect()
    {
        // Same delegation and empty fallback as getTextRect, for the icon area.
        ButtonUI ui = (ButtonUI) getUI();
        if (ui != null)
            return ui.getIconRect(this);

        return Rectangle.getRectangle(0, 0, 0, 0);
    }

    public Rectangle getTextIconRect()
    {
        // Same delegation and empty fallback, for the combined text and icon area.
        ButtonUI ui = (ButtonUI) getUI();
        if (ui != null)
            return ui.getTextIconRect(this);

        return Rectangle.getRectangle(0, 0, 0, 0);
    }
}
