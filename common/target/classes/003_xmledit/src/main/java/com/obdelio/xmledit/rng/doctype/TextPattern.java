package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doctype.TextItem;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;

import java.util.IdentityHashMap;

final class TextPattern extends Pattern {
	public final static TextPattern INSTANCE = new TextPattern();

	private TextPattern() {
		super(true);
	}

	// Equality.
	////////////////////////////////////////////////////////////////////////

	public boolean samePatternAs(Pattern p) {
		// Identity comparison is enough because the private constructor leaves INSTANCE as the
		// only TextPattern.
		return (p == INSTANCE);
	}

	// Formatting.
	////////////////////////////////////////////////////////////////////////

	public void toString(int indent, NamespaceToPrefixes n2p, 
		StringBuffer buf) {
		buf.append("text");
	}

	// Derivatives.
	////////////////////////////////////////////////////////////////////////

	public Pattern textDeriv(Builder builder) {
		// Matching text leaves more text still allowed, so the derivative is this same pattern.
		return INSTANCE;
	}

	// Static analysis
	////////////////////////////////////////////////////////////////////////

	protected int scan(PatternStack stack, IdentityHashMap elementTable,
		IdentityHashMap attributeTable) {
		return 3;
	}

	// Miscellaneous.
	////////////////////////////////////////////////////////////////////////

	protected int getComplexity(boolean isBeforeGroup) {
		return 1;
	}

	// Expansion.
	////////////////////////////////////////////////////////////////////////

	protected boolean expand(int depth, ItemList list) {
		// Collapse consecutive text items.

		if ((list.size == 0) || (list.list[list.size - 1] != TextItem.INSTANCE)) {
			// An empty list always gets one TextItem, which covers the first text pattern
			// expanded.
			list.add(TextItem.INSTANCE);
		}

		return true;
	}
}
