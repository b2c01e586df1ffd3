package de.dorlaza.androlyzer.core.analyzer;

import de.dorlaza.androlyzer.util.CoreUtil;
import de.dorlaza.androlyzer.util.Stats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.jf.dexlib.DexFile;
import org.jf.dexlib.HeaderItem;
import org.tukaani.xz.XZInputStream;

/**
 * Wrapper for class and asset dex files inside a (android) .apk file.
 * 
 */
public class DexIterator implements Iterator<DexFile> {

    private static final Logger LOGGER = Logger.getLogger(DexIterator.class);
    private static final String CLASSES_REGEX = "(classes[0-9]*\\.dex)";
    private static final String ASSET_REGEX = "(^assets/.*\\.jar\\.xz$)";
    private static final Pattern CLASSES_PATTERN = Pattern.compile(CLASSES_REGEX);
    private static final Pattern CLASSES_ASSETS_PATTERN = Pattern.compile(CLASSES_REGEX + "|"
                                                                          + ASSET_REGEX);
    private static final int ZIP_BUFFER_SIZE = CoreUtil.isAndroid() ? 512 : 1024 * 1024;

    private final String apkPath;
    private final File apkFile;
    private final List<String> dexEntryNames;
    private int curDexFileIndex;
    private final Matcher classesMatcher = CLASSES_PATTERN.matcher("");
    private final Matcher classesAssetMatcher = CLASSES_ASSETS_PATTERN.matcher("");
    private int numberOfClasses;
    private long totalDexSize;
    private Map<String, Map<String, Long>> meta;
    private boolean metaComplete;
    private DexFile singleDexFile;

    /**
     * Constructor for initializing class providing zip readers.
     * 
     * @param apkPath to process
     */
    public DexIterator(final String apkPath) {
        this.metaComplete = false;
        this.curDexFileIndex = 0;
        this.numberOfClasses = 0;
        this.totalDexSize = 0;
        this.apkPath = apkPath;
        this.apkFile = new File(apkPath);
        this.dexEntryNames = new ArrayList<String>();
        this.meta = new HashMap<String, Map<String, Long>>();

        try {
            final ZipFile apkZip = new ZipFile(apkPath);
            final Enumeration<? extends ZipEntry> entries = apkZip.entries();
            ZipEntry zipEntry;
            String name;

            while (entries.hasMoreElements()) {
                zipEntry = entries.nextElement();
                name = zipEntry.getName();

                try {
                    this.classesAssetMatcher.reset(name);
                    if (this.classesAssetMatcher.matches()) {

                        // add compound or single dex entry
                        this.dexEntryNames.add(name);

                        // add number of classes and dex size
                        if (this.classesAssetMatcher.group().matches(CLASSES_REGEX)) {
                            this.numberOfClasses += getNumberOfClasses(apkZip, zipEntry);
                            this.totalDexSize += zipEntry.getSize();
                        }
                    }
                } catch (final RuntimeException re) {
                    // ignore and continue
                }
            }
            // sort dex entry 'stack'
            Collections.sort(this.dexEntryNames);
            apkZip.close();
        } catch (final IOException e) {
            LOGGER.error("Could not open apk: " + apkPath, e);
        }
    }

    /**
     * Extract the first classes dex file from a given xz compressed asset jar.
     * 
     * @param filename of the asset file to extract.
     * @return {@link DexFile} out of the given asset file.
     */
    private DexFile includeAssetDexFile(final String filename) {
        DexFile dexFile = null;

        ZipInputStream zis = null;
        ZipEntry entry = null;
        ZipFile apkZip = null;

        try {
            apkZip = new ZipFile(this.apkPath);
            entry = apkZip.getEntry(filename);

            // this is the xz compressed jar file with the dex files
            final XZInputStream fis = new XZInputStream(apkZip.getInputStream(entry));
            zis = new ZipInputStream(fis);
            ZipEntry ze;
            int size;
            int count;
            int pass;
            while ((ze = zis.getNextEntry()) != null) {
                final String entryName = ze.getName();
                this.classesMatcher.reset(entryName);
                if (this.classesMatcher.matches()) {

                    final byte[] buffer = new byte[ZIP_BUFFER_SIZE];
                    final ByteArrayOutputStream dexOut = new ByteArrayOutputStream(ZIP_BUFFER_SIZE);

                    count = 0;
                    pass = 0;
                    while ((size = zis.read(buffer)) != -1) {
                        pass++;
                        dexOut.write(buffer, 0, size);
                        count += size;
                    }
                    byte[] dex = dexOut.toByteArray();
                    LOGGER.debug("Read DEX from " + entry.getName() + " with " + dex.length
                                 + " bytes in " + pass + " passes");

                    // add number of classes
                    if (!this.meta.containsKey(filename)) {
                        this.numberOfClasses += getNumberOfClassesFromArray(dex, ze);
                        this.totalDexSize += dex.length;
                    }

                    dexFile = new DexFile(dex, true, false);
                    break;
                }
            }

        } catch (final IOException ioe) {
            LOGGER.error("Could not process asset files of " + this.apkPath, ioe);
        } finally {
            try {
                if (zis != null) {
                    zis.close();
                }
                if (apkZip != null) {
                    apkZip.close();
                }
                System.gc();
            } catch (final IOException ioe) {
                LOGGER.error("Could not close asset files of " + this.apkPath, ioe);
            }
        }

        return dexFile;
    }

    /**
     * Reads the provided zip file to detect the number of classes inside a dex file.
     * 
     * @param zip where the dex file is located
     * @param entry of the dex file to check
     * @return number of classes or 0 if the detection was not possible
     */
    private static int getNumberOfClasses(final ZipFile zip, final ZipEntry entry) {
        int numberOfClasses = 0;

        if (entry.getSize() >= 40) {

            try {
                // read first 112 bytes (magic + header info)
                final InputStream in = zip.getInputStream(entry);
                final byte[] dexHeader = new byte[112];
                Arrays.fill(dexHeader, (byte) 0);
                final int read = in.read(dexHeader);
                in.close();

                if (read != 112) {
                    LOGGER.error("Magic mismatch!");
                } else {
                    numberOfClasses = getNumberOfClassesFromArray(dexHeader, entry);
                }
            } catch (final IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return numberOfClasses;
    }

    /**
     * Reads the provided dex file byte array to detect the number of classes inside a dex file.
     * 
     * @param dexBytes of dex file
     * @param entry of the dex file to check
     * @return number of classes or 0 if the detection was not possible
     */
    private static int getNumberOfClassesFromArray(final byte[] dexBytes, final ZipEntry entry) {
        int numberOfClasses = 0;

        if (dexBytes.length >= 100
            && Arrays.equals(Arrays.copyOf(dexBytes, HeaderItem.MAGIC.length), HeaderItem.MAGIC)) {

            int value = 0;
            // 0x60-0x63:
            value = (dexBytes[96] & 0x000000ff) | ((dexBytes[97] << 8) & 0x0000ff00)
                    | ((dexBytes[98] << 16) & 0x00ff0000) | ((dexBytes[99] << 24) & 0xff000000);
            numberOfClasses = value;
            LOGGER.info(entry.getName() + " has " + numberOfClasses + " classes");

        } else {
            LOGGER.error("Provided file is not in DEX format");
        }

        return numberOfClasses;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove not supported");
    }

    public void reset() {
        this.curDexFileIndex = 0;
        System.gc();
    }

    public int getNumberOfClasses() {
        return this.numberOfClasses;
    }

    public int getNumberOfDexFiles() {
        return this.dexEntryNames.size();
    }

    public long getTotalDexSize() {
        return this.totalDexSize;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        return this.curDexFileIndex < this.dexEntryNames.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Iterator#next()
     */
    @Override
    public DexFile next() {
        DexFile dexFile;

        Stats.start();
        if (this.singleDexFile != null) {
            // if only a single dex file, we can reuse the dex file
            this.curDexFileIndex++;
            dexFile = this.singleDexFile;
        } else {

            try {
                String entry = this.dexEntryNames.get(this.curDexFileIndex++);
                LOGGER.debug("Decoding " + entry + " from " + this.apkFile.getPath());
                // have to take care of asset dex files as well
                if (entry.matches(ASSET_REGEX)) {
                    dexFile = includeAssetDexFile(entry);
                } else {
                    dexFile = new DexFile(this.apkFile, true, false, entry);
                }
                if (this.dexEntryNames.size() == 1) {
                    this.singleDexFile = dexFile;
                }
                updateMeta(entry, dexFile);
                Stats.finish();
            } catch (final IOException exception) {
                LOGGER.error(exception.getMessage(), exception);
                dexFile = null;
                Stats.finish();
            } catch (final IndexOutOfBoundsException exception) {
                LOGGER.info("Reached end of dex entries");
                dexFile = null;
                Stats.finish();
            } catch (final RuntimeException e) {
                LOGGER.error("Either not a dex file or wrong format", e);
                dexFile = null;
                Stats.finish();
            }
        }

        return dexFile;
    }

    /**
     * Updates meta values for the processed dex file.
     * 
     * @param entryName of the processed dex file
     * @param dexFile processed
     */
    private void updateMeta(final String entryName, final DexFile dexFile) {

        // already processed this entry 'stack'?
        if (!this.meta.containsKey(entryName)) {

            final Map<String, Long> dexMeta = new HashMap<String, Long>();

            dexMeta.put("dexfile_size", dexFile.getFileSize());
            dexMeta.put("dexfile_data_section_size", (long) dexFile.getDataSize());
            this.meta.put(entryName, dexMeta);

            // all known dex entries already processed?
            if (this.meta.keySet().containsAll(this.dexEntryNames)) {
                // trigger meta output of getMeta
                this.metaComplete = true;
            }
        }
    }

    /**
     * @return meta information
     */
    public Map<String, Map<String, Long>> getMeta() {
        Map<String, Map<String, Long>> dexMeta = null;

        // only return if all dex entries are processed
        if (this.metaComplete) {
            dexMeta = this.meta;
        }

        return dexMeta;
    }

}
