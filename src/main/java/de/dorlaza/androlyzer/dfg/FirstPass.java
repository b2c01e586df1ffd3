package de.dorlaza.androlyzer.dfg;

import de.dorlaza.androlyzer.dex.DexMethod;
import de.dorlaza.androlyzer.graphdb.GraphDB;
import de.dorlaza.androlyzer.graphdb.GraphDBFactory;
import de.dorlaza.androlyzer.graphdb.GraphUtil;
import de.dorlaza.androlyzer.graphdb.HPPCGraph;
import de.dorlaza.androlyzer.util.Stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.dongliu.apk.parser.ApkParser;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jf.dexlib.ClassDataItem;
import org.jf.dexlib.ClassDefItem;
import org.jf.dexlib.FieldIdItem;
import org.jf.dexlib.Item;
import org.jf.dexlib.ItemType;
import org.jf.dexlib.MethodIdItem;
import org.jf.dexlib.TypeIdItem;
import org.jf.dexlib.TypeListItem;
import org.jf.dexlib.code.Instruction;
import org.jf.dexlib.code.InstructionWithReference;

/**
 * First pre-analysis pass that computes entry points, inheritance graphs
 * and abstract types and fields. This is used to speed up the actual taint
 * analysis, and is run for each class independently, so the algorithm
 * is scalable.
 *
 */
public class FirstPass {


    private static final Logger LOGGER = Logger.getLogger(FirstPass.class);

    private ApkParser apkParser;

    private String apkPath;

    private String manifest;

    /**
     * Whitelisted methods.
     */
    private final HashSet<String> methodWhitelist = new HashSet<>();

    /**
     * Below sets contain the result of the call graph analysis for each class.
     */

    private HashSet<String> allMethods = new HashSet<>();

    private int instructionCount = 0;

    private int fullMethodCount = 0;

    /**
     * Call graph, maps method -> callee method.
     */
    private GraphDB<String> callGraph;

    /**
     * Inheritance graph, maps class -> superclass.
     */
    private GraphDB<String> inheritanceGraph;

    /**
     * Index, mapping abstract methods to their concrete implementations.
     * Maps from class1, ..., superclass, superclass methodA -> class1 methodA.
     */
    private final GraphDB<String> abstractLookup;

    /**
     * Index, mapping superclass fields for a class.
     * Maps from class1, ..., superclass, superclass fieldA -> superclass fieldA.
     */
    private final GraphDB<String> fieldLookup;

    private HashMap<String, List<String>> methodMap;


    private HashMap<String, HashSet<String>> innerClassMemberships;
    /**
     * Package name.
     */
    private String packageName;

    /**
     * Identified entry points.
     */
    private HashMap<String, List<String>> entryPoints;

    /**
     * Set of processed classes.
     */
    private HashSet<String> classLookup;

    /**
     * Mapping of class -> field.
     */
    private HashMap<String, Set<String>> classFieldLookup;

    /**
     * Mapping of class -> virtual method.
     */
    private HashMap<String, Set<String>> classMethodLookup;

    /**
     * Mapping of class -> abstract methods defined by class.
     */

    private HashMap<String, Set<String>> abstractMethodsByClass;

    /**
     * Field references collected during processing, resolved in finish().
     */
    private HashSet<String> pendingFields = new HashSet<>();

    /**
     * Constructor.
     */
    public FirstPass(int numberOfDexFiles, GraphDBFactory graphDBFactory) {
        methodWhitelist.clear();
        String vmVersion = System.getProperty("java.vm.version");

        // File-backed graphs are used only when the dex file count is not 1 and the VM version
        // starts with "2.". A count of 0 therefore also takes the file branch on such a VM.
        if (numberOfDexFiles == 1 || !vmVersion.startsWith("2.")) {
            // a single dex file, or not running on dalvik: use in-memory graphs
            LOGGER.debug("Number of Dexfiles: " + numberOfDexFiles
                    + ", using in-memory GraphDB."
            );
            callGraph = new HPPCGraph<>();
            inheritanceGraph = new HPPCGraph<>();
            abstractLookup = new HPPCGraph<>();
            fieldLookup = new HPPCGraph<>();
        } else {
            // try to save a bit of RAM
            LOGGER.debug("Number of Dexfiles: " + numberOfDexFiles
                    + ", using file GraphDB."
            );
            callGraph = graphDBFactory.getFileGraphDB();
            inheritanceGraph = graphDBFactory.getFileGraphDB();
            abstractLookup = graphDBFactory.getFileGraphDB();
            fieldLookup = graphDBFactory.getFileGraphDB();

        }

        methodMap = new HashMap<String, List<String>>();
        innerClassMemberships = new HashMap<String, HashSet<String>>();
        packageName = "n/a";
        entryPoints = new HashMap<>();
        classLookup = new HashSet<>();
        classFieldLookup = new HashMap<>();
        classMethodLookup = new HashMap<>();
        abstractMethodsByClass = new HashMap<>();
    }

    public int getInstructionCount() {
        return instructionCount;
    }

    /**
     * Converts a field name and its type descriptor to a unique label.
     *
     * @param f Field identifier item
     * @return The identifying string.
     */
    private static String virtualFieldName(FieldIdItem f) {
        // Example: a field count of type int gives count:I. The owning class is not part of the
        // label.
        return f.getFieldName().getStringValue() + ":" + f.getFieldType().getTypeDescriptor();
    }

    /**
     * Imports inheritance data of the framework file.
     *
     * @param frameworkInheritanceGraph
     */
    public void importFrameworkInheritanceGraph(GraphDB<String> frameworkInheritanceGraph) {
        inheritanceGraph.importGraph(frameworkInheritanceGraph, null /* do not need this */);
    }

    /**
     * Sets the package name of the APK file.
     */
    public void setPackageName(String name) {
        this.packageName = name;
    }

    public void setManifest(String manifest) {
        this.manifest = manifest;
    }

    public void setApkParser(ApkParser apkParser) {
        this.apkParser = apkParser;
    }

    /**
     * Process an individual graph for a class.
     *
     * @param cdi Dexlib class definition.
     */
    public void process(ClassDefItem cdi) {
        Stats.start();
        computeClassIndex(cdi);

        computeInheritanceGraph(cdi);

        computeInnerClassMemberships(cdi);

        computeMethodMemberships(cdi);

        // Field references are only collected here and resolved in finish(), once all classes
        // are known, so fieldLookup does not depend on class order. computeClassIndex and
        // computeInheritanceGraph must run first, so the
        // current class's own fields and parent edges are known.
        instructionCount += computeCallGraphForClass(cdi);

        fullMethodCount += getMethodCount(cdi);

        // Static initializers are whitelisted on their own, whether or not they are reachable from
        // any entry point.
        whitelistClassInitializers(cdi);

        // This step only collects abstract declarations. Linking them to implementations waits for
        // finish(), since subclasses may not have been processed yet.
        linkAbstractToSubclass(cdi);
        Stats.finish();
    }


    /**
     * Method count of the processed class graph.
     *
     * @param cdi
     * @return
     */
    private int getMethodCount(ClassDefItem cdi) {
        int i = 0;
        if (cdi.getClassData() != null) {
            i += cdi.getClassData().getDirectMethods().length;
            i += cdi.getClassData().getVirtualMethods().length;
        }
        return i;
    }

    public int getMethodCount() {
        return fullMethodCount;
    }


    /**
     * After the individual classes files are processed, compute
     * the entry point methods and do some advanced bookkeeping
     * such as aggregating abstract methods.
     *
     * This is called only once per application.
     */
    public void finish() {

        // This must run before cleanUpBefore, because it reads abstractMethodsByClass and
        // classMethodLookup, which that call sets to null. The class count is also taken before
        // classLookup is released.
        linkAbstractToSubclass();
        int numberOfClasses = classLookup.size();

        for (String fieldString : pendingFields) {
            checkField(fieldString);
        }

        // After this point process() can no longer be called: computeClassIndex and the field
        // collection would hit the nulled fields. finish() itself can run only once, because a second
        // call reaches the nulled abstractMethodsByClass.
        cleanUpBefore();

        computeEntryPoints();

        whitelistReachableCode();

        LOGGER.info("Pre-analyzed " + numberOfClasses + " classes with " + allMethods.size() + " methods");
        // Only the whitelist, abstractLookup, fieldLookup and the counters stay usable after this.
        cleanUpAfter();

    }

    private void cleanUpAfter() {
        callGraph = null;
        inheritanceGraph = null;
        methodMap = null;
        allMethods = null;
        innerClassMemberships = null;
        entryPoints = null;
    }

    private void cleanUpBefore() {
        classLookup = null;
        classFieldLookup = null;
        classMethodLookup = null;
        abstractMethodsByClass = null;
        pendingFields = null;
    }

    private void computeClassIndex(ClassDefItem cdi) {
        String key = cdi.getClassType().getTypeDescriptor();
        classFieldLookup.put(key, getVirtualFieldsOfClass(cdi));
        classMethodLookup.put(key, getVirtualMethodsOfClass(cdi));
        classLookup.add(key);
    }

    private void computeEntryPoints() {
        LOGGER.debug("Computing entry points");

        EntryPointProvider epProvider =
                new EntryPointProvider(apkPath, manifest, methodMap, apkParser, inheritanceGraph);
        entryPoints.putAll(epProvider.getEntryPoints());
    }


    /**
     * After the call graph engine finishes, identify all nodes that
     * are reachable from the entry points and whitelist them.
     */
    private void whitelistReachableCode() {
        LOGGER.debug("Whitelisting reachable code");
        Set<String> roots = new HashSet<>();

        for (String entry : entryPoints.keySet()) {
            // Entry classes absent from the inheritance graph contribute no roots.
            if (inheritanceGraph.containsVertex(entry)) {

                List<String> subclasses = GraphUtil.getChildren(inheritanceGraph, entry);
                // make sure there are no classes in the graph that are outside the scope...

                Iterator<String> it = subclasses.iterator();

                while (it.hasNext()) {
                    String c = it.next();
                    // Classes without a methodMap entry (not defined in the processed dex data,
                    // such as imported framework types) are dropped. Otherwise methodMap.get(c)
                    // would return null below, and addAll would throw.
                    if (!methodMap.containsKey(c)) {
                        it.remove();
                    }
                }

                List<String> wInner = new ArrayList<>();
                for (String subclass : subclasses) {
                    wInner.add(subclass);
                    if (innerClassMemberships.containsKey(subclass)) {
                        // Only direct inner classes are added, because memberships are keyed by
                        // the text before the last '$'. LA$B$C; is filed under LA$B;, so it is not
                        // pulled in when only LA; is an entry.
                        wInner.addAll(innerClassMemberships.get(subclass));
                    }
                }


                for (String c: wInner) {

                    // A class with no listed entry points contributes every one of its methods as
                    // a root. An empty method list adds nothing.
                    if (entryPoints.get(c) == null || entryPoints.get(c).isEmpty()) {
                        // 1) if there is no entry point, whitelist everything
                        roots.addAll(methodMap.get(c));
                    } else {
                        // 2) whitelist entry points
                        roots.addAll(entryPoints.get(c));
                    }

                }
            }
        }

        Set<String> methods = GraphUtil.getReachableNodes(
                callGraph, roots, allMethods);
        methodWhitelist.addAll(methods);

        // With no methods at all, the float division is 0/0 and the percentage prints as NaN.
        String msg = String.format("Coverage for %s: %.2f%% of all methods " +
                        "(%d out of %d)",
                packageName,
                (float) methodWhitelist.size() / (float) allMethods.size() * 100d,
                methodWhitelist.size(), allMethods.size()
        );
        LOGGER.info(msg);
    }

    /**
     * Whitelisted methods.
     * @return
     */
    public Set<String> getMethodWhitelist() {
        // Returns null rather than an empty set when nothing was whitelisted, so callers must
        // check for null. The returned view reflects later additions.
        return methodWhitelist.isEmpty() ? null : Collections.unmodifiableSet(methodWhitelist);
    }


    public GraphDB<String> getAbstractLookup() {
        return abstractLookup;
    }

    public GraphDB<String> getFieldLookup() {
        return fieldLookup;
    }

    /**
     * Constructs the inheritance graph. Called for each class individually.
     *
     * @param cdi Class definition.
     */
    private void computeInheritanceGraph(ClassDefItem cdi) {
        // notice -- this is always present
        inheritanceGraph.addEdge(cdi.getClassType().getTypeDescriptor(),
                cdi.getSuperclass().getTypeDescriptor());
        // Null when the class implements no interfaces.
        TypeListItem ifs = cdi.getInterfaces();
        if (ifs != null) {
            for (TypeIdItem tii : ifs.getTypes()) {
                inheritanceGraph.addEdge(cdi.getClassType().getTypeDescriptor(),
                        tii.getTypeDescriptor());
            }
        }
    }


    /**
     * Computes the inner class memberships.
     * @param cdi
     */
    private void computeInnerClassMemberships(ClassDefItem cdi) {
        String className = cdi.getClassType().getTypeDescriptor();
        if (className.contains("$")) {
            // Example: LOuter$Inner; becomes LOuter; and LA$B$C; becomes LA$B;.
            String containerClass =
                    className.substring(0, className.lastIndexOf('$')) +
                    ";";
            if (!innerClassMemberships.containsKey(containerClass)) {
                innerClassMemberships.put(containerClass, new HashSet<String>());
            }
            innerClassMemberships.get(containerClass).add(className);
        }
    }

    /**
     * Compute the method index for a class.
     *
     * @param cdi
     */
    private void computeMethodMemberships(ClassDefItem cdi) {
        List<String> methods;
        if (cdi.getClassData() != null ) {
            methods = new ArrayList<>();
            for (ClassDataItem.EncodedMethod m : cdi.getClassData().getDirectMethods()) {
                methods.add(m.method.getMethodString());
            }
            for (ClassDataItem.EncodedMethod m : cdi.getClassData().getVirtualMethods()) {
                methods.add(m.method.getMethodString());
            }
        } else {
            methods = Collections.emptyList();
        }
        // Classes without class data map to an empty list, so the whitelist step can add their
        // methods without a null check.
        methodMap.put(cdi.getClassType().getTypeDescriptor(), methods);
        // allMethods is both the candidate set for abstract linking and the denominator of the
        // coverage figure.
        allMethods.addAll(methods);
    }


    /**
     * Identify class inits and whitelist them.
     *
     * @param cdi
     */
    private void whitelistClassInitializers(ClassDefItem cdi) {
        int count = 0;
        if (cdi.getClassData() != null) {
            for (ClassDataItem.EncodedMethod m : cdi.getClassData().getDirectMethods()) {
                if (m.method.getMethodString().contains("<clinit>")) {
                    methodWhitelist.add(m.method.getMethodString());
                    count ++;
                }
            }
        }
    }



    /**
     * Identifies abstract method declarations and groups them by class.
     *
     * @param cdi Class definition.
     * @param m  Encoded method.
     */
    private void aggregateAbstractMethods (ClassDefItem cdi, ClassDataItem.EncodedMethod m) {
        // Both direct and virtual method lists are checked for the abstract flag.
        if ((m.accessFlags & DexMethod.ABSTRACT_FLAG) == DexMethod.ABSTRACT_FLAG) {
            String className = cdi.getClassType().getTypeDescriptor();
            // The key is the signature without the class prefix, so it can be combined with each
            // subclass name below.
            String methodSignature = m.method.getVirtualMethodString();
            if (!abstractMethodsByClass.containsKey(className)) {
                abstractMethodsByClass.put(className, new HashSet<String>());
            }
            Set<String> methods = abstractMethodsByClass.get(className);
            methods.add(methodSignature);
        }
    }


    /**
     * If a method is abstract, then it will be implemented in a subclass. Because
     * of that, we need to explicitly draw an edge to those since they are not in the
     * control flow.
     *
     * Is called at the end when all information has been updated.
     */
    private void linkAbstractToSubclass() {


        for(String className : abstractMethodsByClass.keySet()) {

           Set<String> abstractMethods = abstractMethodsByClass.get(className);

                    List<String> descendants = GraphUtil.getChildren(inheritanceGraph, className);
                    for (String virtualName : abstractMethods) {
                        for (String subclass : descendants) {
                            String implName = subclass + "->" + virtualName;
                            String methodName = className + "->" + virtualName;

                            // A subclass equal to the declaring class would produce the abstract
                            // method itself, so that case is skipped.
                            if (!implName.equals(methodName)) {
                                // An edge is added only when the subclass actually declares a
                                // method with the same name and signature.
                                if (allMethods.contains(implName)) {
                                    callGraph.addEdge(methodName, implName);

                                    // link abstract method to implementation
                                    String impl = getMethodIdItem(subclass, virtualName);
                                    // getMethodIdItem matches only against virtual methods, so a
                                    // direct method with the same signature gives no
                                    // abstractLookup entry.
                                    if (impl != null) {
                                        abstractLookup.addEdge(methodName, impl);
                                    }
                                }
                            }
                        }
                    }

        }
    }


    /**
     * If a method is abstract, then it will be implemented in a subclass. Because
     * of that, we need to explicitly draw an edge to those since they are not in the
     * control flow.
     *
     * @param cdi Class definition.
     * @param m Encoded method.
     */
    private void linkAbstractToSubclass(ClassDefItem cdi, ClassDataItem.EncodedMethod m) {
        boolean isAbstract;
        if ((m.accessFlags & DexMethod.ABSTRACT_FLAG) == DexMethod.ABSTRACT_FLAG) {
            isAbstract = true;
        } else {
            isAbstract = false;
        }

        if (isAbstract) {
            List<String> descendants = GraphUtil.getChildren(inheritanceGraph,
                    cdi.getClassType().getTypeDescriptor());
            for (String subclass : descendants) {
                String virtualName = m.method.getVirtualMethodString();
                String implName = subclass + "->" + virtualName;
                String methodName = m.method.getMethodString();

                if (!implName.equals(methodName)) {
                    if (allMethods.contains(implName)) {
                        callGraph.addEdge(methodName, implName);
                        // link abstract method to implementation
                        String impl = getMethodIdItem(subclass, virtualName);
                        if (impl != null) {
                            abstractLookup.addEdge(m.method.getMethodString(), impl);
                        }
                    }
                }
            }
        }
    }


    /**
     * Creates a string representation of the identified method.
     *
     * @param className Class name.
     * @param virtualMethodString Virtual method signature.
     * @return Method ID in string representation, or null if the class does not declare it.
     */
    private String getMethodIdItem(String className, String virtualMethodString) {
        // Returns a name only for virtual methods the class itself declares. Inherited ones are
        // not found.
        Set<String> cdi = classMethodLookup.get(className);
        if (cdi != null && cdi.contains(virtualMethodString)) {
            return className + "->" + virtualMethodString;
        }
        return null;

    }
    /**
     * Collects the abstract methods declared by a class.
     *
     * @param cdi
     */
    private void linkAbstractToSubclass(ClassDefItem cdi) {
        if (cdi.getClassData() != null) {
                for (ClassDataItem.EncodedMethod m : cdi.getClassData().getDirectMethods()) {
                    aggregateAbstractMethods(cdi, m);
                }

                for (ClassDataItem.EncodedMethod m : cdi.getClassData().getVirtualMethods()) {
                    aggregateAbstractMethods(cdi, m);
                }
            }
    }


    /**
     * Construct the call graph. Checks each method individually.
     *
     * @param cdi
     */
    private int computeCallGraphForClass(ClassDefItem cdi) {
        int instructionCount = 0;
        if (cdi.getClassData() != null) {
            for (ClassDataItem.EncodedMethod m : cdi.getClassData().getDirectMethods()) {
                instructionCount += computeCallGraphForMethod(m);
            }

            for (ClassDataItem.EncodedMethod m : cdi.getClassData().getVirtualMethods()) {
                instructionCount += computeCallGraphForMethod(m);
            }
        }

        return instructionCount;
    }

    /**
     * Compute the call graph for a specific method.
     * @param m Encoded method.
     * @return Instruction count.
     */
    private int computeCallGraphForMethod(ClassDataItem.EncodedMethod m) {
        int instructionCount = 0;
        // Methods without a code item, such as abstract or native ones, count zero instructions
        // and add no edges.
        if (m.codeItem != null) {
            Instruction[] ops = m.codeItem.getInstructions();

            // Counts instruction objects, not code units.
            instructionCount = ops.length;


            for (Instruction i : ops) {
                if (i instanceof InstructionWithReference) {
                    InstructionWithReference iwr = (InstructionWithReference) i;

                    Item item = iwr.getReferencedItem();
                    // Every instruction that references a method id adds a call edge from the
                    // enclosing method.
                    if (item.getItemType().equals(ItemType.TYPE_METHOD_ID_ITEM)) {
                        MethodIdItem mii = (MethodIdItem) item;
                        callGraph.addEdge(m.method.getMethodString(), mii.getMethodString());
                    } else if (item.getItemType().equals(ItemType.TYPE_FIELD_ID_ITEM)) {
                        pendingFields.add(((FieldIdItem) item).getFieldString());

                    }
                }
            }
        }
        return instructionCount;

    }

    /**
     * Checks a field, if it does not exist, link with superclass.
     *
     * @param fieldString the field as "Lc;->name:T"
     */
    private void checkField (String fieldString) {
        int arrow = fieldString.indexOf("->");
        String c = fieldString.substring(0, arrow);
        String f = fieldString.substring(arrow + 2);

        // Fields owned by classes that have not been processed, including framework types, are
        // never resolved.
        if (classLookup.contains(c)) {
            if (!isFieldDeclaredInClass(c, f)) {
                // try to resolve this from parents
                if (!fieldLookup.containsVertex(fieldString)) {
                    String parent = lookupField(c, f);
                    if (parent != null) {
                      // Maps the referenced field to the ancestor that declares it, as parent +
                      // "->" + name:type.
                      fieldLookup.addEdge(fieldString, parent + "->" + f);
                    }
                }
            }
        }
    }

    /**
     * Traverses CHA and looks for field.
     *
     * @param c Classname, root where to start lookup.
     * @param f Field in string representation.
     * @return String of where the field was found.
     */
    private String lookupField (String c, String f) {
        List<String> parents = GraphUtil.getParents(inheritanceGraph, c);
        for (String s : parents) {
            if (classLookup.contains(s)) {
                // The first ancestor in getParents order that declares the field wins. Only
                // processed ancestors are checked.
                if (isFieldDeclaredInClass(s, f)) {
                    return s;
                }
             }
        }
        // field not found
        LOGGER.trace("Could not locate field " + f + " in " + StringUtils.join(parents, ", "));

        return null;
    }


    /**
     * Checks whether a field is declared in a specific class.
     *
     * @param c Classname.
     * @param f Field, string representation.
     * @return true if found, false otherwise
     */
    private boolean isFieldDeclaredInClass (String c, String f) {
        // Classes without class data map to an empty set. Unknown classes give null; both cases
        // return false.
        Set<String> cfl = classFieldLookup.get(c);
        return  (cfl != null && cfl.contains(f));
    }


    /**
     * Collects the instance and static fields declared by a class.
     *
     * @return String set.
     */
    private Set<String> getVirtualFieldsOfClass(ClassDefItem cdi) {
        ClassDataItem cData = cdi.getClassData();
        if (cData == null) {
            return Collections.emptySet();
        } else {
            Set<String> fields = new HashSet<>();
            // Instance and static fields share one set, so a lookup does not tell them apart.
            for (ClassDataItem.EncodedField field : cData.getInstanceFields()) {
                fields.add(virtualFieldName(field.field));
            }
            for (ClassDataItem.EncodedField field : cData.getStaticFields()) {
                fields.add(virtualFieldName(field.field));
            }
            return fields;
        }

    }

    /**
     * Collects the virtual methods declared by a class.
     *
     * @return HashSet of the methods.
     */
    private Set<String> getVirtualMethodsOfClass(ClassDefItem cdi) {
        ClassDataItem cData = cdi.getClassData();
        if (cData == null) {
            return Collections.emptySet();
        } else {
            Set<String> methods = new HashSet<>();
            for(ClassDataItem.EncodedMethod m : cData.getVirtualMethods()) {
                // Only virtual methods are collected. Constructors, private and static methods are
                // direct and never appear here.
                methods.add(m.method.getVirtualMethodString());
            }
            return methods;
        }
    }

    /**
     * Sets the path of the APK file.
     * @param apkPath
     */
    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

}
