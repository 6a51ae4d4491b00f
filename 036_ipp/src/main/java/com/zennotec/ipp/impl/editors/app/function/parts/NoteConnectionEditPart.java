package com.zennotec.ipp.impl.editors.app.function.parts;

/**
 * The empty override below means none of the policies from ConnectionEditPart get installed.
 */
public class NoteConnectionEditPart extends ConnectionEditPart {

    @Override
    protected void createEditPolicies() {
        // no edit policies are installed
    }
}
