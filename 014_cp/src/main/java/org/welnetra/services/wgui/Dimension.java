package org.welnetra.services.wgui;

/**
 * A pair of measures: x and y of a position, or width and height of a size.
 */
public class Dimension {

    private final Measure x;
    private final Measure y;

    public Dimension(Measure x, Measure y) {
        this.x = x;
        this.y = y;
    }

    public Measure getX() {
        return x;
    }

    public Measure getY() {
        return y;
    }
}
