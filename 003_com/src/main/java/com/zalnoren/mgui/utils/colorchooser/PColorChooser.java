package com.zalnoren.mgui.utils.colorchooser;

import com.zalnoren.mgui.AbstractTitlePane;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Action;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PDialog;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.gfx.Color;

/**
 * A <code>PColorChooser</code> dialog is a dialog
 * that allows the end user to select a color choice. 
 * It provides controls for rapid selection and 
 * manipulation of a set of different types of
 * color spaces.
 * <p>
 * The <code>PColorChooser</code> is a <code>PDialog</code>
 * that displays a <code>PColorChooserPanel</code> component. 
 * The <code>PColorChooserPanel</code> is a set of GUI 
 * components that support color selection.
 * <p>
 * This color chooser allows the user to specify colors 
 * by either using RGB or HSL notations. For example, 
 * a typical red, green, blue color model allows the 
 * user to specify a color by specifying how much red, 
 * green and blue should contribute to the color.
 *<p>
 * <b>Note: </b> If the result of the <code>showDialog()</code>
 * method is not null, the dialog <code>PColorChooser</code>
 * instance has to be disposed by the programmer it calling 
 * the method <code>dispose()</code>.
 *
 * @see PColorChooserPanel
 */
public class PColorChooser extends PDialog {

    /**
     * The color chooser panel that displays in
     * the dialog.
     */
    PColorChooserPanel cc;

    /**
     * Determines whether the OK button is pressed.
     */
    boolean isOK = false;

    /**
     * The Action for OK button.
     */
    Action ok;

    /**
     * The Action for Cancel button.
     */
    Action cancel;


    /**
     * Constructs a <code>PColorChooser</code> instance. 
     * The instance uses the specified owner to determine 
     * its parent frame and it has the specified title.
     * The color chooser dialog is not resizable.
     *
     * @param owner The owner of this dialog.
     * @param title The title of the dialog.
     */
    public PColorChooser(PComponent owner, String title) {
        // With no owner the current desktop is the parent. A window owner is used directly, and
        // any other owner is replaced by its enclosing window. A null title becomes "Color
        // Chooser".
        super(owner == null ? Env.getShared().getCurrentDesktop() :
              (owner instanceof AbstractWindow) ? (AbstractWindow)owner :
              (AbstractWindow)PGUIUtilities.getWindow(owner), title == null ? "Color Chooser" : title, true);
        cc = new PColorChooserPanel();
        // The title pane may be absent; then ok and cancel stay null and no button listeners are
        // added. Action 1 is OK and action 0 is Cancel.
        AbstractTitlePane atp = getTitlePane();
        if (atp != null) {
            ok = atp.getButtonAction(1);
            cancel = atp.getButtonAction(0);
        }

        if (ok != null) {
            ok.addActionListener(this);
        }
        if (cancel != null) {
            cancel.addActionListener(this);
        }
        getContentPane().add(cc);
        setResizable(false);
    }


    /**
     * Returns the <code>PColorChooserPanel</code> component 
     * that is displayed in the dialog.
     *
     * @return The <code>PColorChooserPanel</code> added 
     * on this dialog.
     */
    public PColorChooserPanel getPanel() {
        return cc;
    }


    /**
     * Popups the color chooser dialog. The dialog is shown using 
     * estimated location on the screen and has the given title,
     * or <code>"Color Chooser"</code> if the title is null.
     * <p>
     * The user can choose OK or Cancel button
     * to leave the dialog. If OK is pressed the 
     * picked color will be returned, otherwise null 
     * object is returned.
     *
     * @param title The title of the dialog.
     * @param ck The initially selected color.
     *
     * @see #estimateLocation
     * @see #setTitle
     *
     * @return The picked color.
     */
    public Color showDialog(String title, Color ck) {
        setTitle(title == null ? "Color Chooser" : title);
        cc.setColor(ck);
        // The flag is cleared before each showing, so an OK from an earlier showing is not
        // returned.
        isOK = false;
        pack();
        estimateLocation();
        setVisible(true);
        // The result is read as soon as setVisible returns. It is null unless OK was pressed.
        return isOK ? cc.getColor() : null;
    }


    /**
     * {@inheritDoc}
     */
    public void actionPerformed(ActionEvent e) {
        // The dialog's own handling runs before the OK and Cancel checks.
        super.actionPerformed(e);
        Object target = e.getSource();
        if (target == ok) {
            // Only OK hides the dialog here; Cancel only clears the flag.
            isOK = true;
            setVisible(false);
        } else if (target == cancel) { 
            isOK = false;
        }
    }


    /**
     * See the specification in <code>PDialog</code>.
     */
    public void dispose() {
        // A dialog that is already disposed is left alone, so repeated calls do nothing.
        if (isDisposed() || isDisposed() ){
            return;
        }
        
        cc = null;
        if (ok != null) {
            ok.removeActionListener(this);
        }
        if (cancel != null) {
            cancel.removeActionListener(this);
        }
        ok = null;
        cancel = null;
        super.dispose();
    }


    /**
     * Indicates whether the user clicks OK button in 
     * the color chooser dialog. This method is useful 
     * in conjunction with the <code>showDialog</code> and 
     * allows establishes the notion of whether the user cancelled 
     * the dialog
     * 
     * @return true if the user has pressed the OK button.
     */
    public boolean isOK() {
        return isOK;
    }
}
