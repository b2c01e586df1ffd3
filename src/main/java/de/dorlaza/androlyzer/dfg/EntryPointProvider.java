package de.dorlaza.androlyzer.dfg;

import de.dorlaza.androlyzer.graphdb.GraphDB;
import de.dorlaza.androlyzer.util.IterableBitSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;

import net.dongliu.apk.parser.ApkParser;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * The EntryPointProvider is strategy to provide needed entry points for specific apk.
 *
 */
public class EntryPointProvider {
    private static final Logger LOGGER = Logger.getLogger(EntryPointProvider.class);
    /**
     * These are added after the lifecycle search with empty lists, so none of their methods are
     * matched. put replaces any list already stored under the same class.
     */
    private static final String[] DEFAULT_ENTRY_POINTS = {
            "Landroid/content/BroadcastReceiver;", // Receiver
            "Landroid/view/View;", // onClick
            "Landroid/database/sqlite/SQLiteOpenHelper;", // Migration
            "Ljava/lang/Runnable;",
            "Landroid/view/View$OnClickListener;"
    };
    /**
     * Patterns are matched with contains against full method strings, e.g.
     * "Lcom/a/Main;->onStart()V" contains "->onStart()V".
     */
    private static final String[] ACTIVITY_LIFECYCLE = {
            "->onCreate(Landroid/os/Bundle;)V",
            "->onStart()V",
            "->onResume()V",
            "->onPause()V",
            "->onStop()V",
            "->onRestart()V",
            "->onDestroy()V",
            "->onSaveInstanceState(Landroid/os/Bundle;)V",
            "->onRestoreInstanceState(Landroid/os/Bundle;)V"
    };
    private static final String[] FRAGMENT_LIFECYCLE = {
            "->onActivityCreated(Landroid/os/Bundle;)V",
            "->onAttach(Landroid/app/Activity;)V",
            "->onCreateView(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;",
            "->onDestroyView()V",
            "->onDetach()V",
            "->onViewCreated(Landroid/view/View;Landroid/os/Bundle;)V",
            "->onViewStateRestored(Landroid/os/Bundle;)V"
    };
    private static final String[] SERVICE_LIFECYCLE = {
            "->onCreate()V",
            "->onStartCommand(Landroid/content/Intent;II)I",
            "->onBind(Landroid/content/Intent;)Landroid/os/IBinder;",
            "->onUnbind(Landroid/content/Intent;)Z",
            "->onRebind(Landroid/content/Intent;)V",
            "->onDestroy()V",
            "->onLowMemory()V",
            // If an application uses IntentService,
            // then the application should implement onHandleIntent(Intent), which is called on the worker thread
            "->onHandleIntent(Landroid/content/Intent;)V",
    };
    private static final String[] PROVIDER_LIFECYCLE = {
            "->onCreate()Z",
            "->delete(Landroid/net/Uri;Ljava/lang/String;[Ljava/lang/String;)I",
            "->getType(Landroid/net/Uri;)Ljava/lang/String;",
            "->insert(Landroid/net/Uri;Landroid/content/ContentValues;)Landroid/net/Uri;",
            "->query(Landroid/net/Uri;[Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;Ljava/lang/String;)Landroid/database/Cursor;",
            "->update(Landroid/net/Uri;Landroid/content/ContentValues;Ljava/lang/String;[Ljava/lang/String;)I"
    };

    private ManifestLayoutParser manifestLayoutParser;
    private final ApkParser apkParser;
    private String apkPath;
    private String manifest;
    private HashMap<String, List<String>> methodMap;
    private GraphDB<String> inheritanceGraph;
    private ConcurrentHashMap<String, List<String>> entryPoints;
    private final List<String> layoutCallbackMethods;

    /**
     * Initialize the EntryPointProvider to helps to find the needed entry points for specific apk.
     *
     * @param _apkPath          Path of apk
     * @param _manifest         Manifest of the apk
     * @param _methodMap        Map from classes to the list of their methods
     * @param apkParser         Parser of the apk
     * @param inheritanceGraph  Graph from classes to their super classes
     */
    EntryPointProvider(String _apkPath, String _manifest, HashMap<String, List<String>> _methodMap, final ApkParser apkParser, final GraphDB<String> inheritanceGraph) {
        this.apkParser = apkParser;
        apkPath = _apkPath;
        manifest = _manifest;
        methodMap = _methodMap;
        this.inheritanceGraph = inheritanceGraph;

        // ConcurrentHashMap's key enumeration tolerates puts during iteration, which
        // addNoneAndroidSuperClassesToEntryPoints relies on. Keys added mid-iteration may or may
        // not be visited.
        entryPoints = new ConcurrentHashMap<>();
        layoutCallbackMethods = new ArrayList<>();

        // Parse manifest and layout files to build entry points
        parseManifestAndLayouts();
        receiveParsingResults();
        addNoneAndroidSuperClassesToEntryPoints();
        searchForLifeCycleMethods();
    }

    private void parseManifestAndLayouts() {
        try {
            manifestLayoutParser = new ManifestLayoutParser(apkPath, manifest, apkParser);
            manifestLayoutParser.parseManifest();
            manifestLayoutParser.parseLayouts();
        } catch (ParserConfigurationException e) {
            LOGGER.error("Error while parsing Manifest.", e);
        } catch (SAXException e) {
            LOGGER.error("Error while parsing Manifest. Mal formatted", e);
        } catch (IOException e) {
            LOGGER.error("Manifest could not be read.", e);
        }
    }

    /**
     * Get results from ManifestLayoutParser
     */
    private void receiveParsingResults() {
        for (String comp : manifestLayoutParser.getComponents()) {
            entryPoints.put(comp, new ArrayList<>());
        }
        layoutCallbackMethods.addAll(manifestLayoutParser.getCallbacks());
    }

    /**
     * Check all methods of the entry point classes for life cycle methods
     */
    private void searchForLifeCycleMethods() {
        Enumeration<String> keys = entryPoints.keys();
        while (keys.hasMoreElements()) {
            String comp = keys.nextElement();
            // Classes missing from the method map keep an empty list.
            List<String> methodList = methodMap.get(comp);
            if (methodList != null) {
                for (String method : methodList) {
                    matchPatternAndAddToEntryPoints(comp, method);
                }
            }
        }
        for (String defaultComp : DEFAULT_ENTRY_POINTS) {
            entryPoints.put(defaultComp, new ArrayList<>());
        }
    }

    private void addNoneAndroidSuperClassesToEntryPoints() {
        Enumeration<String> keys = entryPoints.keys();

        while (keys.hasMoreElements()) {
            final String comp = keys.nextElement();

            // Classes absent from the inheritance graph contribute no superclasses.
            if (!inheritanceGraph.containsVertex(comp)) continue;

            IterableBitSet i = new IterableBitSet();
            for (Integer index : inheritanceGraph.successorListOf(comp, i)) {
                // -1 and indices without a vertex are skipped.
                if (index.intValue() != -1 && inheritanceGraph.containsVertex(index.intValue())) {
                    String parent = inheritanceGraph.getVertex(index.intValue());

                    // Any descriptor beginning with "Landroid" is excluded, which includes
                    // androidx classes.
                    if (!parent.startsWith("Landroid")) {
                        // At this point all lists are still empty, so replacing an existing key
                        // loses nothing.
                        entryPoints.put(parent, new ArrayList<>());
                    }
                }
            }
        }
    }

    /**
     * Method to find matching patterns in the given method. Add the method to EntryPoints.
     *
     * @param comp    Android component
     * @param method  Method of the Android component
     */
    private void matchPatternAndAddToEntryPoints(String comp, String method) {
        // Check activity life cycle
        for (String pattern : ACTIVITY_LIFECYCLE) {
            if (method.contains(pattern)) {
                entryPoints.get(comp).add(method);
                return;
            }
        }
        // Check fragment life cycle
        for (String pattern : FRAGMENT_LIFECYCLE) {
            if (method.contains(pattern)) {
                entryPoints.get(comp).add(method);
                return;
            }
        }
        // Check service life cycle
        for (String pattern : SERVICE_LIFECYCLE) {
            if (method.contains(pattern)) {
                entryPoints.get(comp).add(method);
                return;
            }
        }
        // Check provider life cycle
        for (String pattern : PROVIDER_LIFECYCLE) {
            if (method.contains(pattern)) {
                entryPoints.get(comp).add(method);
                return;
            }
        }
        // Check for AndroidLayout callbacks (like button click)
        for (String callback : layoutCallbackMethods) {
            if (method.contains(callback)) {
                entryPoints.get(comp).add(method);
                return;
            }
        }
    }

    /**
     * Returns entryPoints generated by EntryPointProvider
     */
    public ConcurrentHashMap<String, List<String>> getEntryPoints() {
        // The live map is returned, not a copy.
        return entryPoints;
    }
}
