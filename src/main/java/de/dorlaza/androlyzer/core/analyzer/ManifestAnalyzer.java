/*
 * Copies the app's identity from the APK metadata into one JSON payload: package name, version
 * name and code, target and min SDK, a display title, requested permissions and used feature
 * names. No pre-scan or analysis rounds are requested; the payload is built once, in postProcess
 * round 0, from the apkMeta field set earlier through setApkMeta. getReport wraps that payload
 * with FORMAT and VERSION via buildReport, so a report taken before round 0 carries a null
 * payload.
 */
package de.dorlaza.androlyzer.core.analyzer;

import java.util.HashSet;
import java.util.Set;

import net.dongliu.apk.parser.bean.UseFeature;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManifestAnalyzer extends AbstractAnalyzer {

    /**
     * FORMAT and VERSION are stamped into every report by buildReport.
     */
    private static final int FORMAT = 4;
    public static final int VERSION = 3;

    public static final String APP_PACKAGENAME = "packagename";
    public static final String APP_VERSION = "version";
    public static final String APP_VERSIONCODE = "versioncode";
    public static final String APP_TITLE = "title";
    public static final String APP_TARGETSDKVERION = "targetsdkversion";
    public static final String APP_MINSDKVERION = "minsdkversion";
    public static final String APP_PERMISSIONS = "permissions";
    public static final String APP_FEATURES = "features";

    private JSONObject payload;

    @Override
    public int getFormatVersion() {
        return ManifestAnalyzer.FORMAT;
    }

    @Override
    public int getAnalyzerVersion() {
        return ManifestAnalyzer.VERSION;
    }

    @Override
    public void prepare(final int numberOfClasses) {
        /* nop */
    }

    @Override
    public void onPreProcessFinished() {
        /* nop */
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
        return 1;
    }

    @Override
    @SneakyThrows
    public void postProcess(final int round) {
        if (round == 0) {
            this.payload = new JSONObject();
            this.payload.put(ManifestAnalyzer.APP_PACKAGENAME, this.apkMeta.getPackageName());
            this.payload.put(ManifestAnalyzer.APP_VERSION, this.apkMeta.getVersionName());
            this.payload.put(ManifestAnalyzer.APP_VERSIONCODE, this.apkMeta.getVersionCode());
            this.payload.put(ManifestAnalyzer.APP_TARGETSDKVERION,
                Integer.valueOf(this.apkMeta.getTargetSdkVersion()));
            this.payload.put(ManifestAnalyzer.APP_MINSDKVERION,
                Integer.valueOf(this.apkMeta.getMinSdkVersion()));
            // When the metadata has no label, the package name stands in as the title; for
            // example, a null label and package com.example.app give the title com.example.app.
            if (this.apkMeta.getLabel() != null) {
                this.payload.put(ManifestAnalyzer.APP_TITLE, this.apkMeta.getLabel());
            } else {
                this.payload.put(ManifestAnalyzer.APP_TITLE, this.apkMeta.getPackageName());
            }
            // Permissions go into the array as the metadata returns them, keeping their order and
            // any duplicates, unlike features below.
            this.payload
                    .put(ManifestAnalyzer.APP_PERMISSIONS, new JSONArray(
                        this.apkMeta.getUsesPermissions()));

            // Feature names are deduplicated through a HashSet, so the array holds each name once,
            // in set order rather than manifest order.
            final Set<String> features = new HashSet<String>();
            for (final UseFeature uf : this.apkMeta.getUsesFeatures()) {
                features.add(uf.getName());
            }
            this.payload.put(ManifestAnalyzer.APP_FEATURES, new JSONArray(features));
        }
    }

    @Override
    public AnalyzerReport getReport() {
        return this.buildReport(this.payload);
    }

}
