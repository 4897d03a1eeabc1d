package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.Name;

import java.util.IdentityHashMap;

/**
 * An efficient XPath matcher designed for XML Document attributes.
 *
 */
public final class AttributeMatcher
{
	/**
	 * Name keys are matched by identity, so match finds an entry only when given the same Name
	 * instance that the step's getTestedName returned.
	 */
	public AttributeMatcher(XPath[] xpaths)
	{
		this.xpaths = xpaths;
		entries = new IdentityHashMap();

		for (int i = 0; i < xpaths.length; ++i) {
			Path[] paths = xpaths[i].getPaths();

			for (int j = 0; j < paths.length; ++j) {
				Path path = paths[j];

				// Only paths whose last step tests an attribute by name.
				Step[] steps = path.getSteps();
				// A path with no steps throws ArrayIndexOutOfBoundsException here.
				Step lastStep = steps[steps.length - 1];
				if (lastStep.getAxis() == 3 &&
				    lastStep.getTest() == 2) {

					Name name = lastStep.getTestedName();
					Entry entry = (Entry) entries.get(name);
					if (entry == null) {
						entry = new Entry(name);
						entries.put(name, entry);
					}
					entry.addPath(path);
				}
			}
		}
	}

	public XPath[] getXPaths()
	{
		return xpaths;
	}

	/**
	 * False for any attribute name no path ends with; otherwise true if a one-step path exists,
	 * the element's Name is listed (by identity), or a stored path matches e.
	 */
	public boolean match(Element e, Name attrName)
	{
		boolean match = false;

		Entry entry = (Entry) entries.get(attrName);
		if (entry != null) {
			if (!entry.basicTest) {
				Name[] elemNames = entry.elementNames;
				int n = elemNames.length;
				if (n > 0) {
					Name name = e.getName();
					for (int i = 0; i < n; ++i) {
						if (elemNames[i] == name) {
							match = true;
							break;
						}
					}
				}

				Path[] paths = entry.paths;
				for (int i = 0; i < paths.length; ++i) {
					if (paths[i].match(e)) {
						match = true;
						break;
					}
				}
			} else {
				match = true;
			}
		}

		return match;
	}

	// xpath

	private XPath[] xpaths;

	// attributes ("//@attr1", ".//@attr2", ...)

	private IdentityHashMap/*<Name,Entry>*/ entries;

	private static final class Entry
	{
		public Name attributeName;

		public Name[] elementNames;
		// Possible element names for which attribute `attributeName` is
		// matched.

		public Path[] paths;
		// Non-trivial paths.

		public boolean basicTest;
		// true if any attribute named `attributeName` is matched.

		public Entry(Name attributeName)
		{
			this.attributeName = attributeName;
			this.elementNames = new Name[0];
			this.paths = new Path[0];
			this.basicTest = false;
		}

		public void addPath(Path path)
		{
			// Once a one-step path has been seen, every attribute of this name matches, so later
			// paths are ignored.
			if (basicTest) {
				return;
			}

			boolean nonTrivial = true;

			Step[] steps = path.getSteps();
			switch (steps.length) {
			case 1:
				// any attribute named `attributeName'
				basicTest = true;
				nonTrivial = false;
				break;

			case 2:
				// "child/@attr1"
				Step step = steps[0];
				// Only this exact first step is reduced to an element-name check; any other
				// two-step path is kept as a full path.
				if (step.getAxis() == 2 &&
				    step.getTest() == 2) {

					Name elemName = step.getTestedName();
					int n = elementNames.length;
					Name[] array = new Name[n + 1];
					System.arraycopy(elementNames, 0, array, 0, n);
					array[n] = elemName;
					elementNames = array;
					nonTrivial = false;
				}
				break;
			}

			if (nonTrivial) {
				int n = paths.length;
				Path[] array = new Path[n + 1];
				System.arraycopy(paths, 0, array, 0, n);
				array[n] = path;
				paths = array;
			}
		}
	}
}
