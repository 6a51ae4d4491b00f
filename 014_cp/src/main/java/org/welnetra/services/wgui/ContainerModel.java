package org.welnetra.services.wgui;

/**
 * The layout of a container: position, size, the heights of its rows and the widths of its columns.
 */
public class ContainerModel {

    private final Dimension position;
    private final Dimension size;
    private final Measure[] rows;
    private final Measure[] cols;
    private String overflow = null;

    public ContainerModel(Dimension position, Dimension size, Measure[] rows, Measure[] cols) {
        this.position = position;
        this.size = size;
        this.rows = rows;
        this.cols = cols;
    }

    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }

    public Measure[] getRows() {
        return rows;
    }

    public Measure[] getCols() {
        return cols;
    }

    /**
     * @return the CSS of the container's position, size and overflow
     */
    public String toCss() {
        StringBuffer s = new StringBuffer();
        append(s, "left", position.getX());
        append(s, "top", position.getY());
        if (position.getX().isSet() || position.getY().isSet()) s.append("position:relative;");
        append(s, "width", size.getX());
        append(s, "height", size.getY());
        if (overflow != null) s.append("overflow:").append(overflow).append(';');
        return s.toString();
    }

    static void append(StringBuffer s, String name, Measure m) {
        if (m != null && m.isSet()) s.append(name).append(':').append(m.toCss()).append(';');
    }
}
