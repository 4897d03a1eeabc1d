package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.Name;

import java.util.IdentityHashMap;

/**
 * ElementMatcher.
 */
public final class ElementMatcher {
    /** Original expressions. */
    private XPath[] xpaths;
    /** Entries indexed by tested element name. instance of Entry. */
    private IdentityHashMap entries; // Name -> Entry

    // Private
    private static final class Entry {
	public Name elementName;
	public Path[] paths;
	/** True once a single-step path has been added: any element
	    having this name then matches. */
	public boolean basicTest;

	public Entry(Name elementName) {
	    this.elementName = elementName;
	    this.paths = new Path[0];
	    this.basicTest = false;
	}

	public void addPath(Path path, boolean basicTest) {
	    // Once every element with this name matches unconditionally, further paths add nothing.
	    // Paths added earlier stay, but match never reads them.
	    if (this.basicTest) {
		// This path is useless.
		return;
	    }

	    if (basicTest)
		this.basicTest = true;
	    else {
		int count = paths.length;

		// The array grows by one on each added path.
		Path[] newPaths = new Path[count + 1];
		System.arraycopy(paths, 0, newPaths, 0, count);
		newPaths[count] = path;

		paths = newPaths;
	    }
	}
    }

    // Constructors

    /**
     * Creates an instance of this class from basic XPath expressions.
     *
     * @param xpaths an array of basic XPath expressions.
     */
    public ElementMatcher(XPath[] xpaths) {
	this.xpaths = xpaths;

	// The map is keyed by identity, so a lookup in match succeeds only when the element's Name is
	// the same instance as the tested name.
	entries = new IdentityHashMap();

	for (int i=0; i < xpaths.length; ++i) {
	    Path[] paths = xpaths[i].getPaths();

	    for (int j=0; j < paths.length; ++j) {
	        Path path = paths[j];
	        Step[] steps = path.getSteps();
	        Step laststep = steps[steps.length - 1];

	        // Only paths whose last step tests an element name are indexed.
	        if (laststep.getAxis() == 2 &&
		        laststep.getTest() == 2) {
	            Name name = laststep.getTestedName();

	            Entry entry = (Entry)entries.get(name);
	            if (entry == null) {
	                entry = new Entry(name);
	                entries.put(name, entry);
	            }

	            // A single-step path is just a name test, so it makes the entry match
	            // unconditionally.
	            entry.addPath(path, (steps.length == 1));
	        }
	    }
	}
    }

    // ElementMatcher methods

    /**
     * Gets the basic XPath expressions that were used to create this
     * instance of ElementMatcher.
     *
     * @return an array of basic XPath expressions.
     */
    public XPath[] getXPaths() {
	return xpaths;
    }

    /**
     * Matches the specified element against this object basic XPath
     * expression(s).
     *
     * @param element an element.
     * @return true if the element is selected by one of this object's
     * 	XPath expressions; false, otherwise.
     */
    public boolean match(Element element) {
	boolean result = false;

	Name nameofelem = element.getName();

	// An element whose name is not indexed never matches, whatever the expressions.
	Entry entry = (Entry)entries.get(nameofelem);
	if (entry != null) {
	    if (entry.basicTest)
		result = true;
	    else {
		Path[] paths = entry.paths;
		for (int i=0; i < paths.length; ++i) {
		    if (paths[i].match(element)) {
			result = true;
			break;
		    }
		}
	    }
	}

	return result;
    }
}
