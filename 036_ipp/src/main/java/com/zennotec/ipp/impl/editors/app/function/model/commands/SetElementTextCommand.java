/*
 * Changes the name of one input or output element and lets it be undone and redone. A caller picks
 * the target through one of the two setChild overloads; if both are set, only the input element is
 * changed, and if neither is set, execute does nothing. Undo and redo reuse execute by moving the
 * last captured name into newValue. For example, with name "X" and new text "Y", execute records
 * "X" and sets "Y". Undo then records "Y" and restores "X", and redo sets "Y" again.
 */
package com.zennotec.ipp.impl.editors.app.function.model.commands;

import com.zennotec.ipp.impl.editors.app.function.model.INElement;
import com.zennotec.ipp.impl.editors.app.function.model.OUTElement;

import org.eclipse.gef.commands.Command;

/**
 * This command is used to modify elements text.
 */
public class SetElementTextCommand extends Command {

    // ================================================================================
    // ========= F I E L D S ==========================================================
    // ================================================================================
    String oldValue;

    String newValue = null;
    INElement inChild = null;
    OUTElement outChild = null;

    // ================================================================================
    // ================================================================================
    // ================================================================================

    public SetElementTextCommand(String value) {
        super("Set New Text");
        newValue = value;
    }

    public void setChild(INElement child) {
        inChild = child;
    }

    public void setChild(OUTElement child) {
        outChild = child;
    }

    /**
     * The current name is captured just before it is overwritten, so oldValue always holds the
     * text that the next undo or redo must put back.
     */
    public void execute() {
        if (inChild != null) {
            oldValue = inChild.getName();
            inChild.setName(newValue);
        } else if (outChild != null) {
            oldValue = outChild.getName();
            outChild.setName(newValue);
        }
    }

    /**
     * Swaps the roles of the two values: execute records the text being replaced, so undo and redo
     * can alternate any number of times.
     */
    public void undo() {
        newValue = oldValue;
        execute();
    }

    public void redo() {
        // after undo, oldValue holds the text that was undone
        newValue = oldValue;
        execute();
    }
}
