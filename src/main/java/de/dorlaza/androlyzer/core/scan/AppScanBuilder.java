/*
 * Assembles a ready AppScan from settings supplied through chained setters. build first checks
 * that an APK path and a data-flow parser builder were given. It then fills in a default progress
 * notifier, SHA-1 hash and thread count, opens the APK with apk-parser to read the manifest and
 * metadata, and finally creates one instance of each registered analyzer class. The static default
 * analyzer set is shared with AppReport, which compares it with the analyzers that reported to
 * decide whether a scan was complete.
 */
package de.dorlaza.androlyzer.core.scan;

import de.dorlaza.androlyzer.core.analyzer.Analyzer;
import de.dorlaza.androlyzer.core.analyzer.ComponentAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.ManifestAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.PackageTreeAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.PreScanAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.ResourceAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.SignatureAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.ThirdPartyAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.ThreatAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.UriAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.UsedPkgsAnalyzer;
import de.dorlaza.androlyzer.core.util.ApkUtil;
import de.dorlaza.androlyzer.core.util.ChecksumUtil;
import de.dorlaza.androlyzer.dfg.DataFlowParserBuilder;
import de.dorlaza.androlyzer.util.ProgressLogger;
import de.dorlaza.androlyzer.util.ProgressNotifier;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.dongliu.apk.parser.ApkParser;
import net.dongliu.apk.parser.bean.ApkMeta;

import org.apache.log4j.Logger;

public class AppScanBuilder {

    private static final Logger LOGGER = Logger.getLogger(AppScanBuilder.class);

    /**
     * Holds ten distinct analyzer classes, fixed at class load and unmodifiable. Its HashSet
     * backing has no defined iteration order, so setUpDefaultAnalyzers registers them in no set
     * order.
     */
    private static final Set<Class<? extends Analyzer>> DEFAULT_ANALYZER_SET;
    /**
     * A list, so registering one class twice, for example by hand and through
     * setUpDefaultAnalyzers, yields two analyzer instances in the scan.
     */
    private final List<Class<? extends Analyzer>> analyzerClasses = new ArrayList<>();
    /**
     * Zero means unset; imputeMissingSettings replaces it with the number of registered classes,
     * e.g. 10 after setUpDefaultAnalyzers alone.
     */
    private int numberOfThreads = 0;
    private String apkHash = null;
    private String apkPath = null;
    private ProgressNotifier progressNotifier;
    private DataFlowParserBuilder dfgBulder = null;
    private ApkMeta fallbackApkMeta = null;

    static {
        Set<Class<? extends Analyzer>> bothAnalyses;
        bothAnalyses = new HashSet<>();
        bothAnalyses.add(ThreatAnalyzer.class);
        bothAnalyses.add(ManifestAnalyzer.class);
        bothAnalyses.add(ThirdPartyAnalyzer.class);
        bothAnalyses.add(PackageTreeAnalyzer.class);
        bothAnalyses.add(UsedPkgsAnalyzer.class);
        bothAnalyses.add(PreScanAnalyzer.class);
        bothAnalyses.add(SignatureAnalyzer.class);
        bothAnalyses.add(UriAnalyzer.class);
        bothAnalyses.add(ComponentAnalyzer.class);
        bothAnalyses.add(ResourceAnalyzer.class);


        DEFAULT_ANALYZER_SET = Collections.unmodifiableSet(bothAnalyses);
    }

    public AppScanBuilder setFallbackApkMeta(final ApkMeta apkMeta) {
        this.fallbackApkMeta = apkMeta;
        return this;
    }

    public AppScanBuilder setApkPath(String apkPath) {
        this.apkPath = apkPath;
        return this;
    }

    public AppScanBuilder setDataFlowParserBuilder(DataFlowParserBuilder builder) {
        dfgBulder = builder;
        return this;
    }

    public AppScanBuilder setApkHash(String apkHash) {
        this.apkHash = apkHash;
        return this;
    }

    public AppScanBuilder registerAnalyzer(Class<? extends Analyzer> analyzerClass) {
        this.analyzerClasses.add(analyzerClass);
        return this;
    }

    public AppScanBuilder setUpDefaultAnalyzers() {
        for (Class<? extends Analyzer> a: DEFAULT_ANALYZER_SET) {
            registerAnalyzer(a);
        }
        return this;
    }

    public static Set<Class<? extends Analyzer>> getDefaultAnalyzers() {
        return DEFAULT_ANALYZER_SET;
    }

    public AppScanBuilder setNumberOfThreads(int numberOfThreads) {
        this.numberOfThreads = numberOfThreads;
        return this;
    }

    public AppScanBuilder registerProgressNotifier(ProgressNotifier progressNotifier) {
        this.progressNotifier = progressNotifier;
        return this;
    }

    /**
     * The order matters: the notifier is set and setApkMeta runs before any analyzer is
     * registered, because AppScan.registerAnalyzer reads both the notifier and the package name.
     * sanityCheck's IllegalArgumentException is thrown before any file is read.
     */
    public AppScan build() throws IOException, NoSuchAlgorithmException, IllegalAccessException, InstantiationException {
        sanityCheck();

        imputeMissingSettings();

        AppScan scan = new AppScan(numberOfThreads);
        scan.setApkPath(apkPath);
        scan.setDataFlowParserBuilder(dfgBulder);
        scan.setApkHash(apkHash);
        scan.setProgressNotifier(progressNotifier);


        final ApkParser parser = new ApkParser(new File(apkPath));
        try {
            parser.setPreferredLocale(new Locale("\0\0","\0\0"));
            scan.setApkParser(parser);
            scan.setApkManifest(parser.getManifestXml());
        } catch (Exception e) {
            parser.close();
            throw e;
        }

        ApkMeta parsedMeta;

        try {
            parsedMeta = parser.getApkMeta();
            metaSanityCheck(parsedMeta);
        } catch (Exception e) {
            LOGGER.error("Could not parse apk meta for " + apkPath);

            if(fallbackApkMeta!= null)
                parsedMeta = fallbackApkMeta;
            else
                parsedMeta = ApkUtil.getEmptyApkMeta();
        } finally {
            // Closes the parser on both the success and the fallback path.
            parser.close();
        }
        scan.setApkMeta(parsedMeta);

        for (Class<? extends Analyzer> analyzerClass : analyzerClasses) {
            // Needs an accessible no-argument constructor; otherwise build fails with
            // IllegalAccessException or InstantiationException.
            Analyzer analyzer = analyzerClass.newInstance();
            scan.registerAnalyzer(analyzer);
        }

        return scan;
    }

    /**
     * The NullPointerException sends incomplete metadata, e.g. a null minSdkVersion, into build's
     * catch, where it is handled like a parse failure and replaced by the fallback.
     */
    private void metaSanityCheck(final ApkMeta parsedMeta) throws NullPointerException {

        if (parsedMeta.getPackageName() == null
                || parsedMeta.getVersionCode() == null
                || parsedMeta.getVersionName() == null
                || parsedMeta.getTargetSdkVersion() == null
                || parsedMeta.getMinSdkVersion() == null) {
            throw new NullPointerException("Meta sanity check failed!");
        }

    }

    private void imputeMissingSettings() throws NoSuchAlgorithmException, IOException {
        if (progressNotifier == null) {
            progressNotifier = new ProgressLogger();
        }
        if (apkHash == null) {
            // Reads the whole file at apkPath to compute the checksum, and does so only when the
            // caller supplied no hash.
            apkHash = ChecksumUtil.getSHA1Checksum(apkPath);
        }
        if (numberOfThreads == 0) {
            numberOfThreads = analyzerClasses.size();
        }
    }

    /**
     * Only the path and the data-flow builder are required; every other setting has a default or
     * may stay null, as fallbackApkMeta may.
     */
    private void sanityCheck() {
        if (apkPath == null) {
            throw new IllegalArgumentException("APK path may not be null. Please specify using AppScanBuilder.setApkPath");
        }
        if (dfgBulder == null) {
            throw new IllegalArgumentException("DataFlowParserBuilder may not be null. Please specify using AppScanBuilder.setDataFlowParserBuilder");
        }
    }
}
