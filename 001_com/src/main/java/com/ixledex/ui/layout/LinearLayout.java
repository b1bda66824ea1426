package com.ixledex.ui.layout;

import com.ixledex.camera.Viewport;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

/**
 * Grid layout that rewrites each child's gridX and gridY from its index before every resolve, so
 * positions set on children by hand do not survive. Spans are left as they are.
 */
public final class LinearLayout
        extends GridLayout
{
    private Orientation orientation;


    //----------------------------------------------------------------------------------------------------------------

    /**
     * Creates a new, default (horizontal) <code>LinearLayout.</code>
     */
    public LinearLayout ()
    {
        this(Orientation.horizontal);
    }

    /**
     * Creates a new <code>LinearLayout</code> using the specified orientation.
     *
     * @param orientation
     *     The orientation for the <code>LinearLayout</code>.
     */
    public LinearLayout (Orientation orientation)
    {
        this.setOrientation(orientation);
    }


    //----------------------------------------------------------------------------------------------------------------
    /**
     * "Resolves" the child components of the specified <code>Panel</code> using the supplied constraints to determine their positions and sizes.
     * <br>The <code>Panel</code> viewport is adjusted to accomodate the <code>Panel</code> preferred/minimum size, if necessary.
     *
     * @param panel
     *     The <code>Panel</code>.
     */
    @Override
    public final void resolve (Panel panel)
    {
        // Must run first, because the grid pass reads the positions assigned here.
        this.applyOrientation(panel);
        super.resolve(panel);
    }

    /**
     * "Resolves" the child components of the specified <code>Panel</code> using the supplied constraints to return
     * the minimum viewport <em>(width × height)</em> for the <code>Panel</code>.
     * <br>The <code>Panel</code>'s viewport is not adjusted.
     *
     * @param panel
     *     The <code>Panel</code>.
     * @param outViewport
     *     The <code>Viewport</code> instance which will be assigned the minimum viewport <em>(width × height)</em> for the <code>Panel</code>.
     */
    @Override
    public final void resolveMinViewport (Panel panel, Viewport outViewport)
    {
        this.applyOrientation(panel);
        super.resolveMinViewport(panel, outViewport);
    }


    /**
     * Arranges the <code>Components</code> of the specified <code>Panel</code> using the orientation of the <code>LinearLayout</code>.
     *
     * @param panel
     *     The <code>Panel</code>.
     */
    private final void applyOrientation (Panel panel)
    {
        // Fix grid params
        int numWidgets = panel.getNumWidgets();
        // Every non-null child gets a cell, hidden ones included. A hidden child between visible
        // ones therefore leaves a zero-sized column or row, and a null entry leaves a gap the same
        // way.
        for (int i = 0; i < numWidgets; i++)
        {
            Widget widget;
            if ((widget = panel.getWidget(i)) != null)
            {
                Constraint constraint = widget.getConstraint();
                // orientation must not be null here, since a switch on a null enum throws
                // NullPointerException. Any orientation not listed keeps the existing positions.
                switch (this.orientation)
                {
                    case horizontal:
                    {
                        constraint.gridX = i;
                        constraint.gridY = 0;
                    } break;
                    case horizontalLeft:
                    {
                        // Reversed order; e.g. 3 children get columns 2, 1 and 0.
                        constraint.gridX = numWidgets - 1 - i;
                        constraint.gridY = 0;
                    } break;
                    case vertical:
                    {
                        constraint.gridX = 0;
                        constraint.gridY = i;
                    } break;
                    case verticalDown:
                    {
                        constraint.gridX = 0;
                        constraint.gridY = numWidgets - 1 - i;
                    } break;
                    default:
                        break;
                }
            }
        }
    }


    public final void setOrientation (Orientation orientation)
    {
        this.orientation = orientation;
    }

    public final Orientation getOrientation ()
    {
        return this.orientation;
    }
}
