package de.dorlaza.androlyzer.core.analyzer;

import de.dorlaza.androlyzer.util.CoreUtil;

import java.util.HashSet;

import org.jf.dexlib.ClassDefItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analyzer for third party code.
 * 
 */
public class ThirdPartyAnalyzer extends AbstractSimpleAnalyzer {

    public static final String PAYLOAD_KEY = "third_party_packages";

    private static final int FORMAT = 1; // changes when the format of the payload changes
    public static final int VERSION = 2; // changes when the logic to generate the payload changes


    /**
     * Each package is kept only once. The JSON array follows HashSet iteration order, which is not
     * sorted.
     */
    private HashSet<String> thirdPartyPackagesSet = new HashSet<String>();
    private String appPackageName;

    @Override
    public int getFormatVersion() {
        return FORMAT;
    }

    @Override
    public int getAnalyzerVersion() {
        return VERSION;
    }

    @Override
    public void prepare(int numClasses) {
        // apkMeta must be set before prepare. Its package name is the prefix that marks the app's
        // own code.
        appPackageName = apkMeta.getPackageName();
    }

    @Override
    protected void analyzeClass(ClassDefItem classDefItem) {
        String packageName = CoreUtil.getJavaPackage(classDefItem.getClassType().getTypeDescriptor());
        // Descriptors that yield no package are skipped.
        if (packageName != null) {
            // This is a package-prefix test. With app package com.example, com.example and
            // com.example.ui count as the app's own, but com.exampleads does not.
            if (!packageName.equals(appPackageName) && !packageName.startsWith(appPackageName + "."))
                thirdPartyPackagesSet.add(packageName);
        }
    }

    @Override
    protected JSONObject getPayload() {
        try {
            JSONObject payload = new JSONObject();
            payload.put(PAYLOAD_KEY, new JSONArray(thirdPartyPackagesSet));
            return payload;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows the given throwable unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
