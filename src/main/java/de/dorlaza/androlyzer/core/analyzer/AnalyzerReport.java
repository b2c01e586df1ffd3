/*
 * Holds one analyzer's result as four settable values: the payload's format, the analyzer's
 * version, the analyzer class and the JSON payload itself.
 */
package de.dorlaza.androlyzer.core.analyzer;

import org.json.JSONObject;

/**
 * Result of one {@link Analyzer}: its payload with the analyzer's format and version.
 */
public class AnalyzerReport {

    /**
     * Format and version stay 0, and the class and payload stay null, until their setters run;
     * nothing here checks that they were set.
     */
    private int format;
    private int version;
    private Class<? extends Analyzer> analyzerClass;
    private JSONObject payload;

    public int getFormat() {
        return format;
    }

    public void setFormat(final int format) {
        this.format = format;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(final int version) {
        this.version = version;
    }

    public Class<? extends Analyzer> getAnalyzerClass() {
        return analyzerClass;
    }

    public void setAnalyzerClass(final Class<? extends Analyzer> analyzerClass) {
        this.analyzerClass = analyzerClass;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public void setPayload(final JSONObject payload) {
        this.payload = payload;
    }

}
