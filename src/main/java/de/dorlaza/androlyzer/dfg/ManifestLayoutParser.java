/*
 * Pulls analysis entry points out of an APK: component class names from a manifest that is already
 * plain XML, and onClick handler names plus include links from the binary layout and menu XML
 * inside the archive. parseManifest runs the manifest string through a SAX handler that turns each
 * activity, service and provider name into DEX type notation. parseLayouts walks the zip entries
 * and turns each matching binary XML into text with transBinaryXml and a ResourceIdProvider. It
 * runs one reused handler over each file and records that file's callbacks, includes and resource
 * id. After the scan, included layouts whose id stayed 0 take the id of the layout that includes
 * them; setCalculateResourceIds must be called before parseLayouts to turn this off.
 */
package de.dorlaza.androlyzer.dfg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.dongliu.apk.parser.ApkParser;
import net.dongliu.apk.parser.exception.ParserException;
import net.dongliu.apk.parser.parser.BinaryXmlParser;
import net.dongliu.apk.parser.parser.XmlTranslator;
import net.dongliu.apk.parser.struct.resource.ResourceTable;
import net.dongliu.apk.parser.utils.Utils;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the Android Manifest.xml and layout xmls for source code information. Has to be
 * readily transformed from binary XML to plain XML, before it can be called.
 *
 */
public class ManifestLayoutParser {
    /**
     * String.matches must cover the whole entry name, so this selects entries that start with
     * res/layout or res/menu, qualified folders such as res/layout-land included, and end in xml.
     */
    private static final String LAYOUT_PATH_PATTERN = "(res/layout|res/menu).*xml$";
    private static final Logger log = Logger.getLogger(ManifestLayoutParser.class);
    /**
     * DEX type names such as Lcom/ex/Main; collected by parseManifest; each call appends, so
     * repeated calls add duplicates.
     */
    private final List<String> components = new ArrayList<>();
    /**
     * Layout entry path to resource id, filled only while calculateResourceIds is true; 0 means
     * ResourceIdProvider could not resolve the id.
     */
    private final HashMap<String, Integer> layoutResourceToId = new HashMap<>();
    /**
     * Included layout path to the path of the layout that includes it; if several layouts include
     * the same file, the last one scanned wins.
     */
    private final HashMap<String, String> includes = new HashMap<>();
    /**
     * Layout entry path to its onClick method names; files without any onClick attribute get no
     * entry.
     */
    private final HashMap<String, List<String>> callbacks = new HashMap<>();
    private final String apkPath;
    private final String manifest;
    private final ApkParser apkParser;
    /**
     * Set to true by the constructor; it controls both the per-file id lookup and the follow-up
     * pass at the end of parseLayouts.
     */
    private boolean calculateResourceIds;

    ManifestLayoutParser(String apkPath, String manifest, ApkParser apkParser)
            throws ParserConfigurationException, SAXException {
        this.apkPath = apkPath;
        this.manifest = manifest;
        this.apkParser = apkParser;
        calculateResourceIds = true;
    }

    /**
     * Requires the manifest to be plain XML already; the handler keeps its own list, so a parse
     * error surfaces as SAXException and leaves components unchanged.
     */
    void parseManifest() throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory parserFactor = SAXParserFactory.newInstance();
        SAXParser parser = parserFactor.newSAXParser();
        ManifestSAXHandler mhandler = new ManifestSAXHandler();

        parser.parse(new InputSource(new StringReader(manifest)), mhandler);
        components.addAll(mhandler.getComponents());
    }

    /**
     * parses layout files in an application by extracting onclick methods and includes
     *
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    void parseLayouts() throws IOException, ParserConfigurationException, SAXException {
        // use apache commons ZipFile to parse layout files...
        File apk = new File(apkPath);
        // Closed in the finally block below, either after every entry has been handled or when an
        // uncaught exception ends the scan.
        ZipFile zf = new ZipFile(apk);
        try {
        // set up sax parser for layout files...
        SAXParserFactory parseFactory = SAXParserFactory.newInstance();
        SAXParser saxParser = parseFactory.newSAXParser();
        // Reads resources.arsc once for the whole scan; its constructor throws IOException when
        // the archive has none, before any layout is parsed.
        ResourceIdProvider rProvider = new ResourceIdProvider(apkParser, zf);
        Enumeration<ZipArchiveEntry> enu = zf.getEntries();
        // One handler serves all files; after each successfully read file, clear gives it fresh
        // lists.
        LayoutSAXHandler lhandler = new LayoutSAXHandler();
        while (enu.hasMoreElements()) {
            ZipArchiveEntry entry = enu.nextElement();
            if (entry.getName().matches(LAYOUT_PATH_PATTERN)) {
                try {
                    log.debug("Parsing " + entry.getName());

                    // The binary layout is rendered to text XML with resource references resolved
                    // against the table held by rProvider.
                    String layoutString = transBinaryXml(entry.getName(), zf, rProvider);

                    StringReader characterStream = new StringReader(layoutString);
                    InputSource inputSource = new InputSource(characterStream);
                    // parse identified layout file
                    saxParser.parse(inputSource, lhandler);
                    // if resource id map is not used, skip this method
                    if (calculateResourceIds) {
                        // map layout file to resource id
                        layoutResourceToId.put(entry.getName(), rProvider.getResourceID(entry.getName()));
                    }
                    // add found onclick methods
                    if (!lhandler.getOnClickMethods().isEmpty()) {
                        // Stores the handler's current list object itself; it stays intact because
                        // clear assigns new lists instead of emptying the old ones.
                        callbacks.put(entry.getName(), lhandler.getOnClickMethods());
                    }
                    // add found includes if any...
                    if (!lhandler.getLayoutIncludes().isEmpty()) {
                        for (String include : lhandler.getLayoutIncludes()) {
                            // The key is the included file and the value the including file, the
                            // direction in which mapResourceIdsToLayoutIncludes looks them up.
                            includes.put(include, entry.getName());
                        }
                    }
                    // reset handler
                    lhandler.clear();
                    characterStream.close();
                } catch (ParserException pe) {
                    // A library parse failure skips only this entry; a SAXException from
                    // saxParser.parse is not caught here and ends the whole scan.
                    log.debug("Skipping " + entry.getName() + ".", pe);
                } catch (IOException e) {
                    log.error("Layout file " + entry.getName() + " could not be read.", e);
                }
            }
        }
        } finally {
            zf.close();
        }
        // if resource id is calculated, do a follow-through for layout files without id
        if (calculateResourceIds) {
            // Runs after the zip is closed because it only reads the maps filled above.
            mapResourceIdsToLayoutIncludes();
        }
    }

    /**
     * Reads the whole entry into memory, parses it with the library's binary XML parser under the
     * JVM default locale, and returns the text the translator built; returns null when the path is
     * not in the archive.
     */
    public String transBinaryXml(String path, ZipFile apkZipFile, ResourceIdProvider resourceIdProvider)
            throws IOException {
        //Implementation of getting correct "Resource" argument for Xml Translation methods - start

        ZipArchiveEntry entry = Utils.getEntry(apkZipFile, path);

        if (entry == null) {
            return null;
        }

        // Reuses the table the provider already parsed instead of reading resources.arsc again for
        // every layout.
        ResourceTable resourceTable = resourceIdProvider.resTable;

        InputStream in = apkZipFile.getInputStream(entry);
        try {

        ByteBuffer buffer = ByteBuffer.wrap(IOUtils.toByteArray(in));

        BinaryXmlParser binaryXmlParser = new BinaryXmlParser(buffer);

        Locale preferredLocale = Locale.getDefault();
        binaryXmlParser.setLocale(preferredLocale);
        XmlTranslator xmlTranslator = new XmlTranslator(resourceTable, preferredLocale);
        binaryXmlParser.setXmlStreamer(xmlTranslator);
        binaryXmlParser.parse();
        //Implementation of getting correct "Resource" argument for Xml Translation methods - end

        return xmlTranslator.getXml();
        } finally {
            in.close();
        }
    }


    /**
     * maps resource ids to layout includes, if current layout file is included in others
     */
    private void mapResourceIdsToLayoutIncludes() {
        // map resource ids of including layouts to layout includes, that are not resolved yet
        for (String layoutResource : callbacks.keySet()) {
            // Only layouts with onClick callbacks are candidates; one that is included somewhere
            // and got id 0 takes its includer's id, so res/layout/row.xml included by
            // res/layout/main.xml gets main's id.
            if (includes.get(layoutResource) != null && layoutResourceToId.get(layoutResource) == 0) {
                layoutResourceToId.put(layoutResource, layoutResourceToId.get(includes.get(layoutResource)));
            }
        }
    }

    public boolean isCalculateResourceIds() {
        return calculateResourceIds;
    }

    public void setCalculateResourceIds(boolean calculateResourceIds) {
        this.calculateResourceIds = calculateResourceIds;
    }

    public List<String> getComponents() {
        return components;
    }

    /**
     * Flattens the per-file lists into one new list; order follows the HashMap's iteration, and
     * the same name found in several files is kept each time.
     */
    public List<String> getCallbacks() {
        List<String> allCallbacks = new ArrayList<>();
        for (List<String> list : callbacks.values()) {
            allCallbacks.addAll(list);
        }
        return allCallbacks;
    }

    /**
     * Collects onClick values and include targets from one layout at a time; parseLayouts reads
     * both lists after each parse and then calls clear.
     */
    private static class LayoutSAXHandler extends DefaultHandler {
        private static final String INCLUDE = "include";
        private static final String LAYOUT = "layout";
        private static final String ON_CLICK = "android:onClick";
        /**
         * These lists are static, so every handler instance shares them, and each constructor call
         * replaces them.
         */
        static List<String> layoutIncludes;
        static List<String> onClickMethods;

        public LayoutSAXHandler() {
            onClickMethods = new ArrayList<String>();
            layoutIncludes = new ArrayList<String>();
        }

        @Override
        public void startElement(String uri, String localName,
                                 String qName, Attributes attrs) throws SAXException {
            // Attributes are looked up by qualified name, so the translated XML must keep the
            // android: prefix for the value to be found.
            String onClickMethod = attrs.getValue(ON_CLICK);

            if (onClickMethod != null) {
                onClickMethods.add(onClickMethod);
            }

            if (qName.equals(INCLUDE)) {
                // Turns a reference such as @layout/row into res/layout/row.xml, the same form as
                // a zip entry name, so it lines up with the keys of layoutResourceToId.
                layoutIncludes.add("res/" + attrs.getValue(LAYOUT).substring(1)
                        + ".xml");
            }
        }

        List<String> getLayoutIncludes() {
            return layoutIncludes;
        }

        List<String> getOnClickMethods() {
            return onClickMethods;
        }

        /**
         * Assigns new lists rather than emptying the old ones, so lists already stored in
         * callbacks keep their contents.
         */
        void clear() {
            onClickMethods = new ArrayList<>();
            layoutIncludes = new ArrayList<>();
        }
    }

    /**
     * Records the package of the manifest element and the android:name of each activity, service
     * and provider element as a DEX type name.
     */
    private static class ManifestSAXHandler extends DefaultHandler {
        private static final String MANIFEST = "manifest";
        private static final String PACKAGE = "package";
        /**
         * Must match the whole element name, so any other element, receiver included, is ignored.
         */
        private static final String COMPONENT_PATTERN = "(activity)|(service)|(provider)";
        private static final String NAME = "android:name";
        String packageName;
        List<String> components = new ArrayList<>();

        @Override
        public void startElement(String uri, String localName,
                                 String qName, Attributes attrs) throws SAXException {

            // The manifest element is the root, so packageName is set before any component name is
            // resolved against it.
            if (qName.equals(MANIFEST)) {
                packageName = attrs.getValue(PACKAGE);
            }

            if (qName.matches(COMPONENT_PATTERN) && attrs.getValue(NAME) != null) {
                addComponent(attrs.getValue(NAME));
            }
        }

        /**
         * adds a given Android component to the internal list
         *
         * @param component component class name
         */
        private void addComponent(String component) {
            // With package com.ex: com.ex.Main is kept as it is, Main becomes com.ex/Main, .Main
            // becomes com.ex.Main, and org.lib.Svc is kept as it is; transform then yields
            // Lcom/ex/Main; or Lorg/lib/Svc;.
            if (component.contains(packageName)) {
                components.add(transform(component));
            } else {
                // names without a dot or with a leading dot are relative to the package
                switch (component.indexOf('.')) {
                    case -1:
                        components.add(transform(packageName + "/" + component));
                        break;
                    case 0:
                        components.add(transform(packageName + component));
                        break;
                    default:
                        components.add(transform(component));
                        break;

                }
            }
        }

        /**
         * transforms a component class name to DEX notation
         *
         * @param component component class name
         * @return class name in DEX notation
         */
        private String transform(String component) {
            // Wraps the name in L and ; and then replaces every dot, so com.ex.Main becomes
            // Lcom/ex/Main;.
            return "L".concat(component).concat(";").replace(".", "/");
        }

        List<String> getComponents() {
            return components;
        }
    }


}
