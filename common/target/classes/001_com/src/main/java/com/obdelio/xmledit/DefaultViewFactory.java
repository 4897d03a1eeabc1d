package com.obdelio.xmledit;

import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.TextModel;
import com.obdelio.xmledit.modeltool.ElementUtil;

/**
 * Every view it creates shares these same Settings objects, so changing one affects all views
 * built from it.
 */
public class DefaultViewFactory extends ViewFactory {
    private TreeView.Settings treeViewSettings;
    private WordView.Settings wordViewSettings;
    private CharView.Settings charViewSettings;

    /**
     * Constructs a view factory for the specified DocumentView.
     */
    public DefaultViewFactory(DocumentView docView) {
        this(docView,
            new TreeView.Settings(),
            new WordView.Settings(),
            new CharView.Settings());
    }

    /**
     * Constructs a view factory for the specified DocumentView and the specified
     * settings.
     */
    public DefaultViewFactory(DocumentView docView,
                              TreeView.Settings treeViewSettings,
                              WordView.Settings wordViewSettings,
                              CharView.Settings charViewSettings) {
        super(docView);
        this.treeViewSettings = treeViewSettings;
        this.wordViewSettings = wordViewSettings;
        this.charViewSettings = charViewSettings;
    }

    public TreeView.Settings getTreeViewSettings() {
        return treeViewSettings;
    }

    public WordView.Settings getWordViewSettings() {
        return wordViewSettings;
    }

    public CharView.Settings getCharViewSettings() {
        return charViewSettings;
    }

    public boolean isElementViewAttributeDependant(ElementModel element,
                                                   String attributeName,
                                                   ElementView parentView) {
        // With attributes shown, any attribute change needs a new view. Otherwise only xml:space
        // matters, since createTextView picks CharView or WordView from
        // ElementUtil.hasPreserveSpace.
        return
            (treeViewSettings.showAttributes ? true : attributeName.equals("xml:space"));
    }

    public ElementView createElementView(ElementModel element,
                                         ElementView parentView) {
        // Every element gets a TreeView, whatever its parentView.
        return new TreeView(element, treeViewSettings);
    }

    public TextView createTextView(TextModel text,
                                   ElementView parentView) {
        boolean preserveSpace =
            ElementUtil.hasPreserveSpace(text.getParentElement());

        return preserveSpace ?
            (TextView) new CharView(text, charViewSettings) :
            new WordView(text, wordViewSettings);
    }
}
