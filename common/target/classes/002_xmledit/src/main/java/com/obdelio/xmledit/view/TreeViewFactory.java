package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.PreserveSpaceDefaultValue;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.Bitmap;
import com.obdelio.xmledit.guiutil.ImageResource;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

public class TreeViewFactory extends ViewFactory {
    // Tree settings

    protected Settings settings;

    protected DocumentType docType;
    protected boolean isUnconstrainedDocType;

    public TreeViewFactory(DocumentView docView) {
        super(docView);
        settings = new Settings();

        Font font = docView.getPanel().getFont();
        // The tree uses a font two points smaller than the panel font, e.g. a 12-point panel gives
        // 10; a 9-point panel gives 7, which changeFontSize raises to 8.
        settings.changeFontSize(font.getSize() - 2);
    }

    public void setDocument(Document doc) {
        super.setDocument(doc);

        if (doc != null) {
            docType =
                (DocumentType) doc.getProperty("DOCUMENT_TYPE");

            // A document without a DOCUMENT_TYPE property falls back to the unconstrained type, so
            // docType is never null after a non-null document is set. Passing null leaves docType
            // and isUnconstrainedDocType unchanged.
            if (docType == null)
                docType = UnconstrainedDocumentType.INSTANCE;

            isUnconstrainedDocType =
                (docType instanceof UnconstrainedDocumentType);
        }
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
        // Existing views were created with sub-objects of the old settings, so the whole view is
        // rebuilt from the root.
        applySettings();
    }

    public void applySettings() {
        // Does nothing until a document has been set.
        if (doc != null) {
            Element rootElem = doc.getRootElement();
            docView.rebuildView(rootElem);
        }
    }

    public Settings getSettings() {
        return settings;
    }

    public int elementAttributeChanged(ElementAttributeEvent e, int mode) {
        // The xml:space check only matters when text is shown, because text outlines are chosen
        // without looking at xml:space.
        if (settings.showText) {
            // Compared by reference, so only the Name.XML_SPACE instance itself matches.
            if (e.getName() == Name.XML_SPACE)
                // Text formatting (pre-formatted or not) can be affected.
                return REBUILD_VIEW;
        }

        // An element with no attributes gets no attribute view at all. A count of exactly 1 or 0
        // below is when that view must appear or disappear; any other attribute change only needs
        // a refresh.
        int n = e.getElementSource().getAttributeCount();

        switch (e.getId()) {
        case 20:
            if (n == 1)
                // Attributes were added and there was no attribute view.
                return REBUILD_VIEW;
            break;

        case 22:
            if (n == 0)
                // Last attribute removed. We need to remove the
                // attribute view (attribute outline).
                return REBUILD_VIEW;
            break;
        }

        return REFRESH_VIEW;
    }

    public ElementView createElementView(Element element,
                                         ElementView parentView) {
        // Create an UI element which is a tree view.
        TreeView view = new TreeView(element, settings.elementSettings);

        if (element.getAttributeCount() > 0) {
            // Add an UI element in first position which contains
            // attribute details (plain table or table outline).
            Gadget attributeView;

            if (settings.showAttribute)
                attributeView = new AttributeView(element,
                                                  settings.attributeSettings);
            else
                attributeView = new AttributeOutline(element,
                                                     settings.attributeOutlineSettings);

            // Index 0 places the attribute details before the element's child views.
            view.insertChild(0, attributeView);
        }

        return view;
    }

    public TextNodeView createTextView(Text text, ElementView parentView) {
        // Returns an UI element which is a word line or a
        // character/line (text) display box.

        if (! settings.showText)
            return new TextNodeOutline(text, settings.textOutlineSettings);

        // The cast expects every text node's parent to be an Element.
        Element parentElem = (Element) text.getParent();
        boolean preformattedText;

        if (isUnconstrainedDocType)
            preformattedText = parentElem.hasPreserveSpace();
        else {
            // With a real document type, xml:space is looked up through it, so a default value
            // declared there also counts.
            String s = docType.lookupElementAttribute(parentElem,
                                                      Name.XML_SPACE,
                                                      PreserveSpaceDefaultValue.INSTANCE);
            // A null result means not preformatted. The value is trimmed, so " preserve " matches,
            // but the match is case-sensitive.
            preformattedText = (s == null ? false : 
                                s.trim().equals("preserve"));
        }

        if (preformattedText)
            return new CharView(text, settings.preformattedTextSettings);
        else
            return new WordView(text, settings.textSettings);
    }

    public TextNodeView createCommentView(Comment comment,
                                          ElementView parentView) {
        if (settings.showComment)
            return new CharView(comment, settings.commentSettings);
        else
            return new TextNodeOutline(comment,
                                       settings.commentOutlineSettings);
    }

    public TextNodeView createProcessingInstructionView
        (ProcessingInstruction pi, ElementView parentView) {

        if (settings.showPI)
            return new CharView(pi, settings.piSettings);
        else
            return new TextNodeOutline(pi, settings.piOutlineSettings);
    }

    // Settings

    public static class Settings {
	public TreeView.Settings elementSettings;

	public AttributeView.Settings attributeSettings;
	public Outline.Settings attributeOutlineSettings;

	public WordView.Settings textSettings;
	public CharView.Settings preformattedTextSettings;
	public Outline.Settings textOutlineSettings;

	public CharView.Settings commentSettings;
	public Outline.Settings commentOutlineSettings;

	public CharView.Settings piSettings;
	public Outline.Settings piOutlineSettings;

	public boolean showAttribute;
	public boolean showText;
	public boolean showComment;
	public boolean showPI;

	public Settings() {
	    elementSettings = new TreeView.Settings();
	    elementSettings.icon = elementIcon;

            attributeSettings = new AttributeView.Settings();
            attributeOutlineSettings = new Outline.Settings();
            attributeOutlineSettings.icon = attributeIcon;

            textSettings = new WordView.Settings();
            preformattedTextSettings = new CharView.Settings();
            textOutlineSettings = new Outline.Settings();
            textOutlineSettings.icon = textIcon;

	    commentSettings = new CharView.Settings();
	    commentSettings.borderColor = new Color(128, 128, 0);
	    commentSettings.contentBackgroundColor = new Color(255,255,192);
	    commentOutlineSettings = new Outline.Settings();
	    commentOutlineSettings.icon = commentIcon;

	    piSettings = new CharView.Settings();
	    piSettings.autoLabel = true;
	    piSettings.borderColor = new Color(0, 128, 0);
	    piSettings.contentBackgroundColor = new Color(192,255,192);
	    piOutlineSettings = new Outline.Settings();
	    piOutlineSettings.icon = piIcon;

            // By default attributes, text, comments and processing instructions are all shown as
            // outlines.
            showAttribute = false;
            showText = false;
            showComment = false;
            showPI = false;
	}

	public void changeFontSize(int size) {
	    // Sizes below 8 are raised to 8.
	    if (size < 8)
		size = 8;

	    // Family and style come from the current text and preformatted fonts, so repeated calls
	    // only change the size. Both fonts must already be set.
	    Font f = textSettings.font;
	    Font font = new Font(f.getFamily(), f.getStyle(), size);
	    f = preformattedTextSettings.font;
	    Font preformattedFont = new Font(f.getFamily(), f.getStyle(), size);

	    // All outline, element and word views share one Font. Comments and processing instructions
	    // use the preformatted font.
	    elementSettings.font = font;
	    attributeSettings.font = font;
	    attributeOutlineSettings.font = font;
	    textSettings.font = font;
	    preformattedTextSettings.font = preformattedFont;
	    textOutlineSettings.font = font;
	    commentSettings.font = preformattedFont;
	    commentOutlineSettings.font = font;
	    piSettings.font = preformattedFont;
	    piOutlineSettings.font = font;
	}

	public static final Bitmap collapseBitmap =
            new Bitmap(9, 9,
                       new byte[] {
                           (byte) 0xff, 0x01, 0x01, 0x01, 0x01,
                           0x01, 0x01, 0x01, 0x7d, 0x01, 0x01, 0x01, 0x01,
                           0x01, 0x01, 0x01, (byte) 0xff, 0x01 });

	/**
	 * expandBitmap is also built 9 by 9, so these sizes hold for both bitmaps.
	 */
	public static final int collapseBitmapWidth =
            collapseBitmap.getWidth();
	public static final int collapseBitmapHeight =
            collapseBitmap.getHeight();

	public static final Bitmap expandBitmap =
            new Bitmap(9, 9,
                       new byte[] {
                           (byte) 0xff, 0x01, 0x01, 0x01, 0x11,
                           0x01, 0x11, 0x01, 0x7d, 0x01, 0x11, 0x01, 0x11,
                           0x01, 0x01, 0x01, (byte) 0xff, 0x01 });

        // Number of pixels required for drawing the rounded corner of
        // an element tree view.
	public static final int arcIndent = 5;

        /**
         * Loaded once, when Settings is first initialized.
         */
        public static Image elementIcon = bookGif("element.gif");
        public static Image attributeIcon = bookGif("attribute.gif");
        public static Image textIcon = bookGif("text.gif");
        public static Image commentIcon = bookGif("comment.gif");
        public static Image piIcon = bookGif("pi.gif");
    }

    /**
     * Filled in on the first bookGif call and reused afterwards.
     */
    static Class treeViewFactoryClass;

    // Loads an icon resource located next to this class.
    static Image bookGif(String name) {
        return ImageResource.get(
            treeViewFactoryClass != null ?
                treeViewFactoryClass :
                (treeViewFactoryClass = loadClass(
                        "com.obdelio.xmledit.view.TreeViewFactory")),
            name);
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error so it can be thrown from static
            // initializers without a throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
}
