package de.dorlaza.androlyzer.core.analyzer;

import de.dorlaza.androlyzer.dfg.DataFlowParserBuilder;
import de.dorlaza.androlyzer.util.ProgressNotifier;

import net.dongliu.apk.parser.ApkParser;
import net.dongliu.apk.parser.bean.ApkMeta;

public interface Analyzer {

    /**
     * @return analysis format version of the analyzer
     */
    int getFormatVersion();

    /**
     * @return version of the analyzer
     */
    int getAnalyzerVersion();

    /**
     * Called BEFORE any analysis round starts.
     * 
     * @param numberOfClasses to be analyzed.
     */
    void prepare(int numberOfClasses);

    /**
     * Set {@link ApkMeta}.
     * 
     * @param apkMeta information to the apk
     */
    void setApkMeta(ApkMeta apkMeta);

    /**
     * Set {@link ApkParser}.
     * 
     * @param apkParser of the processed APK file.
     */
    void setApkParser(ApkParser apkParser);

    /**
     * Called AFTER pre scan pass and BEFORE any post process rounds
     */
    void onPreProcessFinished();

    /**
     * Sets the progress delegate to update progress UI.
     * 
     * @param progress delegate
     * 
     * @deprecated
     */
    @Deprecated
    void setProgressDelegate(ProgressNotifier.ProgressDelegate progress);

    /**
     * Provide the path for the processed apk file.
     * 
     * @param apkPath to set.
     */
    void setApkPath(String apkPath);

    int getPreScanRounds();

    int getAnalysisRounds();

    int getPostProcessRounds();

    void postProcess(int round);

    /**
     * Set data flow parser builder.
     * 
     * @param dataFlowParserBuilder to set
     */
    void setDataFlowParserBuilder(DataFlowParserBuilder dataFlowParserBuilder);

    /**
     * Set stringified version of the apk manifest.
     * 
     * @param apkManifest to set.
     */
    void setApkManifest(String apkManifest);

    /**
     * Get analyzer report.
     * 
     * @return report
     */
    AnalyzerReport getReport();

}
