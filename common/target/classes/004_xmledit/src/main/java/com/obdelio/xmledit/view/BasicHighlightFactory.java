package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.util.StringUtil;

import java.awt.Color;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * A basic factory for highlights with customizable settings. This
 * factory supports the following kinds of highlights: caret, text
 * selection, primary and secondary node selection, bookmarks and
 * highlights.
 *
 * <p>Marks whose id has the form "<em>prefix</em>.<em>stuff</em>" and
 * which are not bookmarks or highlights are delegated to the factory
 * registered for <em>prefix</em> through {@link #registerDelegate
 * registerDelegate}.
 *
 * @see Highlight
 * @see HighlightSettings
 * @see HighlightFactory
 */
public final class BasicHighlightFactory extends HighlightFactory
{
    /**
     * One instance is shared by every highlight this factory creates. Changing its fields in place
     * has no visible effect until applySettings repaints the view.
     */
    protected Settings settings = new Settings();

    public BasicHighlightFactory(DocumentView docView)
    {
        super(docView);
    }

    /**
     * Registers the class of a {@link HighlightFactory} to be used for
     * the marks whose id starts with one of the specified prefixes.
     * The delegate factory is instantiated on first use.
     */
    static public void registerDelegate(String[] prefix,
	String factoryClassName)
    {
	// The prefixes array is stored by reference, not copied.
	Delegate delegate = 
	    new Delegate(prefix, factoryClassName);

        // The delegate list is static, so it is shared by every factory instance. Each call grows
        // the array by one, and entries are never removed.
        if(registeredDelegates == null) {
	    registeredDelegates = new Delegate[] {delegate};
        } else {
	    int len = registeredDelegates.length;

	    Delegate[] gd = new Delegate[len + 1];
	    System.arraycopy(registeredDelegates, 0, gd, 0, len);
	    gd[len] = delegate;

	    registeredDelegates = gd;
	}
    }

    private static Delegate[] registeredDelegates = null;

    private static final class Delegate
    {
	public String[] prefixes;
	public String factoryClassName;

	public Delegate(String[] prefixes, String factoryClassName)
	{
	    this.prefixes = prefixes;
	    this.factoryClassName = factoryClassName;
	}
    }

    private static Delegate findRegisteredDelegate(String prefix)
    {
	if(registeredDelegates == null) {
	    return null;
	}

	// Lookup follows registration order. When several registrations list the same prefix, the
	// earliest one wins.
	for(int i = 0; i < registeredDelegates.length; ++i) {
	    Delegate delegate = registeredDelegates[i];
	    if(StringUtil.contains(delegate.prefixes, prefix)) {
		return delegate;
	    }
	}

	return null;
    }

    /**
     * The settings used by the highlights created by this factory.
     */
    public static class Settings
    {
        /**
         * Each field is the fallback used when a mark has no "class" property, or when that class
         * names no settings of the right type.
         */
        public Caret.Settings dotSettings;
        public TextHighlight.Settings textSelectionSettings;
        public NodeHighlight.Settings nodeSelectionSettings;

        public TextLocationHighlight.Settings bookmarkSettings;
        public TextHighlight.Settings textHighlightSettings;
        public NodeHighlight.Settings nodeHighlightSettings;

        private Hashtable highlightSettingsMap = new Hashtable();

        public Settings()
        {
            dotSettings         = new Caret.Settings();
            dotSettings.color   = Color.red;
            // This turns blinking on for carets from this factory; Caret.Settings alone defaults
            // to no blinking.
            dotSettings.blinkDelay = 500;
            dotSettings.blinkColor = Color.black;
            dotSettings.blinkWhenEditable = true;

            textSelectionSettings       = new TextHighlight.Settings();
            textSelectionSettings.color = Color.pink;

            nodeSelectionSettings       = new NodeHighlight.Settings();
            nodeSelectionSettings.color = Color.red;

            bookmarkSettings       = new TextLocationHighlight.Settings();
            bookmarkSettings.color = new Color(96, 96, 152);

            textHighlightSettings       = new TextHighlight.Settings();
            textHighlightSettings.color = new Color(200, 200, 248);

            nodeHighlightSettings       = new NodeHighlight.Settings();
            nodeHighlightSettings.color = new Color(96, 96, 152);
        }

        /*
         * The settings registered under a name are used by the bookmarks
         * and highlights whose "class" property has this value.
         */
        public void put(String name, HighlightSettings settings)
        {
            // A later put under the same name replaces the earlier entry. As with any Hashtable, a
            // null name throws NullPointerException, and so does get or remove with a null name.
            highlightSettingsMap.put(name,
                new HighlightSettingsEntry(name, settings));
        }

        public HighlightSettings remove(String name)
        {
            HighlightSettingsEntry entry = (HighlightSettingsEntry)
                highlightSettingsMap.remove(name);
            return entry==null ? null : entry.settings;
        }

        public HighlightSettings get(String name)
        {
            HighlightSettingsEntry entry = (HighlightSettingsEntry)
                highlightSettingsMap.get(name);
            return entry==null ? null : entry.settings;
        }

        public Enumeration enumerate()
        {
            // Enumerates HighlightSettingsEntry objects, not HighlightSettings, so callers can
            // also read the class value.
            return highlightSettingsMap.elements();
        }
    }

    public static final class HighlightSettingsEntry
    {
        public String classValue;
        public HighlightSettings settings;

        public HighlightSettingsEntry(String classValue, HighlightSettings settings)
        {
            this.classValue = classValue;
            this.settings = settings;
        }
    }

    /**
     * Sets {@link #settings} and applies them.
     */
    public void setSettings(Settings settings)
    {
        this.settings = settings;
        applySettings();
    }

    /**
     * Applies the settings of this factory. This is achieved by
     * repainting the entire view.
     *
     * @see DocumentView#repaint
     */
    public void applySettings()
    {
        docView.repaint(false);
    }

    /**
     * Note that the returned settings are shared between all the
     * highlights created by this factory.
     */
    public Settings getSettings()
    {
        return settings;
    }

    /**
     * Sets {@link #doc} and passes it to the delegate factories.
     */
    public void setDocument(Document doc)
    {
        super.setDocument(doc);

        if(prefixToDelegate == null) {
            return;
        }

        // The values are copied into an array so that duplicates can be nulled out without
        // touching the map. One delegate instance is stored under every prefix of its
        // registration.
        HighlightFactory[] delegate = new HighlightFactory[prefixToDelegate.size()];
        prefixToDelegate.values().toArray(delegate);

        for(int i = 0; i < delegate.length; ++i) {
            HighlightFactory f = delegate[i];
            if(f != null) {
                f.setDocument(doc);
                
                // makes sure that setDocument is not called multiple
                // times on the same delegate if the same delegate is
                // associated with several prefixes.
                
                for(int j = i+1; j < delegate.length; ++j) {
                    if(delegate[j] == f) {
                        delegate[j] = null;
                    }
                }
            }
        }
    }

    // Marks having an id of form "prefix.stuff" (other than bookmarks
    // and highlights) are handled by the delegate factory associated
    // with 'prefix'.

    protected HashMap prefixToDelegate = null;

    public Highlight createHighlight(Mark mark)
    {
        Highlight highlight = null;

        Object id = mark.getId();
        // A MARK highlight spans from the mark to the dot. Without a dot there is no second end,
        // so no highlight is made.
        if(id == "DOT") {
            highlight = new Caret(docView,
                (TextLocation)mark, settings.dotSettings);
        } else if(id == "MARK") {
            TextLocation dot = mark.getManager().getDot();
            if(dot == null) {
                // Dot hasn't been enabled (yet).
                return null;
            }
            highlight = new TextHighlight(docView,
                (TextLocation)mark, dot, settings.textSelectionSettings);
        } else if(id == "SELECTED") {
            highlight = new NodeHighlight(docView,
                (NodeMark)mark, null, settings.nodeSelectionSettings);
        } else if(id == "SELECTED2") {
            // The secondary selection is drawn as a range starting at the primary selected node,
            // so it needs that node to exist.
            NodeMark mark2 = mark.getManager().getSelected();
            if(mark2 == null) {
                // Selection hasn't been enabled (yet).
                return null;
            }
            highlight = new NodeHighlight(docView,
                mark2, (NodeMark)mark, settings.nodeSelectionSettings);
        } else {
            if(id instanceof String) {
                String name = (String)id;

                if(name.startsWith("bookmark.")) {
                    // Only type 1 marks are cast to TextLocation here; any other type gets no
                    // bookmark highlight.
                    if(mark.getType() != 1) {
                        return null;
                    }

                    highlight = new TextLocationHighlight(docView,
                        (TextLocation)mark, findBookmarkSettings(mark));

                } else if(name.startsWith("highlight.")) {
                    // 10 is the length of "highlight.". For example, "highlight.x" gives "x" and
                    // pairs with "highlight2.x"; a bare "highlight." gives "" and pairs with
                    // "highlight2.".
                    String suffix = 
                        name.length()>10 ? name.substring(10) : "";

                    Mark other = mark.getManager().get("highlight2."+suffix);

                    int type = mark.getType();
                    // Both ends of a pair must be the same type, because the casts below assume
                    // it.
                    if(other != null && other.getType() != type) {
                        return null;
                    }

                    switch(type) {
                    case 0:
                        highlight = new NodeHighlight(docView,
                            (NodeMark)mark, (NodeMark)other,
                            findNodeHighlightSettings(mark));
                        break;

                    case 1:
                        // A text highlight needs both ends. A node highlight (case 0) may stand
                        // alone, with other null.
                        if(other == null) {
                            break;
                        }

                        highlight = new TextHighlight(docView,
                            (TextLocation)mark, (TextLocation)other,
                            findTextHighlightSettings(mark));
                            break;

                    default:
                        break;
                    }

                } else if(name.startsWith("highlight2.")) {
                    // 11 is the length of "highlight2.". This end always needs its "highlight."
                    // partner, which becomes the first end. Settings here come from this mark's
                    // own "class" property.
                    String suffix = 
                        name.length()>11 ? name.substring(11) : "";

                    Mark other = mark.getManager().get("highlight."+suffix);
                    if(other == null) {
                        return null;
                    }

                    int type = mark.getType();
                    if(other.getType() != type) {
                        return null;
                    }

                    switch(type) {
                    case 0:
                        highlight = new NodeHighlight(docView,
                            (NodeMark)other, (NodeMark)mark,
                            findNodeHighlightSettings(mark));
                        break;

                    case 1:
                        highlight = new TextHighlight(docView,
                            (TextLocation)other, (TextLocation)mark,
                            findTextHighlightSettings(mark));
                        break;

                    default:
                        break;
                    }
                } else {
                    // The prefix is the text before the first '.'. A name with no '.' or starting
                    // with '.' gets no delegate, so null is returned. Non-String ids that are not
                    // the fixed constants also fall through to null.
                    String prefix = null;
                    int len = name.indexOf('.');
                    if(len > 0) {
                        prefix = name.substring(0, len);
                    }

                    HighlightFactory delegate = null;
                    if(prefix != null) {
                        delegate = findDelegate(prefix);
                        if(delegate != null) {
                            highlight = delegate.createHighlight(mark);
                        }
                    }
                }
            }
        }

        return highlight;
    }

    private TextLocationHighlight.Settings findBookmarkSettings(Mark mark)
    {
        String classValue = getClassValue(mark);
        if(classValue != null) {
            HighlightSettings hs = settings.get(classValue);
            // A name bound to settings of another highlight type is treated as unset, not as an
            // error.
            if(hs==null || !(hs instanceof TextLocationHighlight.Settings)) {
                // No Settings or invalid Settings.
                return settings.bookmarkSettings;
            }

            return (TextLocationHighlight.Settings)hs;
        }

        return settings.bookmarkSettings;
    }

    private TextHighlight.Settings findTextHighlightSettings(Mark mark)
    {
        String classValue = getClassValue(mark);
        if(classValue != null) {
            HighlightSettings hs = settings.get(classValue);
            if(hs==null || !(hs instanceof TextHighlight.Settings)) {
                // No Settings or invalid Settings.
                return settings.textHighlightSettings;
            }

            return (TextHighlight.Settings)hs;
        }

        return settings.textHighlightSettings;
    }

    private NodeHighlight.Settings findNodeHighlightSettings(Mark mark)
    {
        String classValue = getClassValue(mark);
        if(classValue != null) {
            HighlightSettings hs = settings.get(classValue);
            if(hs==null || !(hs instanceof NodeHighlight.Settings)) {
                // No Settings or invalid Settings.
                return settings.nodeHighlightSettings;
            }

            return (NodeHighlight.Settings)hs;
        }

        return settings.nodeHighlightSettings;
    }

    private static final String getClassValue(Mark mark)
    {
        Object value = mark.getProperty("class");
        // A "class" property that is not a String is ignored, so the default settings apply.
        if(value!=null && (value instanceof String)) {
            return (String)value;
        }

        return null;
    }

    private HighlightFactory findDelegate(String prefix)
    {
        HighlightFactory delegate = null;

        // Per-instance cache: the registered class is instantiated once per factory, then reused.
        if(prefixToDelegate != null) {
            delegate = (HighlightFactory)prefixToDelegate.get(prefix);
        }

        if(delegate == null) {
            Delegate gd = findRegisteredDelegate(prefix);
            if(gd == null) {
                // No delegate for this prefix.
                return null;
            }
            
            try {
                delegate = (HighlightFactory)
                    Class.forName(gd.factoryClassName).
                    getConstructor(new Class[] {DocumentView.class}).
                    newInstance(new Object[] {docView});
                // The new delegate gets the current document right away, because setDocument only
                // reaches delegates already in the map.
                delegate.setDocument(doc);
            } catch(Exception e) {
                // Ignored: this will return a null or incompletely built
                // HighlightFactory.
                e.printStackTrace();
            }

            // A failed instantiation is not cached, so it is retried on the next lookup for that
            // prefix. A prefix already mapped keeps its earlier delegate.
            if(delegate != null) {
                if(prefixToDelegate == null) {
                    prefixToDelegate = new HashMap();
                }
                for(int i = 0; i < gd.prefixes.length; ++i) {
                    String p = gd.prefixes[i];
                    if(!prefixToDelegate.containsKey(p)) {
                        prefixToDelegate.put(p, delegate);
                    }
                }
            }
        }

        return delegate;
    }
}
