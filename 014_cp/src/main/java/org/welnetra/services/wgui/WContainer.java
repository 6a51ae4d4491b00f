/*
 * Lays out child widgets in an HTML table inside a div styled by the model: one row per model row,
 * one cell per model column, and each cell draws every added widget placed at that row and column.
 * Adding a widget makes the container its parent, so a change of the child redraws the whole grid.
 */
package org.welnetra.services.wgui;

import java.util.Vector;

/**
 * A grid of widgets laid out by its model: a table with the model's rows and columns.
 */
public class WContainer extends WComponent {

    private final ContainerModel model;
    private final Vector cells = new Vector();

    public WContainer(int componentId, String instanceId, ContainerModel model) {
        super(componentId, instanceId);
        this.model = model;
    }

    public void addComponent(WComponent component, int row, int col) {
        cells.addElement(new Object[] {component, Integer.valueOf(row), Integer.valueOf(col)});
        // With the parent set, a change of the child marks this container with CHANGE_OPTIONS and
        // queues it instead of the child, and a child without page aliases uses the container's.
        component.parent = this;
        changed(CHANGE_OPTIONS);
    }

    public void render(StringBuffer out, String sessionId) {
        out.append("<div");
        renderAttributes(out, sessionId);
        String css = model.toCss();
        if (css.length() > 0) out.append(" style=\"").append(css).append('"');
        out.append("><table cellspacing=\"0\" cellpadding=\"0\">");
        Measure[] rows = model.getRows();
        Measure[] cols = model.getCols();
        for (int r = 0; r < rows.length; r++) {
            out.append("<tr");
            if (rows[r] != null && rows[r].isSet()) out.append(" style=\"height:").append(rows[r].toCss()).append('"');
            out.append('>');
            for (int c = 0; c < cols.length; c++) {
                out.append("<td");
                if (cols[c] != null && cols[c].isSet()) out.append(" style=\"width:").append(cols[c].toCss()).append('"');
                out.append('>');
                // Each cell scans the whole list, so widgets at one position are drawn in the
                // order they were added, and a position outside the model's rows or columns is
                // never drawn.
                for (int i = 0; i < cells.size(); i++) {
                    Object[] cell = (Object[]) cells.elementAt(i);
                    if (((Integer) cell[1]).intValue() == r && ((Integer) cell[2]).intValue() == c) {
                        ((WComponent) cell[0]).render(out, sessionId);
                    }
                }
                out.append("</td>");
            }
            out.append("</tr>");
        }
        out.append("</table></div>");
    }

    public void release() {
        super.release();
        cells.removeAllElements();
    }
}
