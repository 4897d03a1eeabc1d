package com.obdelio.xmledit.rng.doctype;

import java.util.IdentityHashMap;

/**
 * An Abstract Base Class for patterns having two operands.
 */
abstract class BinaryPattern extends Pattern {

    public Pattern pattern1;
    public Pattern pattern2;
    
    protected BinaryPattern(Pattern pattern1, Pattern pattern2,
			    boolean nullable) {
	super(nullable);
	
	this.pattern1 = pattern1;
	this.pattern2 = pattern2;	
    }

    protected BinaryPattern() {
    }

    /**
     * Operands are hashed by identity, to match subclass equals, which compares them by reference.
     */
    public int hashCode()
    {
	return
	    System.identityHashCode(pattern1)^
	    System.identityHashCode(pattern2);
    }

    protected int scan(PatternStack stack,
		       IdentityHashMap written, IdentityHashMap called) {
	stack.push(this);
	int v1 = pattern1.scan(stack, written, called);
	int v2 = pattern2.scan(stack, written, called);
	stack.pop();

	// 1 combined with 0 or 1 stays 1, 1 combined with anything above 1 becomes 5, and otherwise
	// the larger wins. For example, 1 and 3 give 5.
	if (v1 == 1) {
	    return (v2 <= 1) ? 1 : 5;
	} else if (v2 == 1) {
	    return (v1 <= 1) ? 1 : 5;
	} else {
	    return Math.max(v1, v2);
	}
    }

    protected int attributesSeparatedFromElements() {
	return Math.max(pattern1.attributesSeparatedFromElements(),
			pattern2.attributesSeparatedFromElements());
    }

    protected Pattern findDataPattern()
    {
	Pattern p = pattern1.findDataPattern();
	if (p == null) {
	    p = pattern2.findDataPattern();
	}

	return p;
    }

    protected int getComplexity(boolean attributesOrdered)
    {
	return
	    pattern1.getComplexity(attributesOrdered)+
	    pattern2.getComplexity(attributesOrdered);
    }

    protected boolean expand(int options, ItemList items)
    {
	int size0 = items.size;

	if (!pattern1.expand(options, items)) { 
	    return false;
	} else if (!pattern2.expand(options, items)) {
	    // Drops what the first operand added, so a failure leaves the list as it was.
	    items.setSize(size0);
	    return false;
	} else {
	    return true;
	}
    }
}
