package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * Implementation of DisplayedView.TABLE_CELL for paragraph-like
 * Elements whose children are rendered by inline child views.
 * Also implements TableCellView.
 */
public class CellView extends ParagraphView implements TableCellView
{
    /**
     * Stays null for cells that use only default parameters. The TableCellView getters then report
     * the defaults: start column -1, spans 1, width specs -1, and not a percentage.
     */
    private CellViewSettings settings;

    /**
     * Creates a CellView for the specified Element and Style.
     *
     * @param element The Element for which a CellView should be created.
     * @param style The Style used by this CellView.
     */
    public CellView(Element element, Style style)
    {
        super(element, style);
    }

    public void initView(
        ViewParameters customViewParameters,
        ViewParameters startLabelParameters, Style startLabelStyle,
        ViewParameters endLabelParameters, Style endLabelStyle,
        StyledViewFactory factory)
    {
        // Settings are allocated only when some parameter departs from those defaults: a positive
        // width, a non-negative proportional width or start column, or a span above 1.
        if (customViewParameters.width > 0 ||
            customViewParameters.proportionalWidth >= 0 ||
            customViewParameters.startColumn >= 0 ||
            customViewParameters.columnSpan > 1 ||
            customViewParameters.rowSpan > 1) {

            settings = new CellViewSettings(
                customViewParameters.width,
                customViewParameters.widthIsPercent,
                customViewParameters.proportionalWidth,
                customViewParameters.startColumn,
                customViewParameters.columnSpan,
                customViewParameters.rowSpan
            );
        }

        // The cell settings are recorded first, then the inherited initView runs with the same
        // parameters.
        super.initView(
            customViewParameters,
            startLabelParameters, startLabelStyle,
            endLabelParameters, endLabelStyle,
            factory
        );
    }

    // -----------------------------------------------------------------------
    // TableCellView
    // -----------------------------------------------------------------------

    public int getStartColumn()
    {
        return (settings == null ? -1 : settings.startColumn);
    }

    public int getColumnSpan()
    {
        return (settings == null ? 1 : settings.columnSpan);
    }

    public int getRowSpan()
    {
        return (settings == null ? 1 : settings.rowSpan);
    }

    public int getWidthSpec1()
    {
        return (settings == null ? -1 : settings.widthSpec1);
    }

    public boolean isWidthSpec1Percent()
    {
        return (settings == null ? false : settings.widthSpec1IsPercent);
    }

    public int getWidthSpec2()
    {
        return (settings == null ? -1 : settings.widthSpec2);
    }

    public int getDisplay()
    {
        return DisplayedView.TABLE_CELL;
    }

    /**
     * Returns <code>false</code>.
     *
     * @return <tt>false</tt>.
     */
    public boolean isInlineDisplay()
    {
        return false;
    }
}
