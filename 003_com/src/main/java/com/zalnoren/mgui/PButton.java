package com.zalnoren.mgui;

import com.zalnoren.mgui.gfx.Image;

/**
 * A "push" button that can be pressed to trigger some action.
 * Default functionality is like default <code>AbstractButton</code>.
 * 
 * @see AbstractButton
 */

public class PButton extends AbstractButton {

    /**
     * Creates a button without text and icon.
     * @see AbstractButton
     */

    public PButton() {
        this(null, null);
    }

    /**
     * Creates a button with an icon.
     * @see AbstractButton
     */

    public PButton(Image icon) {
        this(null, icon);
    }

    /**
     * Creates a button with text.
     * @see AbstractButton
     */

    public PButton(String text) {
        this(text, null);
    }

    /**
     * Creates a button where properties are taken from the Action supplied.
     */

    public PButton(Action action) {
        // Text and icon are taken from the action before it is linked. A null action gives a
        // button with no text and no icon.
        this(action == null ? null : action.getText(),
            action == null ? null : action.getIcon());
        setLinkedAction(action);
    }

    /**
     * Creates a button with initial text and icon.
     * @see AbstractButton
     */

    public PButton(String text, Image icon) {
        this(text, icon, null, null, null);
    }

    /**
     * Creates a button with initial text, icon and hints.
     */

    public PButton(String text, Image icon, Image pressedIcon, String command, String tip) {
        // isCreated stays false while the model, init and UI are set up, and becomes true only
        // after updateUI.
        isCreated = false;
        setModel(new ButtonModelImpl());
        init(text, icon, pressedIcon, command, tip);
        updateUI();
        isCreated = true;
    }

    public void updateUI() {
        // The superclass runs first. The UI is then looked up for this component, which depends on
        // getUIKey.
        super.updateUI();
        setUI(LookAndFeel.getLFUI(this));
    }

    /**
     * Returns the UIKey for the <code>PButton</code> which is <code>"ButtonUI"</code>.
     */

    public String getUIKey() {
        if (uiKey == null) {
            uiKey = "ButtonUI";
        }
        return uiKey;
    }

}
