package de.dorlaza.androlyzer.core.analyzer;

import de.dorlaza.androlyzer.dfg.DataFlowParserBuilder;
import de.dorlaza.androlyzer.util.ProgressNotifier;

import net.dongliu.apk.parser.ApkParser;
import net.dongliu.apk.parser.bean.ApkMeta;

import org.json.JSONObject;

/**
 * @see Analyzer
 * 
 */
public abstract class AbstractAnalyzer implements Analyzer {

    private static final String LEGACY_PREFIX = "de.dorlaza.androlyzer.client.analyzer.";

    protected DataFlowParserBuilder dataFlowParserBuilder;

    protected ProgressNotifier.ProgressDelegate progress;
    protected ApkMeta apkMeta;
    protected ApkParser apkParser;
    protected String apkPath;
    protected String apkManifest;

    /**
     * @param analyzerClass of an analyzer
     * @return legacy identifier for an analyzer.
     */
    public static String getLegacyName(final Class<? extends Analyzer> analyzerClass) {
        return LEGACY_PREFIX + analyzerClass.getSimpleName();
    }

    @Override
    public final void setApkMeta(final ApkMeta meta) {
        this.apkMeta = meta;
    }

    @Override
    public final void setApkParser(final ApkParser apkParser) {
        this.apkParser = apkParser;
    }

    @Override
    public final void setProgressDelegate(final ProgressNotifier.ProgressDelegate progress) {
        this.progress = progress;
    }

    @Override
    public final void setDataFlowParserBuilder(final DataFlowParserBuilder dataFlowParserBuilder) {

        this.dataFlowParserBuilder = dataFlowParserBuilder;
    }

    @Override
    public final void setApkPath(final String apkPath) {
        this.apkPath = apkPath;
    }

    @Override
    public final void setApkManifest(final String apkManifest) {
        this.apkManifest = apkManifest;
    }

    /**
     * Construct an {@link AnalyzerReport} for the provided payload and metadata from the
     * {@link Analyzer} class.
     * 
     * @param payload to build a report of
     * @return {@link AnalyzerReport} with metadata from the provided analyzer
     */
    protected final AnalyzerReport buildReport(final JSONObject payload) {
        final AnalyzerReport report = new AnalyzerReport();
        report.setFormat(getFormatVersion());
        report.setVersion(getAnalyzerVersion());
        report.setAnalyzerClass(this.getClass());
        report.setPayload(payload);
        return report;
    }

}
