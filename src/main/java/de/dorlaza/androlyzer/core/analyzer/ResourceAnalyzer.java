package de.dorlaza.androlyzer.core.analyzer;

import de.dorlaza.androlyzer.dfg.ResourceIdProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.dongliu.apk.parser.exception.ParserException;
import net.dongliu.apk.parser.parser.BinaryXmlParser;
import net.dongliu.apk.parser.parser.XmlTranslator;
import net.dongliu.apk.parser.struct.resource.ResourceTable;
import net.dongliu.apk.parser.utils.Utils;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Analyzer to analyze xml resource files, especially layout files.
 */
public class ResourceAnalyzer extends AbstractAnalyzer {
    public static final int VERSION = 1;
    private static final int FORMAT = 1;

    private static final Logger LOGGER = Logger.getLogger(ResourceAnalyzer.class);

    /**
     * String.matches needs the whole name to match, so the entry must start with res/layout or
     * res/menu and end in xml. "res/layout-land/main.xml" matches, but "assets/res/layout/x.xml"
     * does not.
     */
    private static final String LAYOUT_PATH_PATTERN = "(res/layout|res/menu).*xml$";

    private static final String JSON_KEY_LAYOUTS = "layouts";
    private static final String JSON_KEY_LAYOUT_NAME = "layoutName";
    private static final String JSON_KEY_ON_CLICKS = "onClicks";
    private static final String JSON_KEY_INCLUDES = "includes";

    private JSONObject payload = new JSONObject();

    @Override
    public int getFormatVersion() {
        return FORMAT;
    }

    @Override
    public int getAnalyzerVersion() {
        return VERSION;
    }

    @Override
    public void prepare(int numDex) {
        try {
            // All work happens here. The pre-scan, analysis and post-process round counts below
            // are all 0.
            parseLayouts();
        } catch (IOException e) {
            LOGGER.error("Could not read apk", e);
        } catch (ParserConfigurationException e) {
            LOGGER.error("Could not parse Layout file", e);
        } catch (SAXException e) {
            LOGGER.error("Mal formatted layout", e);
        }
    }

    @Override
    public void onPreProcessFinished() {
        // Nothing to do here
    }

    @Override
    public int getPreScanRounds() {
        return 0;
    }

    @Override
    public int getAnalysisRounds() {
        return 0;
    }

    @Override
    public int getPostProcessRounds() {
        return 0;
    }

    /**
     * Parses Layout Files in the zipfile.
     * <p>
     * The layout files are recognized by their locations in the apk.
     */
    void parseLayouts() throws IOException, ParserConfigurationException, SAXException {

        File apk = new File(apkPath);
        try (ZipFile zf = new ZipFile(apk)) {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // External general and parameter entities are turned off, so the parser does not
            // resolve entities from outside the document.
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            // The provider's resource table is used to resolve references while binary layouts are
            // translated to text xml.
            ResourceIdProvider rProvider = new ResourceIdProvider(apkParser, zf);

            Enumeration<ZipArchiveEntry> enu = zf.getEntries();

            // This is the SAX Handler for the xml parsing
            LayoutSAXHandler lhandler = new LayoutSAXHandler();
            JSONArray layoutsJsonArray = new JSONArray();
            while (enu.hasMoreElements()) {
                ZipArchiveEntry entry = enu.nextElement();
                if (entry.getName().matches(LAYOUT_PATH_PATTERN)) {
                    try {

                        LOGGER.debug("Parsing " + entry.getName());
                        JSONObject layoutJson = new JSONObject();
                        layoutJson.put(JSON_KEY_LAYOUT_NAME, entry.getName());
                        // there are binary xml files in the package that have to be converted
                        String layoutString = transBinaryXml(entry.getName(), zf, rProvider);

                        StringReader characterStream = new StringReader(layoutString);
                        InputSource inputSource = new InputSource(characterStream);
                        // The handler collects into its lists until clear is called, so they hold
                        // only this file's results as long as clear runs after each entry.
                        saxParser.parse(inputSource, lhandler);

                        // The key is always written, as an empty array when nothing was found.
                        if (lhandler.getOnClickMethods().length() != 0)
                            layoutJson.put(JSON_KEY_ON_CLICKS, lhandler.getOnClickMethods());
                        else
                            layoutJson.put(JSON_KEY_ON_CLICKS, new JSONArray());
                        if (lhandler.getLayoutIncludes().length() != 0)
                            layoutJson.put(JSON_KEY_INCLUDES, lhandler.getLayoutIncludes());
                        else
                            layoutJson.put(JSON_KEY_INCLUDES, new JSONArray());
                        layoutsJsonArray.put(layoutJson);
                        // This must follow reading both lists. Otherwise includes and onClicks
                        // from this file would appear in the next one.
                        lhandler.clear();
                        characterStream.close();
                    } catch (ParserException pe) {
                        // A layout that fails to parse is left out of the layouts array.
                        LOGGER.debug("Skipping " + entry.getName() + ".", pe);
                    } catch (IOException e1) {
                        LOGGER.error("Layout file " + entry.getName() + " could not be read.", e1);
                    }
                }
            }
            zf.close();
            payload.put(JSON_KEY_LAYOUTS, layoutsJsonArray);
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, without being declared.
            throw sneakyThrow(e);
        }
    }

    /**
     * creates string from binary xml file
     *
     * @param path                Binary xml file
     * @param apkZipFile          the apk
     * @param resourceIdProvider  provider of the resource table of the apk
     * @return The String representation of the layout, or null if the file is not in the apk
     * @throws IOException If the file couldn't be read
     */
    public String transBinaryXml(String path, ZipFile apkZipFile, ResourceIdProvider resourceIdProvider) throws IOException {
        ZipArchiveEntry entry = Utils.getEntry(apkZipFile, path);
        if (entry == null) {
            return null;
        }
        ResourceTable resourceTable = resourceIdProvider.resTable;
        InputStream in = apkZipFile.getInputStream(entry);
        try {
            // The whole entry is read into memory before parsing.
            ByteBuffer buffer = ByteBuffer.wrap(IOUtils.toByteArray(in));
            BinaryXmlParser binaryXmlParser = new BinaryXmlParser(buffer);
            // The JVM default locale decides which localized resource values are used when references
            // resolve.
            Locale preferLocale = Locale.getDefault();
            binaryXmlParser.setLocale(preferLocale);
            XmlTranslator xmlTranslator = new XmlTranslator(resourceTable, preferLocale);
            binaryXmlParser.setXmlStreamer(xmlTranslator);
            binaryXmlParser.parse();
            return xmlTranslator.getXml();
        } finally {
            in.close();
        }
    }

    /**
     * SAX Handler class.
     */
    private static class LayoutSAXHandler extends DefaultHandler {

        private static final String JSON_KEY_ON_CLICK_TYPE = "type";
        private static final String JSON_KEY_ON_CLICK_METHOD_CALL = "methodCall";

        private static final String ON_CLICK = "android:onClick";
        private static final String INCLUDE = "include";
        private static final String LAYOUT = "layout";
        static JSONArray onClickMethods;
        static JSONArray layoutIncludes;

        public LayoutSAXHandler() {
            onClickMethods = new JSONArray();
            layoutIncludes = new JSONArray();
        }

        /**
         * Inspect each element in the xml file and check if on click methods or includes are
         * referenced.
         */
        @Override
        public void startElement(String uri, String localName,
                                 String qName, Attributes attrs) throws SAXException {

            try {

                // The attribute is looked up by its qualified name, so it is found only under the
                // "android" prefix.
                String onClickMethod = attrs.getValue(ON_CLICK);
                if (onClickMethod != null) {
                    JSONObject onClick = new JSONObject();
                    // The type is the element name, e.g. "Button".
                    onClick.put(JSON_KEY_ON_CLICK_TYPE, qName);
                    onClick.put(JSON_KEY_ON_CLICK_METHOD_CALL, onClickMethod);
                    onClickMethods.put(onClick);
                }

                // A layout value such as "@layout/footer" becomes "res/layout/footer.xml" by
                // dropping its first character.
                if (qName.equals(INCLUDE)) {
                    // XML File are always zipped with .xml in the end
                    layoutIncludes.put("res/" + attrs.getValue(LAYOUT).substring(1) + ".xml");
                }
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }

        }

        /**
         * Returns a JSON Array of names of included Layout.
         *
         * @return List of included layouts
         */
        JSONArray getLayoutIncludes() {
            return layoutIncludes;
        }

        /**
         * Returns a JSON Array of onClick methods.
         *
         * @return List of onClick methods
         */
        JSONArray getOnClickMethods() {
            return onClickMethods;
        }

        /**
         * Resets onClick list and includes, as the handler is reused for each layout file.
         */
        void clear() {
            onClickMethods = new JSONArray();
            layoutIncludes = new JSONArray();
        }
    }

    @Override
    public void postProcess(int round) {
        if (round == 0)
            payload = new JSONObject();
    }

    @Override
    public AnalyzerReport getReport() {
        return buildReport(payload);
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the checked exception is thrown unchanged. The
        // return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
