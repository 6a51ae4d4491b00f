package com.zalnoren.mgui;

/**
 * A window; when created without an owner, the current PDesktop instance is used as owner.
 */

public class PWindow extends AbstractWindow {

    /**
     * With no owner given, the shared environment's current desktop becomes the owner.
     */
    public PWindow() {
        super(Env.getShared().getCurrentDesktop());
    }

    public PWindow(AbstractWindow owner) {
        super(owner);
    }
    
    public PWindow(AbstractWindow owner, PLayeredPane pane) {
        super(owner, pane);
    }
}
