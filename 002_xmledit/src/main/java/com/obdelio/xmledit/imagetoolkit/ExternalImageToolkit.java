package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.XNodeSelector;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * This class allows to build an ImageToolkit from a list of converters
 * which execute external commands.
 *
 * <p>This image toolkit is mainly useful for converting from a foreign image
 * format to an image format supported by the built-in image support (png, jpg,
 * gif, ...).
 *
 * @see ImageToolkit
 * @see ImageToolkits
 */
public class ExternalImageToolkit implements ImageToolkit
{
    /**
     * See {@link com.obdelio.xmledit.imagetoolkit.ExternalImageToolkit#ExternalImageToolkit
     * ExternalImageToolkit}.
     */
    public static final class Format
    {
        private String[] extensions;
        private byte[][] magicNumbers;
        private Name[] rootNames;
    
        /**
         * Creates a Format instance.
         *
         * @param extensions List of file extensions (without the "."), e.g.
         * "jpg", "jpeg" (the first extension should be the "suggested"
         * extension). At least one.
         *
         * @param magicNumbers List of (non empty) byte arrays which identify
         * this format. Used by ImageToolkit.getImageRenderer(byte[]). See {@link
         * com.obdelio.xmledit.imagetoolkit.ImageToolkitUtil#match
         * ImageToolkitUtil.match()}. May be null.
         * 
         * @param rootNames List of qualified Names representing the document
         * element of this format. Used by ImageToolkit.getImageRenderer(Element).
         * May be null.
         */
        public Format(
            String[] extensions, byte[][] magicNumbers, Name[] rootNames)
        {
            // The first extension names the temporary input file when a converter is picked by
            // magic number or root element, so a Format without extensions is rejected here.
            if(extensions == null || extensions.length == 0) {
                throw new IllegalArgumentException(
                    "at least one extension must be specified");
            }

            // Null lists become empty arrays so the matching loops need no null checks; such a
            // Format is then never selected by content or by element.
            if(magicNumbers == null) {
                magicNumbers = new byte[0][];
            }

            if(rootNames == null) {
                rootNames = new Name[0];
            }
    
            // The arrays are kept as given, and the getters return these same arrays.
            this.extensions = extensions;
            this.magicNumbers = magicNumbers;
            this.rootNames = rootNames;
        }

        public String[] getExtensions()
        {
            return extensions;
        }

        public byte[][] getMagicNumbers()
        {
            return magicNumbers;
        }

        public Name[] getRootNames()
        {
            return rootNames;
        }
    }

    /**
     * See {@link com.obdelio.xmledit.imagetoolkit.ExternalImageToolkit#ExternalImageToolkit
     * ExternalImageToolkit}.
     */
    public static final class Converter
    {
        private Format inputFormat;
        private Format outputFormat;
        private String commandTemplate;

        /**
         * Creates a Converter instance, i.e. /something/ that allows to
         * convert from a given (input) image format to a particular (output)
         * image format (typically a format supported by the built-in image
         * support).
         *
         * @param inputFormat Described the input image format.
         *
         * @param outputFormat Describes the output image format.
         *
         * @param commandTemplate A command template which describes the 
         * command to execute for the conversion.
         *
         * <p>An image conversion is performed by executing an external
         * program. <code>commandTemplate</code> is an operating system
         * "native" command template, e.g. on Unix,
         * "my_dia2svg $I $O $A", on Windows, "my_wmf2png.exe $I $O $A".
         *
         * <p>The command template may contain the following parameters:
         * <ul>
         * <li>$I expands to a string which represents the pathname of
         *     a file to convert.
         * <li>$O expands to a string which represents the pathname of
         *     the file to generate.
         * <li>$A expands to a string which is a finite, sequence of pairs of
         *     strings: either "name" "value" (.e.g --width 2cm), or "name "
         *     (if there's no value, .e.g. --browse). If value is not empty, it
         *     is enclosed within double quotes (").
         * <li>$S expands to the file separator used by the operating system
         *    (File.separator), e.g.  / (slash) on Unix, \ (backward slash) on
         *    Windows.
         * <li>$C expands into the name of the directory containing the
         *     configuration file of the toolkit.
         * <li>$c is similar to $C except that its expands into an external
         *     form URL.
         * </ul>
         */
        public Converter(
            Format inputFormat, Format outputFormat, String commandTemplate)
        {
            this.inputFormat = inputFormat;
            this.outputFormat = outputFormat;
            this.commandTemplate = commandTemplate;
        }

        public Format getInputFormat()
        {
            return inputFormat;
        }

        public Format getOutputFormat()
        {
            return outputFormat;
        }

        public String getCommandTemplate()
        {
            return commandTemplate;
        }
    }

    /**
     * Creates a new ExternalImageToolkit.
     *
     * @param name Name of the image toolkit.
     *
     * @param description Human readable description (possibly localized) of
     * the image toolkit.
     *
     * @param converters Image converters made available by this ExternalImageToolkit.
     *
     * @param configURL Configuration file used by this ExternalImageToolkit to
     * initialize the image converter fetched by its different 
     * <code>getImageRenderer</code> methods.
     *
     * @see com.obdelio.xmledit.imagetoolkit.ExternalImageToolkit.Converter#Converter
     */
    public ExternalImageToolkit(
        String name, String description, Converter[] converters, URL configURL)
    {
        this.name = name;
        this.description = description;
        this.converters = converters;
        this.configURL = configURL;
    }

    private String name;
    private String description;

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    private Converter[] converters;
    private URL configURL;

    public Converter[] getConverters()
    {
        return converters;
    }

    public URL getConfigurationURL()
    {
        return configURL;
    }

    public ImageRenderer getImageRenderer(URL location)
    {
        // Matching is by extension only; a URL without one gets no renderer.
        String inExtension = URLPathUtil.extension(location.toExternalForm());
        if(inExtension.length() == 0) {
            return null;
        }

        Converter selectedConverter = null;
        String selectedOutExtension = null;

        // The first converter in the array that accepts this extension and has a png, jpg, jpeg or
        // gif output wins, so array order is priority. Among its outputs, the first built-in one
        // is used, e.g. outputs {"svg", "png"} select "png".
        search:
        for(int c = 0; c < converters.length; ++c) {
            Converter converter = converters[c];

            String[] inExtensions = converter.inputFormat.extensions;
            for(int i = 0; i < inExtensions.length; ++i) {
                if(inExtensions[i].equalsIgnoreCase(inExtension)) {
                    String[] extensions = converter.outputFormat.extensions;
                    for(int j = 0; j < extensions.length; ++j) {
                        String outExtension = extensions[j];

                        if("png".equalsIgnoreCase(outExtension) ||
                           "jpg".equalsIgnoreCase(outExtension) || 
                           "jpeg".equalsIgnoreCase(outExtension) ||
                           "gif".equalsIgnoreCase(outExtension)) {

                            selectedConverter = converter;
                            selectedOutExtension = outExtension;
                            break search;
                        }
                    }

                    // No output format supported by the built-in toolkit:
                    // try next converter.
                    break;
                }
            }
        }

        if(selectedConverter == null) {
            return null;
        }

        return new ExternalImageToolkit.ImageRendererWrapper(
            selectedConverter.commandTemplate,
            configURL,
            inExtension,
            selectedOutExtension
        );
    }

    /**
     * Each createImage call overwrites the file, URL and renderer fields, so they describe only
     * the conversion in progress.
     */
    private static final class ImageRendererWrapper extends ImageRendererAdapter
    {
        private String commandTemplate;
        private URL configURL;
        private String inExtension;
        private String outExtension;

        private File inFile;
        private File outFile;
        private URL outURL;
        private ImageRenderer renderer;
        private boolean inFileIsTemp;
    
        public ImageRendererWrapper(
            String commandTemplate, URL configURL, 
            String inputExtension, String outputExtension)
        {
            this.commandTemplate = commandTemplate;
            this.configURL = configURL;

            // Lowercased once so the temporary files get lowercase suffixes whatever case the URL
            // or the Format used.
            inExtension = inputExtension.toLowerCase();
            outExtension = outputExtension.toLowerCase();
        }
    
        public Image createImage(
            URL location,
            double scale,
            int maxWidth, double dpi, int maxHeight, 
            boolean antialias, boolean imageIOAllowed, double gamma)
            throws Exception
        {
            // The output file and its built-in renderer come first; if no renderer exists,
            // createOutFile fails before any input file is created.
            createOutFile();

            // Locations which are not local files are first copied to a
            // temporary file.
            inFileIsTemp = false;

            // A local file is converted where it is and is never deleted afterwards; only a copy
            // made below is marked temporary.
            inFile = FileUtil.urlToFile(location);

            if(inFile == null) {
                inFile = File.createTempFile(
                    "tmp", "." + inExtension).getCanonicalFile();
            
                inFileIsTemp = true;

                try {
                    FileUtil.copyFile(location, inFile);
                } catch(Exception ex) {
                    // On a failed copy both temporary files are removed here, because the cleanup
                    // in the private createImage is never reached.
                    inFile.delete();
                    outFile.delete();
                    throw ex;
                }
            }

            return createImage(
                scale, maxWidth, dpi, maxHeight, antialias, imageIOAllowed, gamma);
        }

        private void createOutFile()
            throws IOException, RuntimeException
        {
            // createTempFile leaves an empty file that the external command is expected to
            // overwrite. Its extension decides which built-in renderer is chosen.
            outFile = File.createTempFile(
                "tmp", "." + outExtension).getCanonicalFile();

            outURL = FileUtil.fileToURL(outFile);
            // The three getImageRenderer methods only pass png, jpg, jpeg or gif as the output
            // extension, so a null renderer means the built-in toolkit lacks that format.
            renderer = ImageToolkits.getBuiltin().getImageRenderer(outURL);

            if(renderer == null) {
                outFile.delete();

                throw new RuntimeException(
                    "internal error: "+
                    "built-in image toolkit does not have an ImageRenderer "+
                    "for '" + URLUtil.toDisplayForm(outURL) + "'");
            }
        }

        /**
         * Runs the command, then renders its output. The finally block always deletes the output
         * file, and deletes the input file only if it is a temporary copy, whether the command or
         * the rendering failed or not.
         */
        private Image createImage(
            double scale, int maxWidth, double dpi, int maxHeight, 
            boolean antialias, boolean imageIOAllowed, double gamma)
            throws Exception
        {
            try {
                // With no console, a failed command raises a RuntimeException whose message
                // carries the command's output.
                executeCommand(
                    commandTemplate, configURL, inFile, outFile, null, null);

                return renderer.createImage(
                    outURL, scale, maxWidth, dpi, maxHeight, 
                    antialias, imageIOAllowed, gamma);
            } finally {
                if(inFileIsTemp) {
                    inFile.delete();
                }
                outFile.delete();
            }
        }

        public Image createImage(
            byte[] data, URL location,
            double scale,
            int maxWidth, double dpi, int maxHeight, 
            boolean antialias, boolean imageIOAllowed, double gamma)
            throws Exception
        {
            createOutFile();

            // Raw bytes always go to a temporary input file named with the input format's first
            // extension.
            inFile = File.createTempFile(
                "tmp", "." + inExtension).getCanonicalFile();
            inFileIsTemp = true;

            try {
                FileUtil.saveBytes(data, inFile);
            } catch(Exception ex) {
                inFile.delete();
                outFile.delete();
                throw ex;
            }

            return createImage(
                scale, maxWidth, dpi, maxHeight, antialias, imageIOAllowed, gamma);
        }

        public Image createImage(
            Element object,
            double scale,
            int maxWidth, double dpi, int maxHeight, 
            boolean antialias, boolean imageIOAllowed, double gamma)
            throws Exception
        {
            createOutFile();

            inFile = File.createTempFile(
                "tmp", "." + inExtension).getCanonicalFile();
            inFileIsTemp = true;

            try {
                // The element is copied into a document of its own, and its resources are
                // processed against that document's location before it is saved as the command's
                // input.
                Document doc = ForeignObjectUtil.copyObjectAsDocument(object);
                XNodeSelector resSpec =
                    ForeignObjectUtil.guessResourcesSpec(doc.getRootElement());
                ForeignObjectUtil.processObjectResources(
                    doc, doc.getLocation(), resSpec);
                ForeignObjectUtil.saveObject(doc, inFile);
            } catch(Exception ex) {
                inFile.delete();
                outFile.delete();
                throw ex;
            }

            return createImage(
                scale, maxWidth, dpi, maxHeight, antialias, imageIOAllowed, gamma);
        }
    }

    /**
     * Executes command <code>commandTemplate</code>.
     */
    private static final void executeCommand(
        String commandTemplate, URL configURL, 
        File inFile, File outFile, 
        String[] options, Console console)
        throws RuntimeException
    {
        // Options are a flat array of name/value pairs: names at even indexes, values at odd ones.
        // An empty value adds the name alone; otherwise the value is wrapped in double quotes,
        // e.g. {"-w", "2cm"} gives -w "2cm".
        String optionsSpec = "";

        if(options != null && options.length > 0) {
            StringBuffer buffer = new StringBuffer();

            for(int i = 0; i < options.length; i += 2) {
                String name = options[i];
                String value = options[i + 1];
        
                if(i > 0) {
                    buffer.append(' ');
                }
                buffer.append(name);

                if(value.length() > 0) {
                    buffer.append(" \"");
                    buffer.append(value);
                    buffer.append('"');
                }
            }
    
            optionsSpec = buffer.toString();
        }

        // $C and $c expand to empty strings without a config URL. $C also stays empty when the
        // config URL is not a local file.
        String inputDir = "";
        String inputDirURL = "";

        if(configURL != null) {
            File file = FileUtil.urlToFile(configURL);
            if(file != null) {
                inputDir = file.getParent();
            }

            URL url = URLUtil.getDirectory(configURL);
            if(url != null) {
                inputDirURL = dirToExternalForm(url);
            }
        }

        // vars and values are parallel arrays: each variable is replaced by the value at the same
        // index.
        char[] vars = new char[]{
            'I', 'O', 'A',
            'S',
            'C', 'c',
        };

        String[] values = new String[]{
            inFile.getPath(), outFile.getPath(), optionsSpec,
            File.separator,
            inputDir, inputDirURL,
        };

        String command = StringUtil.substituteVars(commandTemplate, vars, values);
        // Filled by shellExec with two captured output texts, either of which may be null or
        // empty.
        String[] out = new String[2];
        
        int status;

        // Failing to start the command is reported here; a nonzero exit status is reported
        // separately below.
        try {
            status = PlatformUtil.shellExec(command, out);
        } catch(Exception ex) {
            throw new RuntimeException(
                "cannot execute command \"" + command + "\": " + 
                MiscUtil.reason(ex));
        }

        // With a console, the output is shown even when the command succeeds. Without one, it is
        // kept only for the error message.
        if(console != null) {
            // TBD: stderr first?
            if(out[0] != null && out[0].length() > 0) {
                console.showMessage(out[0], 0);
            }
            if(out[1] != null && out[1].length() > 0) {
                console.showMessage(out[1], 2);
            }
        }

        // Any nonzero status is a failure. The output is appended to the message only when it was
        // not already shown on a console.
        if(status != 0) {
            StringBuffer buf = new StringBuffer();
            buf.append("command \"");
            buf.append(command);
            buf.append("\" exited abnormally (status = ");
            buf.append(status);
            buf.append(')');

            if(console == null) {
                if(out[0] != null && out[0].length() > 0) {
                    buf.append('\n');
                    buf.append(out[0]);
                }
                if(out[1] != null && out[1].length() > 0) {
                    buf.append('\n');
                    buf.append(out[1]);
                }
            }

            throw new RuntimeException(buf.toString());
        }
    }

    /**
     * Drops one trailing slash unless the path is the root, e.g. file:/opt/conf/ becomes
     * file:/opt/conf, while file:/ stays as it is.
     */
    private static final String dirToExternalForm(URL url)
    {
        String str = url.toExternalForm();

        if(str.endsWith("/") && !"/".equals(url.getPath())) {
            str = str.substring(0, str.length() - 1);
        }

        return str;
    }

    /**
     * Matches the data against each converter's magic numbers. The data carries no name, so the
     * converter's first input extension names the temporary file.
     */
    public ImageRenderer getImageRenderer(byte[] data)
    {
        Converter selectedConverter = null;
        String selectedInExtension = null;
        String selectedOutExtension = null;

        search:
        for(int c = 0; c < converters.length; ++c) {
            Converter converter = converters[c];
            
            byte[][] magicNumbers = converter.inputFormat.magicNumbers;
            for(int i = 0; i < magicNumbers.length; ++i) {
                if(ImageToolkitUtil.match(magicNumbers[i], data)) {
                    selectedOutExtension = null;

                    String[] extensions = converter.outputFormat.extensions;
                    for(int j = 0; j < extensions.length; ++j) {
                        String outExtension = extensions[j];

                        if("png".equalsIgnoreCase(outExtension) ||
                           "jpg".equalsIgnoreCase(outExtension) || 
                           "jpeg".equalsIgnoreCase(outExtension) ||
                           "gif".equalsIgnoreCase(outExtension)) {

                            selectedOutExtension = outExtension;
                            break;
                        }
                    }

                    // A converter whose magic number matches but which has no built-in output
                    // format is skipped, and the search goes on with the next converter.
                    if(selectedOutExtension != null) {
                        selectedConverter = converter;
                        selectedInExtension = converter.inputFormat.extensions[0];
                        break search;
                    }

                    // Match found!
                    break;
                }
            }   
        }  

        if(selectedConverter == null) {
            return null;
        }

        return new ExternalImageToolkit.ImageRendererWrapper(
            selectedConverter.commandTemplate,
            configURL,
            selectedInExtension,
            selectedOutExtension
        );
    }

    public ImageRenderer getImageRenderer(Element object) 
    {
        Name rootName = object.getName();

        Converter selectedConverter = null;
        String selectedInExtension = null;
        String selectedOutExtension = null;

        search:
        for(int c = 0; c < converters.length; ++c) {
            Converter converter = converters[c];
            
            Name[] rootNames = converter.inputFormat.rootNames;
            // TBD: use qualified names?
            for(int i = 0; i < rootNames.length; ++i) {
                // Names are compared by reference, so the element's Name must be the very instance
                // listed in the Format's rootNames; an equal but distinct Name does not match.
                if(rootNames[i] == rootName) {
                    selectedOutExtension = null;

                    String[] extensions = converter.outputFormat.extensions;
                    for(int j = 0; j < extensions.length; ++j) {
                        String outExtension = extensions[j];

                        if("png".equalsIgnoreCase(outExtension) ||
                           "jpg".equalsIgnoreCase(outExtension) || 
                           "jpeg".equalsIgnoreCase(outExtension) ||
                           "gif".equalsIgnoreCase(outExtension)) {

                            selectedOutExtension = outExtension;
                            break;
                        }
                    }

                    if(selectedOutExtension != null) {
                        selectedConverter = converter;
                        selectedInExtension = converter.inputFormat.extensions[0];
                        break search;
                    }

                    // Match found!
                    break;
                }
            }   
        }  

        if(selectedConverter == null) {
            return null;
        }

        return new ExternalImageToolkit.ImageRendererWrapper(
            selectedConverter.commandTemplate,
            configURL,
            selectedInExtension,
            selectedOutExtension
        );
    }

    /**
     * Unlike getImageRenderer, the output extension is whatever outFile has and need not be a
     * built-in format. The first converter accepting both extensions, ignoring case, wins. A file
     * without an extension gets no converter.
     */
    public ImageConverter getImageConverter(File inFile, File outFile) 
    {
        String inExtension = FileUtil.fileExtension(inFile.getPath());
        if(inExtension.length() == 0) {
            return null;
        }

        String outExtension = FileUtil.fileExtension(outFile.getPath());
        if(outExtension.length() == 0) {
            return null;
        }

        Converter selectedConverter = null;

        for(int c = 0; c < converters.length; ++c) {
            Converter converter = converters[c];

            // Check match for input Format.

            String[] extensions = converter.inputFormat.extensions;
            boolean found = false;
            
            for(int i = 0; i < extensions.length; ++i) {
                if(extensions[i].equalsIgnoreCase(inExtension)) {
                    found = true;
                    break;
                }
            }

            if(!found) {
                continue;
            }

            // Check match for output Format.

            extensions = converter.outputFormat.extensions;
            found = false;

            for(int j = 0; j < extensions.length; ++j) {
                if(extensions[j].equalsIgnoreCase(outExtension)) {
                    found = true;
                    break;
                }
            }

            if(found) {
                selectedConverter = converter;
                break;
            }
        }

        if(selectedConverter == null) {
            return null;
        }

        // The returned converter uses the files passed to convertImage, not the inFile and outFile
        // given here, which only serve to pick the converter; only the template is captured.
        final String commandTemplate = selectedConverter.commandTemplate;

        return new ImageConverter() {
            public void convertImage(
                File inFile, File outFile, 
                String[] options, Console console) throws Exception
            {
                executeCommand(
                    commandTemplate, configURL, inFile, outFile, options, console);
            }
        };
    }
}
