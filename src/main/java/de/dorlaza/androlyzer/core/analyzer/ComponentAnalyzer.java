/*
 * Collects the names of the activities, services and receivers declared in the APK metadata and
 * stores them as three JSON arrays in one payload. It asks for no pre-scan and no analysis rounds
 * and for a single post-process round, so all its work happens in postProcess round 0. That work
 * reads the apkMeta field, which must have been set through setApkMeta first. getReport wraps the
 * payload with FORMAT and VERSION via buildReport; before round 0 has run, the payload is still
 * null.
 */
package de.dorlaza.androlyzer.core.analyzer;

import java.util.HashSet;
import java.util.Set;

import net.dongliu.apk.parser.bean.Activity;
import net.dongliu.apk.parser.bean.Receiver;
import net.dongliu.apk.parser.bean.Service;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentAnalyzer extends AbstractAnalyzer {

    private static final int FORMAT = 1;
    public static final int VERSION = 1;

    public static final String ACTIVITY_COMPONENTS_JSON_KEY = "activities";
    public static final String SERVICE_COMPONENTS_JSON_KEY = "services";
    public static final String RECEIVER_COMPONENTS_JSON_KEY = "receivers";

    private JSONObject payload;

    @Override
    public int getFormatVersion() {
        return ComponentAnalyzer.FORMAT;
    }

    @Override
    public int getAnalyzerVersion() {
        return ComponentAnalyzer.VERSION;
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
        // Only round 0 builds the payload; any other round number leaves it unchanged.
        if (round == 0) {
            this.payload = new JSONObject();

            // Names pass through a HashSet, so duplicates collapse and the array order follows the
            // set, not the manifest; two receivers both named X yield a single X entry.
            final Set<String> activities = new HashSet<String>();
            for (final Activity a : this.apkMeta.getActivities()) {
                activities.add(a.getName());
            }
            this.payload.put(ComponentAnalyzer.ACTIVITY_COMPONENTS_JSON_KEY, new JSONArray(
                activities));

            final Set<String> services = new HashSet<String>();
            for (final Service s : this.apkMeta.getServices()) {
                services.add(s.getName());
            }
            this.payload.put(ComponentAnalyzer.SERVICE_COMPONENTS_JSON_KEY, new JSONArray(services));

            final Set<String> receivers = new HashSet<String>();
            for (final Receiver r : this.apkMeta.getReceivers()) {
                receivers.add(r.getName());
            }
            this.payload.put(ComponentAnalyzer.RECEIVER_COMPONENTS_JSON_KEY,
                    new JSONArray(receivers));
        }
    }

    @Override
    public AnalyzerReport getReport() {
        return this.buildReport(this.payload);
    }

}
