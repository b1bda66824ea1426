/*
 * Lays out a panel's visible child widgets on a grid of columns and rows given by each widget's
 * Constraint, keeping per-column and per-row working data in static arrays of DecodeScratch.
 * resolve first scans the children for the occupied grid range and the span widths and heights
 * they use, then calls prepareGrid to size and reset the arrays. Next it grows column and row
 * sizes to meet preferred sizes, narrowest spans first, and spreads leftover or missing panel
 * space by weight within any recorded max sizes. Finally it places each child in its cells by
 * anchor and sizes the panel. resolveMinViewport repeats only the first stages and reports the
 * summed minimum sizes.
 */
package com.ixledex.ui.layout;

import app.engine.DecodeScratch;

import com.ixledex.camera.Viewport;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

/**
 * Holds no instance fields; every value a call works on lives in its local variables or in the
 * static DecodeScratch arrays, so the array contents after a call reflect only the most recent
 * grid prepared.
 */
public class GridLayout implements ILayout
{
    /**
     * Makes the column arrays (indexBufferA, indexBufferC, floatBufferA, intBufferE) hold at least
     * cols entries and the row arrays (indexBufferB, indexBufferD, floatBufferB, intBufferF) at
     * least rows entries, with the used range cleared. It must run before each layout pass reads
     * the arrays, since otherwise sizes, caps and weights from the previous panel would leak in.
     */
    private static void prepareGrid (int cols, int rows)
    {
        //-------------------------------------------------------------------------------------
        // Prepare grid calculations
        //-------------------------------------------------------------------------------------

        {
            // Freshly allocated Java arrays are zero-filled, so after growth indexBufferC starts
            // at 0 instead of Integer.MAX_VALUE; the cap logic below treats both 0 and
            // Integer.MAX_VALUE as no cap, so either start gives the same result.
            if (DecodeScratch.sizeIndexA < cols) {
                DecodeScratch.indexBufferA = new int [cols];
                DecodeScratch.indexBufferC = new int [cols];
                DecodeScratch.floatBufferA = new float [cols];
                DecodeScratch.intBufferE = new int [cols];
                // The recorded capacity lets a later, smaller grid reuse these arrays; entries
                // past cols keep stale values but are never read, because every loop below stays
                // inside the normalized column range.
                DecodeScratch.sizeIndexA = cols;
            }
            else {
                // Only the first cols entries are reset; intBufferE is skipped because resolve
                // rewrites each of its used entries with column offsets before reading them.
                for (int col = 0; col < cols; col++) {
                    DecodeScratch.indexBufferA[col] = 0;
                    // Integer.MAX_VALUE marks a column for which no widget has yet recorded a max
                    // width.
                    DecodeScratch.indexBufferC[col] = Integer.MAX_VALUE;
                    DecodeScratch.floatBufferA[col] = 0;
                }
            }
        }
        {
            // Same growth-or-reset rule as for columns, applied to the row arrays with rows
            // entries.
            if (DecodeScratch.sizeIndexB < rows) {
                DecodeScratch.indexBufferB = new int [rows];
                DecodeScratch.indexBufferD = new int [rows];
                DecodeScratch.floatBufferB = new float [rows];
                DecodeScratch.intBufferF = new int [rows];
                DecodeScratch.sizeIndexB = rows;
            }
            else {
                for (int row = 0; row < rows; row++) {
                    DecodeScratch.indexBufferB[row] = 0;
                    DecodeScratch.indexBufferD[row] = Integer.MAX_VALUE;
                    DecodeScratch.floatBufferB[row] = 0;
                }
            }
        }
    }

    /**
     * "Resolves" the child components of the specified {@link Panel}, using the
     * {@link Constraint} of {@link Widget}s to determine their locations and
     * sizes on screen.
     *
     * The size on screen of the {@link Panel} is then set from the resolved
     * grid size and its viewport border.
     *
     * @param panel
     *     The {@link Panel}.
     */
    @Override
    public void resolve (Panel panel)
    {
        //-----------------------------------------------------------------
        // Function globals
        //-----------------------------------------------------------------

        synchronized (panel)
        {
            // The instance supplies the temporary vectors and sizes used for the anchor offsets
            // below, while the grid arrays themselves are reached as static fields.
            DecodeScratch cache = DecodeScratch.getInstance();

            // Counts and counters
            int numWidgets = panel.getNumWidgets();
            // Stay 0 when no child is visible, so the panel size at the end then comes from its
            // preferred size and borders alone.
            int gridCols = 0;
            int gridRows = 0;
            int fillWidth;
            int fillHeight;
            // Seeded with extreme values so the first visible widget replaces each bound; the max
            // side starts at -Integer.MAX_VALUE.
            int minGridX = Integer.MAX_VALUE;
            int maxGridX = -Integer.MAX_VALUE;
            int minGridWidth = Integer.MAX_VALUE;
            int maxGridWidth = -Integer.MAX_VALUE;
            int minGridY = Integer.MAX_VALUE;
            int maxGridY = -Integer.MAX_VALUE;
            int minGridHeight = Integer.MAX_VALUE;
            int maxGridHeight = -Integer.MAX_VALUE;

            // Borders
            int viewportBorderWidth = panel.getViewportBorderWidth();
            int viewportBorderHeight = panel.getViewportBorderHeight();

            // Calculated sizes
            int maxWidthAdjust = MathFunc.max(panel.getMaxWidth() - viewportBorderWidth, 0);
            int maxHeightAdjust = MathFunc.max(panel.getMaxHeight() - viewportBorderHeight, 0);
            // totalGridWidth is the sum of minimum column widths clamped to the target width,
            // while totalGridWidthPreferred is the sum after fill space is shared and is what sets
            // the panel width.
            int totalGridWidth = 0;
            int totalGridHeight = 0;
            int totalGridWidthPreferred = 0;
            int totalGridHeightPreferred = 0;

            //--------------------------------------------------------------------------------
            // If panel has children, continue
            //--------------------------------------------------------------------------------

            if (numWidgets > 0)
            {
                //----------------------------------------------------------------------------
                // Compute grid parameters
                //----------------------------------------------------------------------------

                int adjustedPWidth = MathFunc.max(panel.getPreferredWidth(), panel.getWidthOnScreen()) - viewportBorderWidth;
                int adjustedPHeight = MathFunc.max(panel.getPreferredHeight(), panel.getHeightOnScreen()) - viewportBorderHeight;
                int numActive = 0;
                {
                    // First scan finds the occupied grid range and the smallest and largest spans.
                    // Null slots and widgets that are not visible are skipped here and in every
                    // later pass, so they claim no cells.
                    for (int i = 0; i < numWidgets; i++)
                    {
                        Widget widget;
                        if ((widget = panel.getWidget(i)) != null)
                        {
                            if (widget.isVisibleHerited())
                            {
                                numActive++;
                                Constraint constraint = widget.getConstraint();
                                int wPos = constraint.gridX;
                                int hPos = constraint.gridY;
                                minGridX = MathFunc.min(minGridX, wPos);
                                // Last column a widget covers; gridX 2 with gridWidth 3 covers
                                // columns 2 to 4, so 4 is the candidate.
                                maxGridX = MathFunc.max(maxGridX, wPos + constraint.gridWidth - 1);
                                minGridWidth = MathFunc.min(minGridWidth, constraint.gridWidth);
                                maxGridWidth = MathFunc.max(maxGridWidth, constraint.gridWidth);
                                minGridY = MathFunc.min(minGridY, hPos);
                                maxGridY = MathFunc.max(maxGridY, hPos + constraint.gridHeight - 1);
                                minGridHeight = MathFunc.min(minGridHeight, constraint.gridHeight);
                                maxGridHeight = MathFunc.max(maxGridHeight, constraint.gridHeight);
                            }
                        }
                    }
                }
                // With no visible widget every grid step is skipped, the arrays are left as they
                // were, and only the panel size block below runs.
                if (numActive > 0)
                {
                    // Grid coordinates are normalized by minGridX and minGridY, so array index =
                    // gridX - minGridX; widgets at gridX 2 to 4 give three columns indexed 0 to 2.
                    gridCols = maxGridX - minGridX + 1;
                    gridRows = maxGridY - minGridY + 1;

                    //------------------------------------------------------------------------
                    // Prepare arrays for storing grid calculations.
                    //
                    // MinGridWidth is the smallest # of columns any widget contains.
                    // All calculations for minGridWidth are finished before moving onto
                    // minGridWidth+1 and so on.
                    //------------------------------------------------------------------------

                    prepareGrid(gridCols, gridRows);

                    //------------------------------------------------------------------------
                    // Calculate minimum grid row/col sizes.
                    //------------------------------------------------------------------------

                    for (int wCell = minGridWidth; wCell <= maxGridWidth; wCell++)
                    {
                        // Passes run by span width from narrowest to widest, so single-column
                        // widgets set column sizes first and wider widgets add only what their
                        // spanned columns still lack. Each visible widget is handled in exactly
                        // one pass, the one matching its gridWidth; span widths with no widget
                        // just do nothing.
                        for (int j = 0; j < numWidgets; j++)
                        {
                            Widget widget;
                            if ((widget = panel.getWidget(j)) != null)
                            {
                                if (widget.isVisibleHerited())
                                {
                                    Constraint constraint = widget.getConstraint();

                                    // Only handle cells of current grid width in this pass
                                    if (constraint.gridWidth == wCell)
                                    {
                                        int startingCol = constraint.gridX - minGridX;
                                        float weightX = constraint.weightX;
                                        short numCols = constraint.gridWidth;
                                        // The widget's preferred width is its demand on its
                                        // columns; its max width becomes a column cap below.
                                        int min = widget.getPreferredWidth();
                                        int max = widget.getMaxWidth();

                                        // Check how much space is left; subtract out the column sizes
                                        // that have cells covered by this one.
                                        int remSpace = min;
                                        float wtotal = 0;
                                        // remSpace is how far the spanned columns fall short of
                                        // the preferred width, and wtotal sums their weights so
                                        // far. For example preferred 100 over columns already 40,
                                        // 0 and 0 gives remSpace 60.
                                        for (int w = 0; w < numCols; ++w)
                                        {
                                            remSpace -= DecodeScratch.indexBufferA[startingCol + w];
                                            wtotal += DecodeScratch.floatBufferA[startingCol + w];
                                        }

                                        // Even split of the full preferred width used when no
                                        // weights exist: 100 over 3 columns gives toAdd 33 and
                                        // leftOver 1.
                                        int toAdd = min / numCols;
                                        int leftOver = min - toAdd * numCols;
                                        int remSpaceLeft = remSpace;

                                        // Redistribute based on weights and constraints
                                        for (int w = 0; w < numCols; ++w)
                                        {
                                            // A remSpace of zero or less means the spanned columns
                                            // already fit the widget, so sizes and caps stay put
                                            // and only weights may still be recorded.
                                            if (remSpace > 0)
                                            {
                                                // With no weights each column is raised to at least
                                                // its even share of the whole preferred width, the
                                                // first getting the remainder: 100 over 3 empty
                                                // columns gives 34, 33, 33. The max keeps columns
                                                // that are already wider.
                                                if (wtotal == 0)
                                                {
                                                    // Handle case where there are no weights (0/0).
                                                    // Spread evenly across columns.
                                                    DecodeScratch.indexBufferA[startingCol + w] =
                                                        MathFunc.max(
                                                            DecodeScratch.indexBufferA[startingCol + w],
                                                            toAdd + (w == 0 ? leftOver : 0));
                                                }
                                                else
                                                {
                                                    // Shortfall shared by weight with truncation:
                                                    // remSpace 60 with weights 0.5, 0.25, 0.25 gives 30,
                                                    // 15 and 15; what truncation loses stays in
                                                    // remSpaceLeft.
                                                    int sp = (int)(remSpace * DecodeScratch.floatBufferA[startingCol + w] / wtotal);
                                                    remSpaceLeft -= sp;
                                                    DecodeScratch.indexBufferA[startingCol + w] += sp;
                                                }
                                                // A cap of 0 counts as unset and takes this widget's
                                                // max width; otherwise the smaller of the existing
                                                // cap and this max is kept. A widget with max width
                                                // 0 therefore resets the cap to 0, which acts as no
                                                // cap later.
                                                DecodeScratch.indexBufferC[startingCol + w] = DecodeScratch.indexBufferC[startingCol + w] != 0 ?
                                                    MathFunc.min(DecodeScratch.indexBufferC[startingCol + w], max) : max;
                                            }
                                            // Weights are recorded only in the narrowest-span
                                            // pass, so widgets with wider spans never change
                                            // column weights. A weightX of 1 over 2 columns gives
                                            // each at least 0.5.
                                            if (wCell == minGridWidth)
                                            {
                                                DecodeScratch.floatBufferA[startingCol + w] = MathFunc.max(
                                                    DecodeScratch.floatBufferA[startingCol + w], weightX / numCols);
                                            }
                                        }
                                        // Truncation leftover goes to the first spanned column:
                                        // 100 over three equal weights gives 33 each, so
                                        // remSpaceLeft is 1 and the first column ends at 34.
                                        if (remSpace > 0 && wtotal != 0 && remSpaceLeft != 0)
                                        {
                                            // Assign any leftover space (from rounding) to the first column
                                            DecodeScratch.indexBufferA[startingCol] += remSpaceLeft;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Same narrowest-first pass for rows, using preferred and max heights, weightY
                    // and the row arrays indexBufferB, indexBufferD and floatBufferB.
                    for (int hCell = minGridHeight; hCell <= maxGridHeight; hCell++)
                    {
                        for (int j = 0; j < numWidgets; j++)
                        {
                            Widget widget;
                            if ((widget = panel.getWidget(j)) != null)
                            {
                                if (widget.isVisibleHerited())
                                {
                                    Constraint constraint = widget.getConstraint();
                                    if (constraint.gridHeight == hCell)
                                    {
                                        int startingRow = constraint.gridY - minGridY;
                                        float weightY = constraint.weightY;
                                        short numRows = constraint.gridHeight;
                                        int min = widget.getPreferredHeight();
                                        int max = widget.getMaxHeight();

                                        // remSpace is the rows' shortfall against the preferred
                                        // height, which is shared evenly or by weight exactly as
                                        // for columns.
                                        int remSpace = min;
                                        float wtotal = 0;
                                        for (int h = 0; h < numRows; ++h)
                                        {
                                            remSpace -= DecodeScratch.indexBufferB[startingRow + h];
                                            wtotal += DecodeScratch.floatBufferB[startingRow + h];
                                        }

                                        int toAdd = min / numRows;
                                        int leftOver = min - toAdd * numRows;
                                        int remSpaceLeft = remSpace;
                                        for (int h = 0; h < numRows; ++h)
                                        {
                                            if (remSpace > 0)
                                            {
                                                if (wtotal == 0)
                                                {
                                                    DecodeScratch.indexBufferB[startingRow + h] =
                                                        MathFunc.max(DecodeScratch.indexBufferB[startingRow + h], toAdd +
                                                            (h == 0 ? leftOver : 0));
                                                }
                                                else
                                                {
                                                    int sp = (int)(remSpace * DecodeScratch.floatBufferB[startingRow + h] / wtotal);
                                                    remSpaceLeft -= sp;
                                                    DecodeScratch.indexBufferB[startingRow + h] += sp;
                                                }
                                                // Row cap follows the same rule as for columns: 0
                                                // counts as unset, otherwise the smaller max height
                                                // is kept.
                                                DecodeScratch.indexBufferD[startingRow + h] = DecodeScratch.indexBufferD[startingRow + h] != 0 ?
                                                    MathFunc.min(DecodeScratch.indexBufferD[startingRow + h], max) : max;
                                            }
                                            // Row weights, like column weights, come only from
                                            // widgets with the smallest row span.
                                            if (hCell == minGridHeight)
                                            {
                                                DecodeScratch.floatBufferB[startingRow + h] = MathFunc.max(
                                                    DecodeScratch.floatBufferB[startingRow + h], weightY /
                                                        numRows);
                                            }
                                        }
                                        if (remSpace > 0 && wtotal != 0 && remSpaceLeft != 0)
                                        {
                                            DecodeScratch.indexBufferB[startingRow] += remSpaceLeft;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //------------------------------------------------------------------------
                    // Calculate total grid size, then distribute any remaining space
                    //------------------------------------------------------------------------

                    {
                        // Sums the minimum column widths and their weights to find how much space
                        // is left to share.
                        float weightTotalX = 0;
                        for (int w = 0; w < gridCols; w++)
                        {
                            totalGridWidth += DecodeScratch.indexBufferA[w];
                            weightTotalX += DecodeScratch.floatBufferA[w];
                        }
                        // fillWidth is target minus content: 240 - 200 gives 40 to hand out. A
                        // negative value means columns must shrink, and totalGridWidth is then
                        // clamped to the target.
                        if ((fillWidth = adjustedPWidth - totalGridWidth) < 0)
                        {
                            totalGridWidth = adjustedPWidth;
                        }
                        // Without weights or with zero fill the minimum widths stand, and
                        // fillWidth stays as leftover space that moves the grid by anchor below.
                        if (weightTotalX != 0 && fillWidth != 0)
                        {
                            int usedSpace = 0;

                            for (int w = 0; w < gridCols; w++)
                            {
                                if (DecodeScratch.floatBufferA[w] > 0)
                                {
                                    // Share of the fill by weight: fill 100 with weights 1 and 3
                                    // gives 25 and 75.
                                    int space = (int)(fillWidth * DecodeScratch.floatBufferA[w] / weightTotalX);
                                    // A real cap is positive and not Integer.MAX_VALUE; the share
                                    // is cut so the column won't pass it. A column at 100 with cap
                                    // 150 and share 75 gets only 50.
                                    if (DecodeScratch.indexBufferC[w] > 0 && DecodeScratch.indexBufferC[w] != Integer.MAX_VALUE)
                                    {
                                        space += DecodeScratch.indexBufferA[w];
                                        space = MathFunc.min(space, DecodeScratch.indexBufferC[w]) - DecodeScratch.indexBufferA[w];
                                    }
                                    // With negative fill a column is shrunk at most to zero, never
                                    // below.
                                    if (DecodeScratch.indexBufferA[w] + space < 0)
                                    {
                                        space = -DecodeScratch.indexBufferA[w];
                                    }
                                    DecodeScratch.indexBufferA[w] += space;
                                    usedSpace += space;
                                }
                            }
                            // Space held back by caps or truncation is offered again from the last
                            // column to the first. In the example above 25 remains: the second
                            // column, at its cap of 150, gets 0, and the first, with no cap, gets
                            // 25.
                            if ((fillWidth -= usedSpace) != 0)
                            {
                                for (int i = gridCols - 1; i >= 0; i--)
                                {
                                    // Only columns with a positive size and a positive weight take
                                    // part in this second round.
                                    if (DecodeScratch.indexBufferA[i] > 0)
                                    {
                                        if (DecodeScratch.floatBufferA[i] > 0)
                                        {
                                            int space = fillWidth;
                                            // Here only a positive cap is tested;
                                            // Integer.MAX_VALUE still leaves space unchanged,
                                            // since adding the column width and taking the minimum
                                            // with it returns the same value.
                                            if (DecodeScratch.indexBufferC[i] > 0)
                                            {
                                                space += DecodeScratch.indexBufferA[i];
                                                space = MathFunc.min(space, DecodeScratch.indexBufferC[i]) - DecodeScratch.indexBufferA[i];
                                            }
                                            DecodeScratch.indexBufferA[i] += space;
                                            // Stops once the fill is used up; if every weighted
                                            // column is at its cap, fillWidth keeps the unspent
                                            // rest, which feeds the anchor offset below.
                                            if ((fillWidth -= space) == 0)
                                            {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    {
                        // Same total, fill and two-round distribution for rows, using heights, row
                        // weights and row caps.
                        float weightTotalY = 0;
                        for (int w = 0; w < gridRows; w++)
                        {
                            totalGridHeight += DecodeScratch.indexBufferB[w];
                            weightTotalY += DecodeScratch.floatBufferB[w];
                        }
                        // fillHeight is the target height minus the summed minimum row heights; if
                        // negative, rows shrink and totalGridHeight is clamped to the target.
                        if ((fillHeight = adjustedPHeight - totalGridHeight) < 0)
                        {
                            totalGridHeight = adjustedPHeight;
                        }
                        if (weightTotalY != 0 && fillHeight != 0)
                        {
                            int usedSpace = 0;

                            for (int h = 0; h < gridRows; h++)
                            {
                                if (DecodeScratch.floatBufferB[h] > 0)
                                {
                                    int space = (int)(fillHeight * DecodeScratch.floatBufferB[h] / weightTotalY);
                                    if (DecodeScratch.indexBufferD[h] > 0 && DecodeScratch.indexBufferD[h] != Integer.MAX_VALUE)
                                    {
                                        space += DecodeScratch.indexBufferB[h];
                                        space = MathFunc.min(space, DecodeScratch.indexBufferD[h]) - DecodeScratch.indexBufferB[h];
                                    }
                                    if (DecodeScratch.indexBufferB[h] + space < 0)
                                    {
                                        space = -DecodeScratch.indexBufferB[h];
                                    }
                                    DecodeScratch.indexBufferB[h] += space;
                                    usedSpace += space;
                                }
                            }
                            // Unspent height after capped weighted shares is offered again from
                            // the last row to the first.
                            if ((fillHeight -= usedSpace) != 0)
                            {
                                for (int i = gridRows - 1; i >= 0; i--)
                                {
                                    if (DecodeScratch.indexBufferB[i] > 0)
                                    {
                                        if (DecodeScratch.floatBufferB[i] > 0)
                                        {
                                            int space = fillHeight;
                                            if (DecodeScratch.indexBufferD[i] > 0)
                                            {
                                                space += DecodeScratch.indexBufferB[i];
                                                space = MathFunc.min(space, DecodeScratch.indexBufferD[i]) - DecodeScratch.indexBufferB[i];
                                            }
                                            DecodeScratch.indexBufferB[i] += space;
                                            if ((fillHeight -= space) == 0)
                                            {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //------------------------------------------------------------------------
                    // Pre-calculate cell positions
                    //------------------------------------------------------------------------

                    for (int w = 0; w < gridCols; w++)
                    {
                        // Prefix sums give each column's starting offset: widths 40, 60, 30 give
                        // starts 0, 40, 100, and totalGridWidthPreferred ends at 130.
                        DecodeScratch.intBufferE[w] = totalGridWidthPreferred;
                        totalGridWidthPreferred += DecodeScratch.indexBufferA[w];
                    }
                    for (int h = 0; h < gridRows; h++)
                    {
                        DecodeScratch.intBufferF[h] = totalGridHeightPreferred;
                        totalGridHeightPreferred += DecodeScratch.indexBufferB[h];
                    }

                    //------------------------------------------------------------------------
                    // Grid offsets (based on the panel's anchor)
                    //------------------------------------------------------------------------

                    panel.getConstraint().anchor.getCenteringOffset(cache.tmpVec2, cache.tmpSize1.set(fillWidth, fillHeight), cache.tmpSize2.set(0, 0));
                    // The panel's anchor is given the leftover fill (fillWidth by fillHeight) and
                    // a zero-size inner area, and its offset result is truncated to int; when the
                    // fill was fully spent both sizes are zero.
                    int gridWOffset = (int)cache.tmpVec2.x;
                    int gridHOffset = (int)cache.tmpVec2.y;

                    //------------------------------------------------------------------------
                    // Position all widgets
                    //------------------------------------------------------------------------

                    for (int j = 0; j < numWidgets; ++j)
                    {
                        Widget widget;
                        if ((widget = panel.getWidget(j)) != null)
                        {
                            if (widget.isVisibleHerited())
                            {
                                Constraint constraint = widget.getConstraint();
                                // Normalized cell indices, matching those used to build the column
                                // and row arrays.
                                int wPos = constraint.gridX - minGridX;
                                int hPos = constraint.gridY - minGridY;
                                // Cell area is the sum of the sizes of every column and row the
                                // widget spans.
                                int geoWidth = 0;
                                int geoHeight = 0;
                                for (int i = 0; i < constraint.gridWidth; i++)
                                {
                                    geoWidth += DecodeScratch.indexBufferA[wPos + i];
                                }
                                for (int i = 0; i < constraint.gridHeight; i++)
                                {
                                    geoHeight += DecodeScratch.indexBufferB[hPos + i];
                                }

                                int width, height;

                                // Widgets only fill their cells if their constraint allows it
                                width = constraint.fillWidth ? geoWidth : MathFunc.min(widget.getPreferredWidth(), geoWidth);

                                // Apply max sizes
                                if (widget.getMaxWidth() > 0)
                                {
                                    // Width is the whole cell when fillWidth is set, otherwise
                                    // preferred width limited to the cell; a positive max width
                                    // then caps it. A cell of 120 with preferred 80 and no fill
                                    // gives 80; with fill and max 100 it gives 100.
                                    width = MathFunc.min(width, widget.getMaxWidth());
                                }

                                // Height follows the same rule: whole cell with fillHeight, else
                                // preferred height limited to the cell, then capped by a positive
                                // max height.
                                height = constraint.fillHeight ? geoHeight : MathFunc.min(widget.getPreferredHeight(), geoHeight);
                                if (widget.getMaxHeight() > 0)
                                {
                                    height = MathFunc.min(height, widget.getMaxHeight());
                                }
                                // Cell origin from the prefix sums computed above.
                                int posWidth = DecodeScratch.intBufferE[wPos];
                                int posHeight = DecodeScratch.intBufferF[hPos];
                                cache.tmpSize3.set(geoWidth, geoHeight);
                                cache.tmpSize4.set(width, height);
                                // The widget's own anchor gives an offset for its width and height
                                // inside its cell area; the location adds cell origin, grid offset
                                // and this offset.
                                constraint.anchor.getCenteringOffset(cache.tmpVec1, cache.tmpSize3, cache.tmpSize4);
                                widget.setLocation(
                                    (int)(posWidth + gridWOffset + cache.tmpVec1.x),
                                    (int)(posHeight + gridHOffset + cache.tmpVec1.y));
                                widget.setSizeOnScreen(width, height);
                            }
                        }
                    }
                }
            }

            //--------------------------------------------------------------------------------
            // Set panel size
            //--------------------------------------------------------------------------------

            {
                // Clamps to the max size less border only when that space is positive.
                if (maxWidthAdjust > 0)
                {
                    totalGridWidthPreferred = MathFunc.min(totalGridWidthPreferred, maxWidthAdjust);
                    totalGridWidth = MathFunc.min(totalGridWidth, maxWidthAdjust);
                }
                if (maxHeightAdjust > 0)
                {
                    totalGridHeightPreferred = MathFunc.min(totalGridHeightPreferred, maxHeightAdjust);
                    totalGridHeight = MathFunc.min(totalGridHeight, maxHeightAdjust);
                }

                // Border is added back so the size covers grid and border.
                int parentPreferredWidth = totalGridWidthPreferred + viewportBorderWidth;
                int parentPreferredHeight = totalGridHeightPreferred + viewportBorderHeight;

                Panel parent;
                // A panel with no widget slots at all and a parent that has a layout is not
                // resized here. A panel whose slots exist but are all hidden still falls through
                // and gets its preferred size, since its grid totals stay 0.
                boolean absolute = numWidgets == 0 && (parent = panel.getParent()) != null && parent.getLayout() != null;

                // The panel has been resolved so let's set it now
                if (!absolute)
                {
                    // The panel is never set smaller than its preferred size.
                    panel.setSizeOnScreen(
                        MathFunc.max(panel.getPreferredWidth(), parentPreferredWidth),
                        MathFunc.max(panel.getPreferredHeight(), parentPreferredHeight));
                }
            }
        }
    }


    /**
     * "Resolves" the child components of the specified <code>Panel</code> using the supplied constraints
     * to return the minimum viewport <em>(width × height)</em> for the <code>Panel</code>.
     * <br>The <code>Panel</code>'s viewport is not adjusted.
     *
     * @param panel
     *     The <code>Panel</code>.
     * @param outViewport
     *     The <code>Viewport</code> instance which will be assigned the minimum viewport <em>(width × height)</em> for the <code>Panel</code>.
     */
    @Override
    public void resolveMinViewport (Panel panel, Viewport outViewport)
    {
        //--------------------------------------------------------------------------------
        // Function globals
        //--------------------------------------------------------------------------------

        synchronized (panel)
        {
            DecodeScratch.getInstance();

            // Counts and counters
            int numWidgets = panel.getNumWidgets();
            // Stay 0 when no child is visible, so the output viewport is then 0 by 0.
            int totalGridWidth = 0;
            int totalGridHeight = 0;
            int minGridX = Integer.MAX_VALUE;
            int maxGridX = -Integer.MAX_VALUE;
            int minGridWidth = Integer.MAX_VALUE;
            int maxGridWidth = -Integer.MAX_VALUE;
            int minGridY = Integer.MAX_VALUE;
            int maxGridY = -Integer.MAX_VALUE;
            int minGridHeight = Integer.MAX_VALUE;
            int maxGridHeight = -Integer.MAX_VALUE;

            //--------------------------------------------------------------------
            // If panel has children, continue
            //--------------------------------------------------------------------

            if (numWidgets > 0)
            {
                // Calculate grid parameters
                int numActive = 0;
                {
                    // Same scan as in resolve for the occupied grid range and span bounds of
                    // visible widgets.
                    for (int i = 0; i < numWidgets; ++i)
                    {
                        Widget widget;
                        if ((widget = panel.getWidget(i)) != null)
                        {
                            if (widget.isVisibleHerited())
                            {
                                numActive++;
                                Constraint constraint = widget.getConstraint();
                                int wPos = constraint.gridX;
                                int hPos = constraint.gridY;
                                minGridX = MathFunc.min(minGridX, wPos);
                                maxGridX = MathFunc.max(maxGridX, wPos + constraint.gridWidth - 1);
                                minGridWidth = MathFunc.min(minGridWidth, constraint.gridWidth);
                                maxGridWidth = MathFunc.max(maxGridWidth, constraint.gridWidth);
                                minGridY = MathFunc.min(minGridY, hPos);
                                maxGridY = MathFunc.max(maxGridY, hPos + constraint.gridHeight - 1);
                                minGridHeight = MathFunc.min(minGridHeight, constraint.gridHeight);
                                maxGridHeight = MathFunc.max(maxGridHeight, constraint.gridHeight);
                            }
                        }
                    }
                }
                if (numActive > 0)
                {
                    // Prepare arrays for storing grid calculations.
                    int gridW = maxGridX - minGridX + 1;
                    int gridH = maxGridY - minGridY + 1;

                    // Resets the same shared arrays resolve uses, overwriting any column and row
                    // data a prior resolve left there.
                    prepareGrid(gridW, gridH);

                    // gridHeight is the same array as indexBufferA, the per-column sizes, and
                    // gridWidth is indexBufferB, the per-row sizes.
                    int[] gridHeight = DecodeScratch.indexBufferA;
                    int[] gridWidth = DecodeScratch.indexBufferB;

                    // Calculate minimum grid row/col sizes

                    for (int wCell = minGridWidth; wCell <= maxGridWidth; wCell++)
                    {
                        // Same narrowest-first pass as in resolve, but max sizes are not read and
                        // no caps are recorded.
                        for (int j = 0; j < numWidgets; ++j)
                        {
                            Widget widget;
                            if ((widget = panel.getWidget(j)) != null)
                            {
                                if (widget.isVisibleHerited())
                                {
                                    Constraint constraint = widget.getConstraint();
                                    if (constraint.gridWidth == wCell)
                                    {
                                        int startingCol = constraint.gridX - minGridX;
                                        float weightX = constraint.weightX;
                                        short numCols = constraint.gridWidth;
                                        // The preferred width is the only demand; there is no max
                                        // width and no fill.
                                        int min = widget.getPreferredWidth();

                                        // Check how much space is left; subtract out the column sizes
                                        // that have cells covered by this one.
                                        int remSpace = min;
                                        float wtotal = 0;
                                        for (int w = 0; w < numCols; ++w)
                                        {
                                            remSpace -= gridHeight[startingCol + w];
                                            wtotal += DecodeScratch.floatBufferA[startingCol + w];
                                        }
                                        // Even split for columns without weights: 100 over 3 gives
                                        // 33 and a remainder of 1 for the first.
                                        int toAdd = min / numCols;
                                        int leftOver = min - toAdd * numCols;
                                        int remSpaceLeft = remSpace;
                                        for (int w = 0; w < numCols; ++w)
                                        {
                                            if (remSpace > 0)
                                            {
                                                if (wtotal == 0)
                                                {
                                                    // Handle case where there are no weights (0/0).
                                                    // Spread evenly across columns.
                                                    gridHeight[startingCol + w] =
                                                        MathFunc.max(gridHeight[startingCol + w], toAdd +
                                                            (w == 0 ? leftOver : 0));
                                                }
                                                else
                                                {
                                                    int sp = (int)(remSpace * DecodeScratch.floatBufferA[startingCol + w] / wtotal);
                                                    remSpaceLeft -= sp;
                                                    gridHeight[startingCol + w] += sp;
                                                }
                                            }
                                            if (wCell == minGridWidth)
                                            {
                                                DecodeScratch.floatBufferA[startingCol + w] = MathFunc.max(
                                                    DecodeScratch.floatBufferA[startingCol + w],
                                                    weightX / numCols);
                                            }
                                        }
                                        // Truncation leftover goes to the first spanned column,
                                        // written through indexBufferA, the array gridHeight
                                        // refers to.
                                        if (remSpace > 0 && wtotal != 0 && remSpaceLeft != 0)
                                        {
                                            DecodeScratch.indexBufferA[startingCol] += remSpaceLeft;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Same row pass, raising row sizes in gridWidth to meet preferred heights.
                    for (int hCell = minGridHeight; hCell <= maxGridHeight; hCell++)
                    {
                        for (int j = 0; j < numWidgets; ++j)
                        {
                            Widget widget;
                            if ((widget = panel.getWidget(j)) != null)
                            {
                                if (widget.isVisibleHerited())
                                {
                                    Constraint constraint = widget.getConstraint();
                                    if (constraint.gridHeight == hCell)
                                    {
                                        int startingRow = constraint.gridY - minGridY;
                                        float weightY = constraint.weightY;
                                        short numRows = constraint.gridHeight;
                                        int min = widget.getPreferredHeight();

                                        int remSpace = min;
                                        float wtotal = 0;
                                        for (int h = 0; h < numRows; ++h)
                                        {
                                            remSpace -= gridWidth[startingRow + h];
                                            wtotal += DecodeScratch.floatBufferB[startingRow + h];
                                        }
                                        // Even split for rows without weights, the first row
                                        // taking the remainder.
                                        int toAdd = min / numRows;
                                        int leftOver = min - toAdd * numRows;
                                        int remSpaceLeft = remSpace;
                                        for (int h = 0; h < numRows; ++h)
                                        {
                                            if (remSpace > 0)
                                            {
                                                if (wtotal == 0)
                                                {
                                                    gridWidth[startingRow + h] =
                                                        MathFunc.max(gridWidth[startingRow + h], toAdd + (h == 0 ? leftOver : 0));
                                                }
                                                else
                                                {
                                                    int sp = (int)(remSpace * DecodeScratch.floatBufferB[startingRow + h] / wtotal);
                                                    remSpaceLeft -= sp;
                                                    gridWidth[startingRow + h] += sp;
                                                }
                                            }
                                            if (hCell == minGridHeight)
                                            {
                                                DecodeScratch.floatBufferB[startingRow + h] = MathFunc.max(
                                                    DecodeScratch.floatBufferB[startingRow + h], weightY / numRows);
                                            }
                                        }
                                        if (remSpace > 0 && wtotal != 0 && remSpaceLeft != 0)
                                        {
                                            DecodeScratch.indexBufferB[startingRow] += remSpaceLeft;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Calculate total grid size

                    for (int w = 0; w < gridW; w++)
                    {
                        // Minimum size is the plain sum of minimum column widths and row heights;
                        // no fill, anchor offset or viewport border is added here.
                        totalGridWidth += gridHeight[w];
                    }
                    for (int h = 0; h < gridH; h++)
                    {
                        totalGridHeight += gridWidth[h];
                    }
                }
            }

            // Set minimum sizes
            outViewport.set(0, 0, totalGridWidth, totalGridHeight);
        }
    }
}
