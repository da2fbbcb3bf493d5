/*
 * Lays out components in a grid like GridLayout, but each column is as wide as its widest
 * component and each row as tall as its tallest. gridSize gives the row and column counts, and
 * measure fills the per-column widths and per-row heights. layoutSize adds up those sizes plus
 * gaps and insets to get the preferred and minimum sizes. layoutContainer measures again, shares
 * the difference from the preferred size between rows and columns, then places components row by
 * row.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;

/**
 * A grid layout whose columns and rows are not all the same size: each column
 * is as wide as its widest component and each row as high as its tallest, and
 * extra space is shared out in proportion. Rows and columns are counted as in
 * GridLayout: when rows is more than 0, the number of columns follows from it
 * and the number of components.
 */
public class ResizableGridLayout extends GridLayout
{
    public ResizableGridLayout(int rows, int cols, int hgap, int vgap)
    {
        super(rows, cols, hgap, vgap);
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        return layoutSize(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return layoutSize(parent, false);
    }

    public void layoutContainer(Container parent)
    {
        synchronized (parent.getTreeLock())
        {
            int ncomponents = parent.getComponentCount();
            if (ncomponents == 0)
            {
                // An empty container has no grid to place and would give a zero row or column
                // count below.
                return;
            }
            // grid[0] is the number of rows and grid[1] the number of columns; the arrays are
            // sized to match.
            int[] grid = gridSize(ncomponents);
            int[] widths = new int[grid[1]];
            int[] heights = new int[grid[0]];
            measure(parent, widths, heights, true);

            Insets insets = parent.getInsets();
            Dimension pd = preferredLayoutSize(parent);
            // Extra space is negative when the parent is smaller than its preferred size, so cells
            // then shrink in the same proportions.
            int extraW = parent.getWidth() - pd.width;
            int extraH = parent.getHeight() - pd.height;
            int sumW = sum(widths);
            int sumH = sum(heights);
            for (int c = 0; c < widths.length; c++)
            {
                // Each column gets extra space in proportion to its width, so widths 40 and 60
                // with extraW 50 become 60 and 90. Integer division can leave a few pixels unused.
                // If every column is empty, the space is split evenly.
                widths[c] += sumW == 0 ? extraW / widths.length : extraW * widths[c] / sumW;
            }
            for (int r = 0; r < heights.length; r++)
            {
                heights[r] += sumH == 0 ? extraH / heights.length : extraH * heights[r] / sumH;
            }

            int y = insets.top;
            for (int r = 0; r < heights.length; r++)
            {
                int x = insets.left;
                for (int c = 0; c < widths.length; c++)
                {
                    // Components fill the grid row by row, so a short last row leaves its trailing
                    // cells empty, but their columns still advance x.
                    int i = r * widths.length + c;
                    if (i < ncomponents)
                    {
                        // Sizes are clamped at 0 because a large negative share of extra space can
                        // push a width or height below zero.
                        parent.getComponent(i).setBounds(x, y, Math.max(widths[c], 0), Math.max(heights[r], 0));
                    }
                    x += widths[c] + getHgap();
                }
                y += heights[r] + getVgap();
            }
        }
    }

    private Dimension layoutSize(Container parent, boolean preferred)
    {
        synchronized (parent.getTreeLock())
        {
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount();
            if (ncomponents == 0)
            {
                return new Dimension(insets.left + insets.right, insets.top + insets.bottom);
            }
            int[] grid = gridSize(ncomponents);
            int[] widths = new int[grid[1]];
            int[] heights = new int[grid[0]];
            measure(parent, widths, heights, preferred);
            // Gaps are counted only between cells, so n columns add n - 1 horizontal gaps.
            return new Dimension(
                    insets.left + insets.right + sum(widths) + (widths.length - 1) * getHgap(),
                    insets.top + insets.bottom + sum(heights) + (heights.length - 1) * getVgap());
        }
    }

    // the number of rows and columns, counted as GridLayout counts them
    private int[] gridSize(int ncomponents)
    {
        int nrows = getRows();
        int ncols = getColumns();
        if (nrows > 0)
        {
            // Rows win when both are set; for example, 7 components in 3 rows give (7 + 2) / 3 = 3
            // columns. In the else branch the column count is above 0, because GridLayout rejects
            // zero rows together with zero columns.
            ncols = (ncomponents + nrows - 1) / nrows;
        }
        else
        {
            nrows = (ncomponents + ncols - 1) / ncols;
        }
        return new int[] { nrows, ncols };
    }

    private void measure(Container parent, int[] widths, int[] heights, boolean preferred)
    {
        for (int i = 0; i < parent.getComponentCount(); i++)
        {
            // Row and column come from the same row-major index as in layoutContainer, using the
            // column count held in widths.length.
            int r = i / widths.length;
            int c = i % widths.length;
            Component comp = parent.getComponent(i);
            Dimension d = preferred ? comp.getPreferredSize() : comp.getMinimumSize();
            widths[c] = Math.max(widths[c], d.width);
            heights[r] = Math.max(heights[r], d.height);
        }
    }

    private static int sum(int[] values)
    {
        int total = 0;
        for (int value : values)
        {
            total += value;
        }
        return total;
    }
}
