/*
 * Collects type descriptors of defined and referenced classes, plus the method and field strings
 * from the id sections, across every dex file passed to analyzeDex. It then matches them against
 * the definitions held by a SignatureProvider. Collection happens in analysis round 0. Matching
 * runs once in post-process round 0: all classes and then all members are fed to the provider
 * between two resets, and the names of the signatures found are copied out. getReport wraps those
 * names in a JSON array under the "name" key, so calling it before postProcess yields an empty
 * array.
 */
package de.dorlaza.androlyzer.core.analyzer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.jf.dexlib.ClassDefItem;
import org.jf.dexlib.DexFile;
import org.jf.dexlib.FieldIdItem;
import org.jf.dexlib.MethodIdItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches for malware signatures defined in SignatureProvider.
 */
public class SignatureAnalyzer extends AbstractAnalyzer implements DexAnalyzer {

    private static final Logger LOGGER = Logger.getLogger(SignatureAnalyzer.class);
    public static final String JSON_KEY_SIGNATURE_NAME = "name";
    
    private static final int FORMAT = 1;
    private static final int VERSION = 2;

    /**
     * Filled in postProcess and cleared first, so a repeated round-0 call does not append
     * duplicate names.
     */
    private final List<String> foundSignatures = new ArrayList<String>();
    /**
     * Holds both method and field strings; as a set, an entry seen in several dex files is fed to
     * the provider only once.
     */
    private final HashSet<String> usedMembers = new HashSet<String>();
    private final HashSet<String> usedClasses = new HashSet<String>();
    
    private final JSONObject payload = new JSONObject();
    /**
     * Created once per analyzer; reset clears its match state before and after each matching pass.
     */
    private final SignatureProvider sp;

    
    public SignatureAnalyzer() {
      this.sp = SignatureProvider.createInstance();
    }
    
    @Override
    public int getFormatVersion() {
        return FORMAT;
    }

    @Override
    public int getAnalyzerVersion() {
        return VERSION;
    }

    @Override
    public void prepare(int numberOfClasses) {
        // do nothing
    }

    @Override
    public void onPreProcessFinished() {
        // do nothing
    }

    @Override
    public int getPreScanRounds() {
        return 0; // no prescan necessary
    }

    @Override
    public int getAnalysisRounds() {
        return 1;
    }

    @Override
    public int getPostProcessRounds() {
        return 1;
    }

    @Override
    public AnalyzerReport getReport() {
        try {
            // put replaces any earlier array under the same key, so the reused payload holds only
            // the latest result.
            payload.put(JSON_KEY_SIGNATURE_NAME, new JSONArray(foundSignatures));
            return buildReport(payload);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void preScanDex(DexFile dexFile, int round) {
        // do nothing here - no prescans necessary
    }

    @Override
    public void analyzeDex(DexFile dexFile, int round) {
        if (round == 0) {
            aggeregateClasses(dexFile);
            aggregeateMethods(dexFile);
            aggregateFields(dexFile);
        }
    }

    private void aggeregateClasses(DexFile dexFile) {
        for (ClassDefItem classDefItem : dexFile.ClassDefsSection.getItems()) {
            // Only classes defined in this dex file; the two methods below add classes that are
            // merely referenced by method or field ids.
            usedClasses.add(classDefItem.getClassType().getTypeDescriptor());
        }
    }

    private void aggregeateMethods(DexFile dexFile) {
        // TODO also scan outgoing methods
        for (MethodIdItem methodIdItem : dexFile.MethodIdsSection.getItems()) {
            usedMembers.add(methodIdItem.getMethodString());
            usedClasses.add(methodIdItem.getContainingClass().getTypeDescriptor());
        }
    }

    private void aggregateFields(DexFile dexFile) {
        for (FieldIdItem fieldIdItem : dexFile.FieldIdsSection.getItems()) {
            // Field strings share the member set with method strings and are later fed through
            // consumeMethod as well.
            usedMembers.add(fieldIdItem.getFieldString());
            usedClasses.add(fieldIdItem.getContainingClass().getTypeDescriptor());
        }
    }

    @Override
    public void postProcess(int round) {
        if (round == 0) {
            // Clears match state left from earlier use before anything is fed.
            sp.reset();

            LOGGER.info("Searching for Signatures");

            LOGGER.debug("Matching classes");
            // Classes are fed before members; the iteration order within each set is unspecified.
            for (String clazz : this.usedClasses) {
                sp.consumeClass(clazz);
            }

            LOGGER.debug("Matching members");
            for (String member : this.usedMembers) {
                sp.consumeMethod(member);
            }

            LOGGER.debug("Evaluating matching rules");

            this.foundSignatures.clear();
            this.foundSignatures.addAll(sp.getFoundSignatures());

            // clear state because we don't need it anymore
            sp.reset();

            LOGGER.info("Done locating malware signatures, found " + this.foundSignatures.size());
            for (String malware : this.foundSignatures) {
                LOGGER.warn("Found signature for " + malware);
            }
        }
    }

    /**
     * Rethrows the given throwable unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so a checked exception escapes
        // without a throws clause; the return type lets callers write throw sneakyThrow(e) and
        // satisfy flow analysis.
        throw (T) thrown;
    }
}
