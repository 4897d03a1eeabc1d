package com.obdelio.xmleditapp.xhtml.table;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleSpecsBase;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmleditapp.tableedit.SpanHelper;

import java.awt.Color;

public class StyleSpecsImpl extends StyleSpecsBase implements TableAttributeNames
{
    // `frame' values.
    private static final int FRAME_VOID   = 0;
    private static final int FRAME_ABOVE  = 1;
    private static final int FRAME_BELOW  = 2;
    private static final int FRAME_HSIDES = 3;
    private static final int FRAME_VSIDES = 4;
    private static final int FRAME_LHS    = 5;
    private static final int FRAME_RHS    = 6;
    private static final int FRAME_BOX    = 7;
    private static final int FRAME_BORDER = 8; // same as FRAME_BOX

    // `rules' values.
    private static final int RULES_NONE   = 0;
    private static final int RULES_GROUPS = 1;
    private static final int RULES_ROWS   = 2;
    private static final int RULES_COLS   = 3;
    private static final int RULES_ALL    = 4;

    private static class ColGroup
    {
	public int first; // first column, 0-based
	public int span;
	public String width = null;
	public String align = null;
	public String valign = null;
    }

    private static final class ColSubgroup extends ColGroup
    {
	public ColGroup group;
    }

    // Attributes on which the style of table elements depends,
    // as (element name, attribute name) pairs.
    //
    protected static final String[] DEPENDENCIES =
    {
	"table", "border",
	"table", "frame",
	"table", "rules",
	"thead", "align",
	"thead", "valign",
	"tfoot", "align",
	"tfoot", "valign",
	"tbody", "align",
	"tbody", "valign",
	"tr", "align",
	"tr", "valign",
	"td", "align",
	"td", "valign",
	"td", "colspan",
	"td", "rowspan",
	"th", "align",
	"th", "valign",
	"th", "colspan",
	"th", "rowspan"
    };

    private Color borderColor;
    private Color noBorderColor;
    private int rowGroupSpan;
    private int cellRowWithinGroup;
    private Element rowContainer; // for current table cell
    private ColGroup[] colGroups = new ColGroup[0];
    private int colGroupCount;
    private ColSubgroup[] colSubgroups = new ColSubgroup[0];
    private int colSubgroupCount;
    private SpanHelper spanHelper = new SpanHelper();
    private int cellColumn;
    private ColSubgroup cellColSubgroup;

    private StyleValue borderTopColorValue =
	StyleValue.createColor(Color.black);
    private StyleValue borderBottomColorValue =
	StyleValue.createColor(Color.black);
    private StyleValue borderLeftColorValue =
	StyleValue.createColor(Color.black);
    private StyleValue borderRightColorValue =
	StyleValue.createColor(Color.black);
    private StyleValue textAlignValue =
	StyleValue.createIdentifier(33);
    private StyleValue verticalAlignValue =
	StyleValue.createIdentifier(36);
    private StyleValue rowSpanValue =
	StyleValue.createNumber(1.0);
    private StyleValue columnSpanValue =
	StyleValue.createNumber(1.0);
    private StyleValue widthValue =
	StyleValue.createDimension(1.0, "*");

    public StyleSpecsImpl(
	StyledViewFactory factory, Color borderColor, Color noBorderColor)
    {
	this.borderColor = borderColor;
	this.noBorderColor = noBorderColor;

	if (factory != null) {
	    // DEPENDENCIES holds flat (element, attribute) pairs, so its length must stay even.
	    for (int i = 0; i < DEPENDENCIES.length; i += 2) {
		factory.addDependency(
		    null,
		    DEPENDENCIES[i], Namespace.NONE,
		    DEPENDENCIES[i+1]);
	    }
	}
    }

    protected StyleSpecsImpl(Color borderColor, Color noBorderColor)
    {
	this(null, borderColor, noBorderColor);
    }

    protected boolean isTableName(String name)
    {
	return "table".equals(name);
    }

    /**
     * Only inOutSpecs[0] is filled. The return value is the number of specs used, 1 or 0.
     */
    public int findStyleSpec(Element element, StyleSpec[] inOutSpecs)
    {
	String name = element.getLocalName();

	if (name.equals("td") || name.equals("th")) {
	    if (addCellStyle(element, inOutSpecs[0])) {
		return 1;
	    }
	} else if (isTableName(name)) {
	    if (addTableStyle(element, inOutSpecs[0])) {
		return 1;
	    }
	}

	return 0;
    }

    private boolean addTableStyle(Element element, StyleSpec spec)
    {
	// With no border color the table gets no spec of its own, and cells get no border rules.
	if (borderColor == null) {
	    return false;
	}

	// ------------------------------------------------------------

	int frame = FRAME_VOID;

	int border = getBorderAttribute(element);
	// A positive border turns on the full frame. An explicit frame attribute overrides it, and an
	// unknown frame value keeps the border-based default.
	if (border > 0) {
	    frame = FRAME_BORDER;
	}

	String s = element.getAttribute(FRAME);
	if (s != null) {
	    if (s.equals("hsides")) {
		frame = FRAME_HSIDES;
	    } else if (s.equals("vsides")) {
		frame = FRAME_VSIDES;
	    } else if (s.equals("above")) {
		frame = FRAME_ABOVE;
	    } else if (s.equals("below")) {
		frame = FRAME_BELOW;
	    } else if (s.equals("lhs")) {
		frame = FRAME_LHS;
	    } else if (s.equals("rhs")) {
		frame = FRAME_RHS;
	    } else if (s.equals("box")) {
		frame = FRAME_BOX;
	    } else if (s.equals("border")) {
		frame = FRAME_BORDER;
	    } else if (s.equals("void")) {
		frame = FRAME_VOID;
	    }
	}

	switch (frame) {
	case FRAME_ABOVE:
	    setBorderTopColor(spec, borderColor);
	    setBorderRightColor(spec, noBorderColor);
	    setBorderBottomColor(spec, noBorderColor);
	    setBorderLeftColor(spec, noBorderColor);
	    break;
	case FRAME_BELOW:
	    setBorderTopColor(spec, noBorderColor);
	    setBorderRightColor(spec, noBorderColor);
	    setBorderBottomColor(spec, borderColor);
	    setBorderLeftColor(spec, noBorderColor);
	    break;
	case FRAME_HSIDES:
	    setBorderTopColor(spec, borderColor);
	    setBorderRightColor(spec, noBorderColor);
	    setBorderBottomColor(spec, borderColor);
	    setBorderLeftColor(spec, noBorderColor);
	    break;
	case FRAME_VSIDES:
	    setBorderTopColor(spec, noBorderColor);
	    setBorderRightColor(spec, borderColor);
	    setBorderBottomColor(spec, noBorderColor);
	    setBorderLeftColor(spec, borderColor);
	    break;
	case FRAME_LHS:
	    setBorderTopColor(spec, noBorderColor);
	    setBorderRightColor(spec, noBorderColor);
	    setBorderBottomColor(spec, noBorderColor);
	    setBorderLeftColor(spec, borderColor);
	    break;
	case FRAME_RHS:
	    setBorderTopColor(spec, noBorderColor);
	    setBorderRightColor(spec, borderColor);
	    setBorderBottomColor(spec, noBorderColor);
	    setBorderLeftColor(spec, noBorderColor);
	    break;
	case FRAME_BOX:
	case FRAME_BORDER:
	    setBorderTopColor(spec, borderColor);
	    setBorderRightColor(spec, borderColor);
	    setBorderBottomColor(spec, borderColor);
	    setBorderLeftColor(spec, borderColor);
	    break;
	case FRAME_VOID:
	default:
	    setBorderTopColor(spec, noBorderColor);
	    setBorderRightColor(spec, noBorderColor);
	    setBorderBottomColor(spec, noBorderColor);
	    setBorderLeftColor(spec, noBorderColor);
	    break;
	}

	return true;
    }

    private void setBorderTopColor(StyleSpec spec, Color c)
    {
	// Each setter writes into one StyleValue kept by this object, so every spec filled by earlier
	// calls points to the same instance and sees the newest value.
	borderTopColorValue.color = c;
	spec.borderTopColor = borderTopColorValue;
    }

    private void setBorderBottomColor(StyleSpec spec, Color c)
    {
	borderBottomColorValue.color = c;
	spec.borderBottomColor = borderBottomColorValue;
    }

    private void setBorderLeftColor(StyleSpec spec, Color c)
    {
	borderLeftColorValue.color = c;
	spec.borderLeftColor = borderLeftColorValue;
    }

    private void setBorderRightColor(StyleSpec spec, Color c)
    {
	borderRightColorValue.color = c;
	spec.borderRightColor = borderRightColorValue;
    }

    private boolean addCellStyle(Element element, StyleSpec spec)
    {
	// Must run before initColSubgroups, because addCell reads rowGroupSpan to resolve rowspan="0"
	// on earlier cells.
	initRowContainer(element);
	initColSubgroups(element);

	String s = element.getAttribute(ALIGN);
	// Horizontal alignment is looked up on the cell, then on its column, then on the nearest
	// tr/tbody/thead/tfoot ancestor. The ancestor walk stops at the first other element.
	if (s == null) {
	    if (cellColSubgroup != null) {
		s = cellColSubgroup.align;
	    }

	    if (s == null) {
		Element context = element.getParentElement();
		while (context != null) {
		    String name = context.getLocalName();

		    if (name.equals("tr") ||
			name.equals("tbody") ||
			name.equals("thead") ||
			name.equals("tfoot")) {
			s = context.getAttribute(ALIGN);
			if (s != null) {
			    break;
			}

			context = context.getParentElement();
		    } else {
			break;
		    }
		}
	    }
	}

	if (s != null) {
	    s = s.trim();
	    // "justify" and "char" get the same identifier as "left".
	    if ("left".equals(s) || "justify".equals(s) || "char".equals(s)) {
		setTextAlign(spec, 33);
	    } else if ("center".equals(s)) {
		setTextAlign(spec, 35);
	    } else if ("right".equals(s)) {
		setTextAlign(spec, 34);
	    }
	}

	// The th default applies only when no align was found anywhere. An unknown value found
	// somewhere sets nothing and also blocks this default.
	if (s == null && "th".equals(element.getLocalName())) {
	    setTextAlign(spec, 35);
	}

	// ------------------------------------------------------------

	s = element.getAttribute(VALIGN);
	// Vertical alignment uses a different order: cell, then row and row-group ancestors, then
	// column.
	if (s == null) {
	    Element context = element.getParentElement();
	    while (context != null) {
		String name = context.getLocalName();
		
		if (name.equals("tr") ||
		    name.equals("tbody") ||
		    name.equals("thead") ||
		    name.equals("tfoot")) {
		    s = context.getAttribute(VALIGN);
		    if (s != null) {
			break;
		    }
			
		    context = context.getParentElement();
		} else {
		    break;
		}
	    }

	    if (s == null && cellColSubgroup != null) {
		s = cellColSubgroup.valign;
	    }
	}

	if (s != null) {
	    s = s.trim();
	    if ("middle".equals(s)) {
		setVerticalAlign(spec, 38);
	    } else if ("top".equals(s)) {
		setVerticalAlign(spec, 37);
	    } else if ("bottom".equals(s)) {
		setVerticalAlign(spec, 39);
	    } else if ("baseline".equals(s)) {
		setVerticalAlign(spec, 36);
	    }
	}

	if (s == null && "th".equals(element.getLocalName())) {
	    setVerticalAlign(spec, 38);
	}

	// -------------------------------------------------------------

	setRowSpan(spec, getRowSpan(element));
	int colSpan = getColSpan(element);
	setColumnSpan(spec, colSpan);

	// Column widths are applied only to cells with a colspan of 1.
	if (cellColSubgroup != null && cellColSubgroup.width != null &&
	    colSpan == 1 && parseColWidth(cellColSubgroup.width, widthValue)) {
	    spec.width = widthValue;
	}

	// -------------------------------------------------------------

	if (borderColor != null) {
	    switch (getRules(element)) {
	    case RULES_GROUPS:
	      	if (cellColSubgroup == null) {
		    setBorderLeftColor(spec, noBorderColor);
		    setBorderRightColor(spec, noBorderColor);
		} else {
		    // Vertical rules go only on the first and last column of the cell's column subgroup.
		    setBorderLeftColor(spec,
			cellColumn == cellColSubgroup.first ?
			borderColor : noBorderColor);
		    setBorderRightColor(spec,
			cellColumn == (cellColSubgroup.first +
				       cellColSubgroup.span - 1) ?
			borderColor : noBorderColor);
		}

		// Cells whose nearest row container is the table itself get no horizontal rules under
		// "groups". Otherwise a rule is drawn above the first row and below the last row of the
		// group.
		if (rowContainer == null || isTableName(rowContainer.getLocalName())) {
		    setBorderTopColor(spec, noBorderColor);
		    setBorderBottomColor(spec, noBorderColor);
		} else {
		    setBorderTopColor(spec,
			cellRowWithinGroup == 0 ? borderColor : noBorderColor);
		    setBorderBottomColor(spec,
			cellRowWithinGroup == (rowGroupSpan - 1) ? borderColor : noBorderColor);
		}
		break;
	    case RULES_ROWS:
		setBorderTopColor(spec, borderColor);
		setBorderRightColor(spec, noBorderColor);
		setBorderBottomColor(spec, borderColor);
		setBorderLeftColor(spec, noBorderColor);
		break;
	    case RULES_COLS:
		setBorderTopColor(spec, noBorderColor);
		setBorderRightColor(spec, borderColor);
		setBorderBottomColor(spec, noBorderColor);
		setBorderLeftColor(spec, borderColor);
		break;
	    case RULES_ALL:
		setBorderTopColor(spec, borderColor);
		setBorderRightColor(spec, borderColor);
		setBorderBottomColor(spec, borderColor);
		setBorderLeftColor(spec, borderColor);
		break;
	    case RULES_NONE:
	    default:
		setBorderTopColor(spec, noBorderColor);
		setBorderRightColor(spec, noBorderColor);
		setBorderBottomColor(spec, noBorderColor);
		setBorderLeftColor(spec, noBorderColor);
		break;
	    }
	}

	return true;
    }

    private void setTextAlign(StyleSpec spec, int identifier)
    {
	textAlignValue.initIdentifier(identifier);
	spec.textAlign = textAlignValue;
    }

    private void setVerticalAlign(StyleSpec spec, int identifier)
    {
	verticalAlignValue.initIdentifier(identifier);
	spec.verticalAlign = verticalAlignValue;
    }

    private void setRowSpan(StyleSpec spec, int rowSpan)
    {
	rowSpanValue.number = rowSpan;
	spec.rowSpan = rowSpanValue;
    }

    private void setColumnSpan(StyleSpec spec, int columnSpan)
    {
	columnSpanValue.number = columnSpan;
	spec.columnSpan = columnSpanValue;
    }

    private void initRowContainer(Element element)
    {
	// Search for <table>, <tbody>, <thead> or <tfoot>.
	//
	rowContainer = null;
	rowGroupSpan = 0;
	cellRowWithinGroup = 0;

	Element parent = element.getParentElement();
	while (parent != null) {
	    String name = parent.getLocalName();

	    if (name.equals("tbody") ||
		name.equals("thead") ||
		name.equals("tfoot") ||
		isTableName(name)) {
	      	rowContainer = parent;
		break;
	    }

	    parent = parent.getParentElement();
	}

	if (rowContainer == null) {
	    return;
	}

	int row = 0;
	for (Node child = rowContainer.getFirstChild(); child != null;
	     child = child.getNextSibling()) {
	    if (!(child instanceof Element)) {
		continue;
	    }

	    Element tr = (Element) child;
	    if (!tr.getLocalName().equals("tr")) {
		continue;
	    }

	    for (Node node = tr.getFirstChild(); node != null;
		 node = node.getNextSibling()) {
		if (!(node instanceof Element)) {
		    continue;
		}

		Element td = (Element) node;
		String name = td.getLocalName();
		if (!name.equals("td") && !name.equals("th")) {
		    continue;
		}

		if (td == element) { // yes, via pointer equality
		    cellRowWithinGroup = row;
		}

		int rowSpan = getIntAttribute(td, ROWSPAN, 1, 1);
		// rowGroupSpan is the largest row + rowspan over all cells, so rows reached only by
		// spanning still count. For example, 3 <tr> with a rowspan="3" cell in row 2 give 5. Here
		// rowspan="0" is read as 1.
		if (row + rowSpan > rowGroupSpan) {
		    rowGroupSpan = row + rowSpan;
		}
	    }
		
	    ++row;
	}
    }

    private void initColSubgroups(Element element)
    {
	// Sanity: Assuming initRowContainer(element) has been called just
	// before this method has been called.

	compileColSubgroups(element);
	cellColumn = 0;
	cellColSubgroup = null;

	// Run spanHelper to collect the column number
	// of current cell (cellColumn)
	//

	spanHelper.reset();
	if (rowContainer == null) {
	    return;
	}

	out:
	for (Node child = rowContainer.getFirstChild(); child != null;
	     child = child.getNextSibling()) {
	    if (!(child instanceof Element)) {
		continue;
	    }

	    Element tr = (Element) child;
	    if (!tr.getLocalName().equals("tr")) {
		continue;
	    }

	    spanHelper.addRow();

	    for (Node node = tr.getFirstChild(); node != null;
		 node = node.getNextSibling()) {
		if (!(node instanceof Element)) {
		    continue;
		}

		Element tdth = (Element) node;
		// This test comes before the td/th name filter, so the loop stops at the cell itself.
		// cellColumn is the next free column after all earlier cells, including cells from earlier
		// rows that span down, have been placed.
		if (tdth == element) { // yes, via pointer equality
		    cellColumn = spanHelper.getNextColumn();
		    break out;
		}

		String name = tdth.getLocalName();
		if (!(name.equals("td") || name.equals("th"))) {
		    continue;
		}

		addCell(spanHelper, tdth);
	    }
	}

	// ---------------------------------------------------------------

	for (int i = 0; i < colSubgroupCount; ++i) {
	    ColSubgroup subgroup = colSubgroups[i];

	    // The first subgroup whose range holds the column wins. A column past every declared <col>
	    // or <colgroup> leaves cellColSubgroup null.
	    if (cellColumn >= subgroup.first &&
		cellColumn < subgroup.first + subgroup.span) {
		cellColSubgroup = subgroup;
		break;
	    }
	}
    }

    private void addCell(SpanHelper spanHelper, Element element)
    {
	// Compute rowSpan

	int rowSpan = getIntAttribute(element, ROWSPAN, 0, 1);
	if (rowSpan == 0) {
	    // Here 0 means "span to the end of the row group", measured from the row spanHelper is
	    // filling. Results of 0 or less fall back to 1.
	    rowSpan = rowGroupSpan - (spanHelper.getNextRow() - 1);
	    if (rowSpan <= 0) {
		rowSpan = 1;
	    }
	}

	// Compute colSpan
	int colSpan = getIntAttribute(element, COLSPAN, 0, 1);
	if (colSpan == 0) {
	    int column = spanHelper.getNextColumn();
	    for (int i = 0; i < colSubgroupCount; ++i) {
		ColSubgroup subgroup = colSubgroups[i];
		if (column >= subgroup.first &&
		    column < subgroup.first + subgroup.span) {
		    // Here 0 means "span to the end of the enclosing column group". For example, a group
		    // starting at column 2 with span 4 and a cell at column 3 gives 4 - (3 - 2) = 3.
		    colSpan = subgroup.group.span - (column - subgroup.group.first);
		    break;
		}
	    }
	    if (colSpan <= 0) {
		colSpan = 1;
	    }
	}

	spanHelper.addCell(rowSpan, colSpan);
    }

    private void compileColSubgroups(Element element)
    {
	colGroupCount = 0;
	colSubgroupCount = 0;

	Element table = null;
	Element groupOrSubgroup = null;

	Element parent = element.getParentElement();
	while (parent != null) {
	    if (isTableName(parent.getLocalName())) {
		table = parent;
		break;
	    }

	    groupOrSubgroup = parent;
	    parent = parent.getParentElement();
	}

	if (table == null) {
	    return;
	}

	int column = 0;
	for (Node node = table.getFirstChild(); node != null;
	     node = node.getNextSibling()) {
	    // groupOrSubgroup is the table child that contains the cell, so only <colgroup> and <col>
	    // elements placed before it describe the columns.
	    if (node == groupOrSubgroup) { // via pointer equality
		break;
	    }

	    if (!(node instanceof Element)) {
		continue;
	    }

	    Element child = (Element) node;
	    String name = child.getLocalName();
	    if (name.equals("colgroup")) {
		ColGroup group = addColGroup(column, child);
		column = group.first + group.span;
	    } else if (name.equals("col")) {
		ColSubgroup subgroup = addColSubgroup(column, null, child);
		column = subgroup.first + subgroup.span;
	    }
	}
    }

    private ColGroup addColGroup(int column, Element element)
    {
	ColGroup group = this.addColGroup();

	group.first = column;
	group.span = getIntAttribute(element, SPAN, 1, 1);
	group.width = element.getAttribute(WIDTH);
	group.align = element.getAttribute(ALIGN);
	group.valign = element.getAttribute(VALIGN);

	for (Node node = element.getFirstChild(); node != null;
	     node = node.getNextSibling()) {
	    if (!(node instanceof Element)) {
		continue;
	    }

	    Element child = (Element) node;
	    if (!child.getLocalName().equals("col")) {
		continue;
	    }

	    ColSubgroup subgroup = this.addColSubgroup(column, group, child);
	    column += subgroup.span;
	}

	// When <col> children exist, their spans replace the colgroup's own span. For example, <col
	// span="2"/> plus <col/> gives 3. With no <col> children, the group is stored once more as its
	// own subgroup, so that column lookups, which scan only subgroups, still find it.
	if (column > group.first) {
	    group.span = column - group.first;
	} else {
	    // We MUST have a subgroup (group itself) if no <col> children.
	    ColSubgroup subgroup = this.addColSubgroup();
	    subgroup.group = group;
	    subgroup.first = group.first;
	    subgroup.span = group.span;
	    subgroup.width = group.width;
	    subgroup.align = group.align;
	    subgroup.valign = group.valign;
	}

	return group;
    }

    private ColGroup addColGroup()
    {
	// Arrays grow to 10 slots, then double, and each slot is filled with a new object. Slots are
	// reused on later calls, so every field must be reset by the caller.
	if (colGroupCount == colGroups.length) {
	    int newCount = Math.max(10, 2*colGroupCount);

	    ColGroup[] newArray = new ColGroup[newCount];
	    System.arraycopy(colGroups, 0, newArray, 0, colGroupCount);
	    for (int i = colGroupCount; i < newCount; ++i) {
		newArray[i] = new ColGroup();
	    }

	    colGroups = newArray;
	}

	return colGroups[colGroupCount++];
    }

    private ColSubgroup addColSubgroup(int column, ColGroup group,
				       Element element)
    {
	ColSubgroup subgroup = this.addColSubgroup();

	// A <col> directly under the table acts as its own group, so colspan="0" spans to its end.
	if (group == null) {
	    group = subgroup;
	}
	subgroup.group = group;

	subgroup.first = column;
	subgroup.span = getIntAttribute(element, SPAN, 1, 1);

	subgroup.width = element.getAttribute(WIDTH);
	if (subgroup.width == null) {
	    subgroup.width = group.width;
	}

	subgroup.align = element.getAttribute(ALIGN);
	if (subgroup.align == null) {
	    subgroup.align = group.align;
	}

	subgroup.valign = element.getAttribute(VALIGN);
	if (subgroup.valign == null) {
	    subgroup.valign = group.valign;
	}

	return subgroup;
    }

    private ColSubgroup addColSubgroup()
    {
	if (colSubgroupCount == colSubgroups.length) {
	    int newCount = Math.max(10, 2*colSubgroupCount);

	    ColSubgroup[] newArray = new ColSubgroup[newCount];
	    System.arraycopy(colSubgroups, 0, newArray, 0, colSubgroupCount);
	    for (int i = colSubgroupCount; i < newCount; ++i) {
		newArray[i] = new ColSubgroup();
	    }

	    colSubgroups = newArray;
	}

	return colSubgroups[colSubgroupCount++];
    }

    private int getRowSpan(Element element)
    {
	int rowSpan = getIntAttribute(element, ROWSPAN, 0, 1);
	// For example, rowGroupSpan 5 and a cell in row 2 with rowspan="0" gives 3.
	if (rowSpan == 0) {
	    rowSpan = rowGroupSpan - cellRowWithinGroup;
	    if (rowSpan <= 0) {
		rowSpan = 1;
	    }
	}
	return rowSpan;
    }

    private int getColSpan(Element element)
    {
	int colSpan = getIntAttribute(element, COLSPAN, 0, 1);
	if (colSpan == 0) {
	    if (cellColSubgroup == null) {
		colSpan = 1;
	    } else {
		colSpan = cellColSubgroup.group.span -
		    (cellColumn - cellColSubgroup.group.first);
		if (colSpan <= 0) {
		    colSpan = 1;
		}
	    }
	}
	return colSpan;
    }

    private int getRules(Element element)
    {
	int rules = RULES_NONE;

	Element parent = element.getParentElement();
	while (parent != null) {
	    if (this.isTableName(parent.getLocalName())) {
		break;
	    }

	    parent = parent.getParentElement();
	}
	if (parent == null) {
	    return rules;
	}

	int border = getBorderAttribute(parent);
	// A positive border means rules="all" unless a known rules value is given.
	if (border > 0) {
	    rules = RULES_ALL;
	}

	String s = parent.getAttribute(RULES);
	if (s != null) {
	    if (s.equals("groups")) {
		rules = RULES_GROUPS;
	    } else if (s.equals("rows")) {
		rules = RULES_ROWS;
	    } else if (s.equals("cols")) {
		rules = RULES_COLS;
	    } else if (s.equals("all")) {
		rules = RULES_ALL;
	    } else if (s.equals("none")) {
		rules = RULES_NONE;
	    }
	}

	return rules;
    }

    private static final int getBorderAttribute(Element element)
    {
	String s = element.getAttribute(BORDER);
	if (s == null) {
	    return 0;
	} else {
	    // A non-numeric or negative border counts as 1, so borders are on. Only a value of "0" or
	    // no attribute turns them off.
	    return parseInt(s, 0, 1);
	}
    }

    private static final
    int getIntAttribute(Element element, Name name, int min, int def)
    {
	int result = element.getIntAttribute(name, def);
	// Values below min, including unparsable ones if getIntAttribute returns def for them, end up
	// as def.
	if (result < min) {
	    result = def;
	}
	return result;
    }

    private static final int parseInt(String s, int min, int def)
    {
	try {
	    int result = Integer.parseInt(s.trim());
	    if (result < min) {
		result = def;
	    }
	    return result;
	} catch (NumberFormatException e) {
	    return def;
	}
    }

    private static final boolean parseColWidth(String width, StyleValue value)
    {
	String s = width.trim();

	int type;
	String unit = null;

	if (s.endsWith("%")) {
	    type = 20; // percentage
	    s = s.substring(0, s.length()-1);
	} else if (s.endsWith("*")) {
	    type = 21; // relative ("*")
	    unit = "*";
	    s = s.substring(0, s.length()-1);
	} else {
	    type = 5; // length
	}

	double v;

	// A bare "*" means 1*. Only whole numbers parse, so "1.5*" or "-2" make this return false.
	if (type == 21 && s.length() == 0) {
	    v = 1.0;
	} else {
	    try {
		v = Integer.parseInt(s);
	    } catch (NumberFormatException e) {
		v = -1.0;
	    }
	    if (v < 0.0) {
		return false;
	    }
	}

	// "0*" is accepted, but "0" and "0%" are rejected.
	if (type != 21 && v == 0.0) {
	    return false;
	}

	switch (type) {
	case 5:
	    value.initLength(v, type);
	    break;
	case 20:
	    value.initPercentage(v);
	    break;
	case 21:
	    value.initDimension(v, unit);
	    break;
	}

	return true;
    }
}
