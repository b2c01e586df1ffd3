package de.dorlaza.androlyzer.core.analyzer;

import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.jf.dexlib.ClassDataItem;
import org.jf.dexlib.ClassDefItem;
import org.jf.dexlib.Item;
import org.jf.dexlib.ItemType;
import org.jf.dexlib.StringIdItem;
import org.jf.dexlib.code.Instruction;
import org.jf.dexlib.code.InstructionWithReference;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects the URIs the app's code holds as string constants (const-string).
 */
public class UriAnalyzer extends AbstractSimpleAnalyzer {

    public static final String URIS_KEY = "uris_used_in_application";
    public static final String SUSPICIOUS_URIS_KEY = "suspicious_uris_used_in_application";

    // Format 1 always carries both arrays; ReportViewGenerator shows "no URIs" for empty arrays
    // as for format 0.
    private static final int FORMAT = 1; // changes when the format of the payload changes
    public static final int VERSION = 1; // changes when the logic to generate the payload changes

    /** A scheme followed by "://", up to the next whitespace, e.g. "content://sms/inbox". */
    private static final Pattern URI = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*://\\S+");
    /**
     * A URI is suspicious when its host is a bare IP address (no DNS name), as in
     * "http://10.0.0.1:8080/x".
     */
    private static final Pattern IP_HOST = Pattern.compile(
            "[^:]+://([^/?#@]*@)?(\\d{1,3}(\\.\\d{1,3}){3}|\\[[0-9a-fA-F:.]+\\])([:/?#].*)?");

    /** TreeSets keep the URIs unique and sorted, so the payload order is stable. */
    private final TreeSet<String> uris = new TreeSet<String>();
    private final TreeSet<String> suspiciousUris = new TreeSet<String>();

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
        // do nothing
    }

    @Override
    protected void analyzeClass(ClassDefItem classDefItem) {
        final ClassDataItem classData = classDefItem.getClassData();
        if (classData != null) {
            for (final ClassDataItem.EncodedMethod em : classData.getDirectMethods()) {
                processMethod(em);
            }
            for (final ClassDataItem.EncodedMethod em : classData.getVirtualMethods()) {
                processMethod(em);
            }
        }
    }

    private void processMethod(final ClassDataItem.EncodedMethod m) {
        if (m.codeItem == null) {
            return;
        }
        for (final Instruction i : m.codeItem.getInstructions()) {
            switch (i.getFormat()) {
            case Format21c: // const-string
            case Format31c: // const-string/jumbo
                final Item<?> item = ((InstructionWithReference) i).getReferencedItem();
                if (item.getItemType() == ItemType.TYPE_STRING_ID_ITEM) {
                    processString(((StringIdItem) item).getStringValue());
                }
                break;
            default:
                break;
            }
        }
    }

    private void processString(final String s) {
        final Matcher m = URI.matcher(s);
        while (m.find()) {
            final String uri = m.group();
            if (IP_HOST.matcher(uri).matches()) {
                suspiciousUris.add(uri);
            } else {
                uris.add(uri);
            }
        }
    }

    @Override
    @SneakyThrows
    protected JSONObject getPayload() {
        final JSONObject payload = new JSONObject();
        payload.put(URIS_KEY, new JSONArray(uris));
        payload.put(SUSPICIOUS_URIS_KEY, new JSONArray(suspiciousUris));
        return payload;
    }

}
