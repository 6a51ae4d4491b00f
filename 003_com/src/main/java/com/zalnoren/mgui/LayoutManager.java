/*
 * Sizes and arranges a PComponent's children: register or remove children with constraints, query
 * minimum, preferred and maximum sizes, invalidate cached state, then lay out.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.gfx.Dimension;

public interface LayoutManager {

    public void addLayoutComponent(PComponent component, Object constraints);

    public void removeLayoutComponent(PComponent component);

    public Dimension getMinimumLayoutSize(PComponent parent);

    public Dimension getPreferredLayoutSize(PComponent parent);

    public Dimension getMaximumLayoutSize(PComponent parent);

    public void invalidateLayout(PComponent parent);

    public void layout(PComponent parent);

}
