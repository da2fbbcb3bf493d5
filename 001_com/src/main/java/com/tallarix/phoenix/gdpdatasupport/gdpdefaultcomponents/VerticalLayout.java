package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible components of a container from top to bottom, each at its
 * preferred height, with a gap between them, centred across the width. The
 * anchor places the stack in the height (CENTER or TOP).
 */
public class VerticalLayout implements LayoutManager
{
    private static final int CENTER = 0;
    private static final int TOP = 1;

    private int vgap;
    private int anchor;

    /**
     * Stacks the components from the top, centred across the width.
     * @param vgap the gap between components
     */
    public VerticalLayout(int vgap)
    {
        this(vgap, CENTER, TOP);
    }

    /**
     * @param vgap the gap between components
     * @param alignment CENTER, the only alignment
     * @param anchor CENTER or TOP
     */
    public VerticalLayout(int vgap, int alignment, int anchor)
    {
        this.vgap = vgap;
        this.anchor = anchor;
    }

    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        return layoutSize(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return layoutSize(parent, false);
    }

    private Dimension layoutSize(Container parent, boolean preferred)
    {
        synchronized (parent.getTreeLock())
        {
            int width = 0;
            int height = 0;
            int visible = 0;
            for (Component c : parent.getComponents())
            {
                if (c.isVisible())
                {
                    Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                    width = Math.max(width, d.width);
                    height += d.height;
                    visible++;
                }
            }
            if (visible > 1)
            {
                height += (visible - 1) * vgap;
            }
            Insets insets = parent.getInsets();
            return new Dimension(width + insets.left + insets.right,
                                 height + insets.top + insets.bottom);
        }
    }

    public void layoutContainer(Container parent)
    {
        synchronized (parent.getTreeLock())
        {
            Insets insets = parent.getInsets();
            int width = parent.getWidth() - insets.left - insets.right;
            int height = parent.getHeight() - insets.top - insets.bottom;
            int stackHeight = layoutSize(parent, true).height - insets.top - insets.bottom;

            int y = insets.top;
            if (anchor == CENTER)
            {
                y += (height - stackHeight) / 2;
            }

            for (Component c : parent.getComponents())
            {
                if (!c.isVisible())
                {
                    continue;
                }
                Dimension d = c.getPreferredSize();
                int w = Math.min(d.width, width);
                int x = insets.left + (width - w) / 2;
                c.setBounds(x, y, w, d.height);
                y += d.height + vgap;
            }
        }
    }
}
