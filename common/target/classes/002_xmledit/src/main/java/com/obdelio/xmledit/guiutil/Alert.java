package com.obdelio.xmledit.guiutil;

import com.obdelio.xmledit.util.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;
import java.util.StringTokenizer;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * Facility for popping an alert window.
 * @exclude
 */
public final class Alert
{
    /**
     * Localized titles are fetched once, when the class is loaded.
     */
    private static final String errorLabel = 
        Msg.msg("error");
    private static final String warningLabel = 
        Msg.msg("warning");
    private static final String infoLabel = 
        Msg.msg("info");

    public static void showError(Component parent, String errorMessage)
    {
        showAlert(parent, errorMessage, JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarning(Component parent, String errorMessage)
    {
        showAlert(parent, errorMessage, JOptionPane.WARNING_MESSAGE);
    }

    public static void showInfo(Component parent, String errorMessage)
    {
        showAlert(parent, errorMessage, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * errorMessage may be a String or an Object[] of components, which JOptionPane stacks
     * vertically.
     */
    private static void showAlert(
        Component parent, Object errorMessage, int errorType)
    {
        String title;

        switch (errorType) {
        case JOptionPane.INFORMATION_MESSAGE:
            title = infoLabel;
            break;
        case JOptionPane.WARNING_MESSAGE:
            title = warningLabel;
            break;
        // Any type other than information or warning gets the error title, including PLAIN_MESSAGE
        // and QUESTION_MESSAGE.
        default:
            title = errorLabel;
            break;
        }

        parent = AWTUtil.getDialogAnchor(parent);
        JOptionPane.showMessageDialog(parent, errorMessage, title, errorType);
    }

    public static boolean confirm(Component parent, String message)
    {
        parent = AWTUtil.getDialogAnchor(parent);

        int option =
            JOptionPane.showConfirmDialog(parent, message, 
                Msg.msg("confirm"), JOptionPane.OK_CANCEL_OPTION);

        // Cancel and closing the dialog both return false.
        return (option == JOptionPane.OK_OPTION);
    }

    /**
     * The message is processed as follows:
     * <p>
     * If <code>message.length()</code> &lt;= <code>maxLineLength</code> 
     * NOOP. Same for when <code>message</code> contains NO spaces whatsoever.
     * Otherwise, this method breaks <code>message</code> into words: words 
     * are separated by spaces (' '). Next it iterates thru words and stores 
     * them into lines. Words must not cross line boundaries. A word longer
     * than <code>maxLineLength</code> is kept whole on its own line.
     * <p>
     * Under no circumstances more than <code>maxLines</code> number of lines 
     * may be produced.
     */
    public static String limitMessage(
        String message, int maxLineLength, int maxLines)
    {
        StringBuffer out = new StringBuffer();

        int lineNo = 0;

        // Each '\n'-separated line is wrapped on its own. lineNo counts output lines across all of
        // them, and processing stops once it reaches maxLines.
        String lines[] = StringUtil.split(message, '\n');
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            if (i > 0) {
                out.append('\n');
            }

            if (line.length() <= maxLineLength || line.indexOf(' ') < 0) {
                // NOOP.
                out.append(line);
                ++lineNo;
            } else {
                int lineLength = 0; // Current length of line.

                // StringTokenizer skips empty tokens, so runs of spaces collapse to one.
                StringTokenizer st = new StringTokenizer(line, " ");
                while (st.hasMoreTokens()) {
                    String word = st.nextToken();

                    int wordLength = word.length();
                    // With maxLineLength 7, "aaa bbb ccc" becomes "aaa bbb\nccc". When lineLength
                    // is 0, a word is appended whole even if it alone exceeds the limit.
                    if ((lineLength + wordLength) > maxLineLength) {
                        if (lineLength > 0) {
                            out.append('\n');

                            lineLength = 0;

                            ++lineNo;
                            // Breaking here drops the current word and all words after it.
                            if (lineNo >= maxLines) {
                                break;
                            }
                        }
                        // else fall through...
                        // Word too long.
                    } else if (lineLength > 0) {
                        out.append(' ');
                        ++lineLength;
                    }

                    out.append(word);
                    lineLength += wordLength;
                }

                if (lineLength > 0) {
                    ++lineNo;
                }
            }

            if (lineNo >= maxLines) {
                break;
            }
        }

        return out.toString();
    }

    // -----------------------------------------------------------------------
    // showAlert(... String[] ...)
    // -----------------------------------------------------------------------

    public static void showError(
        Component parent, String title, String msgs[])
    {
        // Shown in a proportional font with word wrapping, 25 rows by 80 columns.
        showError(parent, title, concatLines(msgs), true, 25, 80);
    }

    public static void showWarning(
        Component parent, String title, String msgs[])
    {
        showWarning(parent, title, concatLines(msgs), true, 25, 80);
    }

    public static void showInfo(
        Component parent, String title, String msgs[])
    {
        showInfo(parent, title, concatLines(msgs), true, 25, 80);
    }

    /**
     * Every message, the last included, is followed by a blank line. {"a", "b"} gives
     * "a\n\nb\n\n", and an empty array gives "".
     */
    public static final String concatLines(String msgs[])
    {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < msgs.length; ++i) {
            sb.append(msgs[i]);
            sb.append("\n\n");
        }

        return sb.toString();
    }

    // -----------------------------------------------------------------------
    // showAlert(... String ...)
    // -----------------------------------------------------------------------

    /**
     * Shows the specified error message in a scrollable JTextArea.
     */
    public static void showError(
        Component parent, String title, 
        String message, boolean proportional, int rows, int columns)
    {
        Object content[] = 
            createTextContent(title, message, proportional, rows, columns);
        showAlert(parent, content, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows the specified warning message in a scrollable JTextArea.
     */
    public static void showWarning(
        Component parent, String title, 
        String message, boolean proportional, int rows, int columns)
    {
        Object content[] = 
            createTextContent(title, message, proportional, rows, columns);
        showAlert(parent, content, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Shows the specified information message in a scrollable JTextArea.
     */
    public static void showInfo(
        Component parent, String title, 
        String message, boolean proportional, int rows, int columns)
    {
        Object content[] = 
            createTextContent(title, message, proportional, rows, columns);
        showAlert(parent, content, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Returns the title label followed by the scrolled text, for use as a JOptionPane message.
     */
    public static Object[] createTextContent(
        String title, String message, 
        boolean proportional, int rows, int columns)
    {
        JTextArea txta = new JTextArea(message, rows, columns);

        // Use a smaller font than usual.
        Font font = txta.getFont();
        // The size is 2 points smaller but never below 12: 13 gives 12, 16 gives 14.
        String fontFamily = (proportional)? font.getFamily() : "Monospaced";
        font = 
            new Font(fontFamily, Font.PLAIN, Math.max(12, font.getSize() - 2));
        txta.setFont(font);

        txta.setEditable(false);
        // Monospaced text is not wrapped, so columns stay aligned and the scroll pane shows the
        // overflow.
        txta.setLineWrap(proportional);
        txta.setWrapStyleWord(proportional);

        JLabel lbl = new MultiLineJLabel(title);

        JScrollPane scrollPane = new JScrollPane(txta);

        return new Object[] { lbl, scrollPane };
    }

    // -----------------------------------------------------------------------
    // showAlert(... String html ...)
    // -----------------------------------------------------------------------

    /**
     * Shows the specified HTML content in a scrollable JEditorPane.
     */
    public static void showErrorHTML(
        Component parent, String title, 
        String html, int width, int height)
    {
        Object content[] = createHTMLContent(title, html, width, height);
        showAlert(parent, content, JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Shows the specified HTML content in a scrollable JEditorPane.
     */
    public static void showWarningHTML(
        Component parent, String title, 
        String html, int width, int height)
    {
        Object content[] = createHTMLContent(title, html, width, height);
        showAlert(parent, content, JOptionPane.WARNING_MESSAGE);
    }
 
    /**
     * Shows the specified HTML content in a scrollable JEditorPane.
     */
    public static void showInfoHTML(
        Component parent, String title, 
        String html, int width, int height)
    {
        Object content[] = createHTMLContent(title, html, width, height);
        showAlert(parent, content, JOptionPane.INFORMATION_MESSAGE);
    }
    
    public static Object[] createHTMLContent(
        String title, String html, int width, int height)
    {
        JEditorPane pane = new JEditorPane();

        HTMLEditorKit kit = (HTMLEditorKit)
            pane.getEditorKitForContentType("text/html");
        StyleSheet css = kit.getStyleSheet();
        css.addRule("body { font-family: sans-serif; font-size: 12pt; }");
        // The kit must be installed before read() so that the string is parsed as HTML rather than
        // plain text.
        pane.setEditorKit(kit);

        pane.setEditable(false);

        try {
            // A StringReader holds its data in memory, so an IOException is not expected here.
            pane.read(new StringReader(html), null);
        } catch (IOException e) {
            // NEVER reached.
        }

        JScrollPane scrollPane = new JScrollPane(pane);
        // The size is set on the scroll pane, so longer content scrolls within width by height.
        scrollPane.setPreferredSize(new Dimension(width, height));

        // Keeps the view at the top left of the document.
        pane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));

        JLabel lbl = new MultiLineJLabel(title);

        return new Object[] { lbl, scrollPane };
    }
}
