package org.welnetra.services.wgui;

/**
 * A length: a value in pixels or in percent. The default measure has no value (the browser
 * decides).
 */
public class Measure {

    public static final int PIXEL = 1;
    public static final int PERCENT = 2;

    private final int value;
    private final int unit;

    public Measure() {
        this(-1, PIXEL);
    }

    public Measure(int value, int unit) {
        this.value = value;
        this.unit = unit;
    }

    public boolean isSet() {
        return value >= 0;
    }

    /**
     * @return the CSS length, e.g. "82px" or "25%", or null when not set
     */
    public String toCss() {
        if (!isSet()) return null;
        return value + (unit == PERCENT ? "%" : "px");
    }
}
