/*
 * Adds a scene panel on top of NamedControlFrameComposite, keeping its layout and refresh
 * unchanged.
 */
package com.zennotec.ipp.parameters.controlframes;

import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.objects.IOperation;

import org.eclipse.swt.widgets.Composite;

public class SceneComposite extends NamedControlFrameComposite {

    protected CTextField sceneText;

    public SceneComposite(Composite parent, IOperation operation) {
        super(parent, operation);
    }

    /**
     * Both overrides only call the superclass version, so behaviour matches the base composite.
     */
    @Override
    protected void createLeftComposite(Composite parent) {
        super.createLeftComposite(parent);
    }

    @Override
    protected void updateData() {
        super.updateData();
    }
 

}
