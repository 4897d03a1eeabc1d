/*
 * Refreshes the included content of documents: elements carrying an INCLUSION_MARK property are
 * replaced by content recomputed by the mark, usually from the document the mark references.
 * updateInclusions seeds a URL-keyed cache with the main document and any other open documents,
 * walks the tree with doUpdateInclusions, and updateInclusion handles each run of consecutive
 * sibling elements sharing one mark. A per-element UPDATED property tracks progress (FALSE while
 * being updated, TRUE when done) and serves to detect inclusion loops; removeMarks strips it at
 * the end and turns each POSSIBLE_ERROR property into an InclusionError. The loader, cache and
 * error list are instance fields reset by every updateInclusions call.
 */
package com.obdelio.xmledit.edit;

import com.jclark.xml.parse.NotWellFormedException;
import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.InclusionMark;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.SimpleInclusionMark;
import com.obdelio.xmledit.doc.Tree;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Updates all inclusions in an XML document.
 */
public final class InclusionUpdater {
	/**
	 * Per-document cache states: NOT_UPDATED for open documents not yet visited, BEING_UPDATED
	 * while their tree is traversed, UPDATED once done or for documents loaded during the update,
	 * which fetchDocument never traverses.
	 */
	private static final int NOT_UPDATED_STATE = 0;
	private static final int BEING_UPDATED_STATE = 1;
	private static final int UPDATED_STATE = 2;

	/**
	 * When true, fetchDocument reads the URL's modification time and updateInclusion skips marks
	 * whose date is not older than the referenced document's time.
	 */
	private boolean checkDates;
	private boolean preserveSelection;
	private Loader loader;
	/**
	 * Maps URL to CachedDoc; non-null only while updateInclusions runs.
	 */
	private HashMap documentCache;
	/**
	 * Errors of the last updateInclusions call; null before the first call.
	 */
	private InclusionError[] inclusionErrors;
	private ArrayList errorList;

	// Property put on document elements.
	private static final String UPDATED_PROPERTY = InclusionUpdater.class
			.getName() + ".UPDATED";

	// Property put on document elements.
	private static final String POSSIBLE_ERROR_PROPERTY = InclusionUpdater.class
			.getName() + ".POSSIBLE_ERROR";

	/**
	 * Pairs a document with a modification time that updateInclusion compares with mark dates and
	 * advances whenever it updates an inclusion inside that document.
	 */
	public interface LoadedDoc {
		public Document getDocument();

		public long getLastModified();

		public void setLastModified(long lastModified);
	}

	public static class LoadedDocImpl implements LoadedDoc {
		protected Document document;
		protected long lastModified;

		public LoadedDocImpl(Document document) {
			// Stamps the document as modified now, so with date checking every mark dated earlier
			// than this moment is considered out of date.
			this(document, System.currentTimeMillis());
		}

		public LoadedDocImpl(Document document, long lastModified) {
			this.document = document;
			this.lastModified = lastModified;
		}

		public Document getDocument() {
			return document;
		}

		public long getLastModified() {
			return lastModified;
		}

		public void setLastModified(long lastModified) {
			this.lastModified = lastModified;
		}
	}

	/**
	 * Defers parsing until getDocument is called; fetchDocument uses it when dates are checked and
	 * the URL reports a positive modification time, so a referenced document whose marks are all
	 * current is never parsed.
	 */
	private final class LazilyLoadedDoc extends LoadedDocImpl {
		private URL documentURL;

		/**
		 * True if loadDocument() has already been called.
		 */
		private boolean loaded;

		/**
		 * Node which caused this document to be referenced.
		 */
		private Node fromNode;

		public LazilyLoadedDoc(URL documentURL, long lastModified, Node fromNode) {
			super((Document) null, lastModified);

			this.documentURL = documentURL;
			this.loaded = false;
			this.fromNode = fromNode;
		}

		public Document getDocument() {
			if (!loaded) {
				// Set before loading so a failed load is not retried: document stays null and the
				// error is reported once, against the node that last requested the document.
				loaded = true;
				document = loadDocument(documentURL, fromNode);
				fromNode = null;
			}

			return document;
		}
	}

	public static final class CachedDoc {
		public URL docURL;
		public LoadedDoc loadedDoc;
		public int state;

		public CachedDoc(URL docURL, LoadedDoc loadedDoc, int state) {
			this.docURL = docURL;
			this.loadedDoc = loadedDoc;
			this.state = state;
		}
	}

	/**
	 * Create a new InclusionUpdater with <code>checkDates = true</code> and <code>preserveSelection = false</code>.
	 */
	public InclusionUpdater() {
		this(true, false);
	}

	/**
	 * Create a new InclusionUpdater with given <code>checkDates</code> and
	 * <code>preserveSelection</code>.
	 */

	public InclusionUpdater(boolean checkDates, boolean preserveSelection) {
		this.checkDates = checkDates;
		this.preserveSelection = preserveSelection;
	}

	/**
	 * If true, InclusionMarks which reference a document located at a URL which
	 * has not been modified since inclusion time are skipped.
	 */
	public void setCheckingDates(boolean checkDates) {
		this.checkDates = checkDates;
	}

	/**
	 * Returns true if InclusionMarks which reference a document located at a
	 * URL which has not been modified since inclusion time are skipped.
	 * 
	 * @see #setCheckingDates
	 */
	public boolean isCheckingDates() {
		return checkDates;
	}

	/**
	 * If true, selection (cursor) position is preserved across inclusion
	 * update.
	 */
	public void setPreservingSelection(boolean preserve) {
		this.preserveSelection = preserve;
	}

	/**
	 * Returns true if selection (cursor) position is preserved across inclusion
	 * update.
	 * 
	 * @see #setPreservingSelection
	 */
	public boolean isPreservingSelection() {
		return preserveSelection;
	}

	/**
	 * Updates all inclusions in specified document. Also updates the date
	 * of the inclusion-marks.
	 */
	public void updateInclusions(LoadedDoc loadedDoc, LoadedDoc[] otherDocs,
			Loader loader) {
		// A fresh Loader is created when none is supplied.
		if (loader == null) {
			loader = new Loader();
			loader.setAddedProperties(8);
		}
		this.loader = loader;

		// Caches the documents involved in the update, keyed by URL, along
		// with their update state.
		documentCache = new HashMap();
		errorList = new ArrayList();

		// Open documents are registered as NOT_UPDATED so a reference to one uses the in-memory
		// instance and updates its inclusions on first use instead of reloading it from its URL;
		// documents without a location are reported and left out.
		if (otherDocs != null) {
			for (int i = 0; i < otherDocs.length; ++i) {
				LoadedDoc other = otherDocs[i];
				Document d = other.getDocument();
				URL url = d.getLocation();
				if (url == null)
					addError(d, Msg.msg("SIP.unknownDocumentURL"));
				else {
					// Set to NOT_UPDATED to make it clear that updating the
					// inclusions in these documents is now part of this
					// method.
					CachedDoc cd = new CachedDoc(url, other,
							NOT_UPDATED_STATE);
					documentCache.put(url, cd);
				}
			}
		}

		Document d = loadedDoc.getDocument();
		URL url = d.getLocation();

		if (url == null)
			addError(d, Msg.msg("SIP.unknownDocumentURL"));
		else {
			// Registered as BEING_UPDATED before the walk so a mark referencing this same document
			// resolves to this instance through the cache.
			CachedDoc cd = new CachedDoc(url, loadedDoc, BEING_UPDATED_STATE);
			documentCache.put(url, cd);
			
			doUpdateInclusions(d.getRootElement(), loadedDoc);
			
			cd.state = UPDATED_STATE;

			// Marks are removed only after the whole walk, because the UPDATED properties across
			// all documents are needed for loop detection until then; when the main document has
			// no URL nothing is traversed or cleaned.
			removeMarks(d.getRootElement());

			if (otherDocs != null) {
				for (int i = 0; i < otherDocs.length; ++i) {
					LoadedDoc other = otherDocs[i];
					Document d2 = other.getDocument();
					removeMarks(d2.getRootElement());
				}
			}
		}

		// Errors are frozen into an array and the per-call list and cache are dropped.
		inclusionErrors = new InclusionError[errorList.size()];
		errorList.toArray(inclusionErrors);

		errorList = null;
		documentCache = null; // to gc ASAP.
	}

	/**
	 * Returns the list of inclusion errors that occurred during the last
	 * call to updateInclusions().
	 */
	public InclusionError[] getInclusionErrors() {
		return inclusionErrors;
	}

	/**
	 * Traverses the specified element and updates the inclusions found in it.
	 */
	private void doUpdateInclusions(Element element, LoadedDoc doc) {
		Node node = element.getFirstChild();
		Node next;
		while (node != null) {
			// The next sibling is read first because updateInclusion may remove or replace the
			// child and the run of siblings after it; its return value skips the whole run. Marked
			// elements are not descended into, and those already holding the UPDATED property (in
			// progress or done) are skipped.
			next = node.getNextSibling();
			if (node instanceof Element) {
				Element child = (Element) node;
				InclusionMark mark = (InclusionMark) child
						.getProperty("INCLUSION_MARK");

				if (mark != null) {
					if (!child.hasProperty(UPDATED_PROPERTY)) {
						next = updateInclusion(mark, child, doc);
					}
				} else {
					doUpdateInclusions(child, doc);
				}
			}

			node = next;
		}
	}

	private Node updateInclusion(InclusionMark mark, Element parentElement,
			LoadedDoc subordinate) {
		boolean doIt = true;

		// Count the consecutive sibling elements sharing the same mark.
		int mpCount = 1;
		// Counts the run of element siblings holding the very same mark object. Example: the
		// element plus two following siblings with that mark, then a text node, gives mpCount 3.
		Node node = parentElement.getNextSibling();
		InclusionMark nodeMark;
		while (true) {
			if (node == null)
				break;

			if (!(node instanceof Element))
				break;

			nodeMark = (InclusionMark) ((Element) node).getProperty("INCLUSION_MARK");
			if (nodeMark != mark)
				break;

			++mpCount;
			node = node.getNextSibling();
		}
		
		Element[] matches = new Element[mpCount];
		Node mp = parentElement;
		for (int k = 0; k < mpCount; ++k) {
			matches[k] = (Element) mp;
			// Flagged as in progress before loading, so if the recomputed content contains these
			// elements containsBeingUpdated reports a loop.
			markBeingUpdated(matches[k]);
			mp = mp.getNextSibling();
		}

		Document d = parentElement.getDocument();
		Tree parent = parentElement.getParent();
		Node nextSibling = null;

		URL base = null;
		URL url = null;
		Document otherDocument = null;

		boolean isMarkUpToDate;
		String contextError = null;

		// Only simple marks are resolved against a referenced document; other marks update from
		// themselves with otherDocument and base left null.
		if (mark instanceof SimpleInclusionMark) {
			SimpleInclusionMark simpleMark = (SimpleInclusionMark) mark;

			base = simpleMark.isXMLBaseAware() ? parent.getBase() : parent
					.getLocation();
			url = simpleMark.getReferencedDocumentURL(parentElement);

			// A mark that names no URL refers to its own containing document.
			if (url == null)
				url = d.getLocation();

			Document referencedDoc;
			LoadedDoc loadedDoc = fetchDocument(url, parentElement);

			if (loadedDoc == null) {
				doIt = false;
			} else {
				// Without date checking every mark proceeds. With it the document must be strictly
				// newer: last-modified 1000 and mark date 1000 means skipped.
				isMarkUpToDate = !checkDates
						|| loadedDoc.getLastModified() > simpleMark.getDate();

				if (isMarkUpToDate) {
					referencedDoc = loadedDoc.getDocument();

					if (referencedDoc == null) {
						doIt = false;
					} else {
						otherDocument = referencedDoc;
					}
				} else {
					// A date skip leaves contextError null, so the run is later marked UPDATED
					// without any error.
					doIt = false;

					trace("Skipping inclusion '" + parentElement + "' ("
							+ mpCount + " elements) in '" + d.getLocation()
							+ "': referenced document '" + url
							+ "' not modified since inclusion time");
				}
			}
		}

		// Taken before any replacement; it is both the insertion point for new elements and the
		// node the walk resumes from.
		nextSibling = matches[mpCount - 1].getNextSibling();

		Element[] updatedMatch = null;
		boolean updated = false;
		if (doIt) {
			try {
				if (mark instanceof SimpleInclusionMark) {
					updatedMatch = ((SimpleInclusionMark) mark)
							.updateIncludedElements(matches, otherDocument);
				} else {
					updatedMatch = mark.updateIncludedElements(matches);
				}

				// A null result means the original elements were not found; the message shows
				// "???" when there is no referenced document.
				if (updatedMatch == null) {
					String url2 = "???";
					if (otherDocument != null)
						url2 = Msg.msg(
								"IU.originalElementsNotFound", mark,
								URLUtil.toLabel(otherDocument.getLocation()));

					contextError = Msg.msg("IU.cannotUpdateIncludedElements",
							url2);

					doIt = false;
				} else {
					for (int i = 0; i < updatedMatch.length; ++i) {
						if (containsBeingUpdated(updatedMatch[i])) {
							contextError = Msg.msg("XIP.inclusionLoop");

							doIt = false;
							break;
						}
					}
				}
			} catch (Exception e) {
				addError(parentElement, Msg.msg(
						"IU.cannotUpdateIncludedElements", MiscUtil
								.reason(e)));

				doIt = false;
			}

			if (doIt) {
				// An empty result only removes the old elements below.
				if (updatedMatch.length > 0) {
					InclusionMark mp2 = (InclusionMark) updatedMatch[0]
							.getProperty("INCLUSION_MARK");

					if (mp2 == null) {
						// The updated elements carry no mark of their own:
						// reuse the original one.
						mp2 = mark;
					}

					// The same timestamp goes on the mark and on the document being walked, so
					// documents including this one later see it as modified.
					long date = System.currentTimeMillis();

					mp2.setDate(date);
					subordinate.setLastModified(date);

					URL match0Location = parentElement.getLocation();

					for (int i = 0; i < updatedMatch.length; ++i) {
						Element upme = updatedMatch[i];
						upme.removePropertyFromTree("INCLUSION_MARK");
						upme.putProperty("INCLUSION_MARK", mp2);

						// LOCATION_INFO is dropped only when the base equals the first original
						// element's location.
						if ((base != null) && (base.equals(match0Location))) {
							upme.removeProperty("LOCATION_INFO");
						}
						// Read-only and marked done, so later passes over these elements skip
						// them.
						upme.setReadOnly(true);
						markUpdated(upme);
					}
				}

				SaveSelection[] saveSelection = null;
				// Sized min(mpCount, updatedMatch.length): with three old and two new elements
				// only the first two selections are saved, each restored onto the new element at
				// the same index.
				if (preserveSelection)
					saveSelection = new SaveSelection[Math.min(mpCount,
							updatedMatch.length)];

				// One old and one new element with the same Name object: content is moved into the
				// existing element by morph so it keeps its node identity; otherwise the old
				// elements are removed and each new one is inserted before the same nextSibling,
				// which keeps their order.
				boolean hasSameLeafPath = (mpCount == 1)
						&& (updatedMatch.length == 1)
						&& (matches[0].getName() == updatedMatch[0].getName());

				d.beginBatchEditing("BYPASS");

				if (!hasSameLeafPath) {
					for (int i = 0; i < mpCount; ++i) {
						if (saveSelection != null && i < saveSelection.length)
							saveSelection[i] = SaveSelection.save(matches[i]);

						parent.removeChild(matches[i]);
					}

					for (int i = 0; i < updatedMatch.length; ++i)
						parent.insertChild(nextSibling, updatedMatch[i]);
				} else {
					if (saveSelection != null)
						saveSelection[0] = SaveSelection.save(matches[0]);

					morph(updatedMatch[0], matches[0]);
				}

				d.endBatchEditing();

				if (saveSelection != null) {
					if (!hasSameLeafPath) {
						for (int i = 0; i < updatedMatch.length; ++i) {
							if (i < saveSelection.length
									&& saveSelection[i] != null)
								saveSelection[i].restore(updatedMatch[i]);
						}
					} else {
						if (saveSelection[0] != null)
							saveSelection[0].restore(matches[0]);
					}
				}

				updated = true;

				trace("Updated inclusion '" + parentElement + "' (" + mpCount
						+ " elements) in '" + d.getLocation() + "'");
			}
		}

		// On a loop or a missing original, the elements get a deferred error and lose the
		// in-progress flag so they no longer trigger loop detection; any other failure (load,
		// date, exception) marks them done.
		if (!updated) {
			if (contextError != null) {
				for (int i = 0; i < mpCount; ++i) {
					markPossibleError(matches[i], contextError);
					unmarkBeingUpdated(matches[i]);
				}
			} else {
				for (int i = 0; i < mpCount; ++i) {
					markUpdated(matches[i]);
				}
			}
		}

		return nextSibling;
	}

	private static final void morph(Element from, Element to) {
		// The target is emptied first, then receives the source's properties, read-only flag,
		// attributes and children; the source is left with no children.
		to.removeAllProperties();
		to.removeAllAttributes();
		to.removeAllChildren();

		Enumeration en = from.getProperties();
		while (en.hasMoreElements()) {
			Object[] kv = (Object[]) en.nextElement();
			to.putProperty(kv[0], kv[1]);
		}

		to.setReadOnly(from.isReadOnly());

		en = from.getAttributes();
		while (en.hasMoreElements()) {
			Attribute attr = (Attribute) en.nextElement();
			to.putAttribute(attr.name, attr.value);
		}

		Node child = from.getFirstChild();
		Node childNext;
		while (child != null) {
			childNext = child.getNextSibling();
			from.removeChild(child);
			to.appendChild(child);

			child = childNext;
		}
	}
	
	// Cache manager: returns the matching LoadedDoc.
	private LoadedDoc fetchDocument(URL docURL, Node fromNode) {
		// A miss loads the document lazily when dates are checked and the modification time is
		// positive, otherwise at once. A failed load is cached as a null LoadedDoc so later
		// references neither reload nor report again. Lazy documents get fromNode refreshed and
		// are returned without traversal; open documents are traversed on first use, and a
		// document already BEING_UPDATED is walked again, its in-progress elements being skipped.
		CachedDoc cd = (CachedDoc) documentCache.get(docURL);
		if (cd == null) {
			LoadedDocImpl loadedDoc = null;

			if (checkDates) {
				long lastModified = URLUtil.lastModified(docURL);
				if (lastModified > 0) {
					// The document is loaded only when actually needed.
					loadedDoc = new LazilyLoadedDoc(docURL, lastModified, fromNode);
				}
			}

			if (loadedDoc == null) {
				Document d = loadDocument(docURL, fromNode);
				
				if (d != null) {
					loadedDoc = new LoadedDocImpl(d);
				}
			}

			cd = new CachedDoc(docURL, loadedDoc, UPDATED_STATE);
			documentCache.put(docURL, cd);
		}

		LoadedDoc loadedDoc = cd.loadedDoc;

		if (loadedDoc == null)
			return null; // Error already reported by loadDocument()

		if (loadedDoc instanceof LazilyLoadedDoc) {
			((LazilyLoadedDoc) loadedDoc).fromNode = fromNode;
			return loadedDoc;
		}

		if (cd.state == NOT_UPDATED_STATE)
			cd.state = BEING_UPDATED_STATE;

		if (cd.state == BEING_UPDATED_STATE) {
			Document d = loadedDoc.getDocument();
			
			doUpdateInclusions(d.getRootElement(), loadedDoc);

			cd.state = UPDATED_STATE;
		}

		return loadedDoc;
	}

	private Document loadDocument(URL url, Node fromNode) {
		// Parse errors, I/O errors and other exceptions get different reason texts, but every
		// failure adds exactly one error against fromNode and returns null.
		Document d = null;
		String errorMessage = null;
		try {
			d = loader.load(url);
		} catch (NotWellFormedException e) {
			errorMessage = Msg.msg("SIP.xmlError",
					e.getEntityLocation(),
					new Integer(e.getLineNumber()),
					new Integer(e.getColumnNumber()),
					e.getMessageWithoutLocation());
		} catch (IOException e) {
			errorMessage = MiscUtil.reason(e);
		} catch (Exception e) {
			errorMessage = MiscUtil.detailedReason(e);
		}

		if (errorMessage != null) {
			addError(fromNode,
					Msg.msg("SIP.cannotLoad", URLUtil.toLabel(url),
							errorMessage));
			return null;
		}

		return d;
	}

	private void addError(Node node, String s) {
		// Valid only during updateInclusions, while errorList exists.
		errorList.add(new InclusionError(node, s));
	}

	private static final void trace(String message) {
	}

	/**
	 * Mark an element as 'possible error'.
	 */
	private static void markPossibleError(Element element, String localizedError) {
		element.putProperty(POSSIBLE_ERROR_PROPERTY, localizedError);
	}

	/**
	 * Boolean.FALSE marks work in progress, Boolean.TRUE marks done; containsBeingUpdated relies
	 * on this exact constant by reference.
	 */
	private static void markBeingUpdated(Element element) {
		element.putProperty(UPDATED_PROPERTY, Boolean.FALSE);
	}

	private static void unmarkBeingUpdated(Element element) {
		element.removeProperty(UPDATED_PROPERTY);
	}

	private static void markUpdated(Element element) {
		element.putProperty(UPDATED_PROPERTY, Boolean.TRUE);
	}

	private static boolean containsBeingUpdated(Tree tree) {
		// Depth-first search over element descendants for any element still in progress; stops at
		// the first one found.
		Object obj = tree.getProperty(UPDATED_PROPERTY);
		if (obj == Boolean.FALSE) {
			return true;
		}

		Node child = tree.getFirstChild();
		while (child != null) {
			if (child instanceof Element) {
				if (containsBeingUpdated((Element) child)) {
					return true;
				}
			}

			child = child.getNextSibling();
		}

		return false;
	}

	/**
	 * Remove marks introduced for updating inclusions in the provided tree
	 * recursively. Also transform marks possible error into InclusionError(s).
	 */
	private void removeMarks(Tree tree) {
		// Each POSSIBLE_ERROR text becomes one InclusionError attributed to its element.
		tree.removeProperty(UPDATED_PROPERTY);

		String localizedError = (String) tree.removeProperty(POSSIBLE_ERROR_PROPERTY);

		if (localizedError != null) {
			addError(tree, localizedError);
		}

		Node child = tree.getFirstChild();
		while (child != null) {
			if (child instanceof Element) {
				removeMarks((Element) child);
			}

			child = child.getNextSibling();
		}
	}
}
