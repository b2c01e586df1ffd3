package de.dorlaza.androlyzer.dfg;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Enumeration;

import net.dongliu.apk.parser.ApkParser;
import net.dongliu.apk.parser.parser.ResourceTableParser;
import net.dongliu.apk.parser.struct.resource.ResourceEntry;
import net.dongliu.apk.parser.struct.resource.ResourcePackage;
import net.dongliu.apk.parser.struct.resource.ResourceTable;
import net.dongliu.apk.parser.struct.resource.Type;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;

public class ResourceIdProvider {
    private static final String LAYOUT_RES = "res/layout";
    private static final String MENU_RES = "res/menu";
    /**
     * Resource ids have the form 0xPPTTEEEE, and 0x7f is the package id of the app's own
     * resources.
     */
    private static final short RES_PKG_ID = 0x7f;
    private static final short LAYOUT_TYPE_ID = 0x03;
    private static final short MENU_TYPE_ID = 0x06;
    private static final String RESOURCE = "resources.arsc";
    ApkParser apkParser;
    ZipFile zipFile;
    public ResourceTable resTable;

    public ResourceIdProvider(ApkParser apkParser, ZipFile zipFile)
            throws IOException {
        this.apkParser = apkParser;
        this.zipFile = zipFile;
        this.resTable = parseResourceTable();
    }

    /**
     * Expects a path like "res/layout/main.xml". Part [1] must equal the type name, and part [2]
     * must equal the entry key, optionally followed by an extension. Returns 0 when nothing is found, and callers treat 0 as
     * unresolved.
     */
    int getResourceID(String fqn) {

        StringBuilder resourceIDString = new StringBuilder("");
        short typeID = 0;
        String[] fqnParts = fqn.split("/");


        if (fqn.contains(LAYOUT_RES)) {
            typeID = LAYOUT_TYPE_ID;
        } else if (fqn.contains(MENU_RES)) {
            typeID = MENU_TYPE_ID;
        }

        ResourcePackage resPackage = resTable.getPackage(RES_PKG_ID);

        if (resPackage.getTypes(typeID) != null) {
            for (Type t : resPackage.getTypes(typeID)) {
                if (t.name.equals(fqnParts[1])) {
                    for (int i = 0; i < t.resourceEntries.length; i++) {
                        ResourceEntry r = t.resourceEntries[i];
                        if (r != null && (fqnParts[2].equals(r.key) || fqnParts[2].startsWith(r.key + "."))) {
                            // The matching entry with a non-zero value resource id returns
                            // that id.
                            if (r.value != null && r.value.getResourceId() != 0) {
                                return (int) r.value.getResourceId();
                            } else {
                                // Concatenates the package id, a 0 digit, the type id and four hex
                                // digits of the entry index. For a layout with index 0 this gives "7f" + "0" + "3"
                                // + "0000" = 0x7f030000. The single type digit fits only because
                                // both type ids are below 0x10.
                                resourceIDString.append(Integer.toHexString(RES_PKG_ID))
                                        .append(0);
                                resourceIDString.append(Integer.toHexString(typeID));
                                resourceIDString.append(String.format("%04x", i));
                                return Integer.parseInt(resourceIDString.toString(), 16);
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    private ResourceTable parseResourceTable() throws IOException {
        ZipArchiveEntry re = null;
        Enumeration<ZipArchiveEntry> enu = zipFile.getEntries();
        while (enu.hasMoreElements()) {
            ZipArchiveEntry entry = enu.nextElement();
            // Only a root-level entry named exactly resources.arsc qualifies, and the last one
            // found wins. If there is none, IOException is thrown.
            if (!entry.isDirectory() && entry.getName().equals(RESOURCE)) {
                re = entry;
            }
        }
        if (re == null) {
            throw new IOException("resource table not found");
        }
        ByteBuffer buffer;
        try (InputStream reIS = zipFile.getInputStream(re)) {
            buffer = ByteBuffer.wrap(IOUtils.toByteArray(reIS));
        }
        ResourceTableParser resourceTableParser = new ResourceTableParser(buffer);
        resourceTableParser.parse();

        return resourceTableParser.getResourceTable();
    }
}
