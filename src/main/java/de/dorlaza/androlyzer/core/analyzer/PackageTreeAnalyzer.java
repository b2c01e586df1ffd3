package de.dorlaza.androlyzer.core.analyzer;

import org.apache.log4j.Logger;
import org.jf.dexlib.ClassDataItem;
import org.jf.dexlib.ClassDefItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for generating
 * a tree-view model json object out of dex
 * files.
 *
 */
public class PackageTreeAnalyzer extends AbstractSimpleAnalyzer {
	public static final int VERSION = 2;
	private static final int FORMAT = 2;

	private static final Logger log = Logger.getLogger(PackageTreeAnalyzer.class);

	private static final String ID_JSON_KEY = "id";
	private static final String SIZE_JSON_KEY = "size";
	private static final String CHILDREN_JSON_KEY = "children";

	private static final String JAVA_MIME_TYPE_EXTENSION = ".java";
	private static final String PACKAGE_SEPARATOR = "/";
	private static final String PACKAGE_END = ";";
	private static final String PACKAGE_START = "L";
	private static final String EMPTY_STRING = "";
	private static final String DELETE_SLASH_IF_THERE = "[/]?";
	private static final String EVERY_SIGN_REG_EXP = ".*";

	private JSONObject pTree;

	public PackageTreeAnalyzer() {
		pTree = new JSONObject();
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
	public void prepare(int dex) {
		// Every call replaces the tree with a fresh root whose id is "/", size 0 and an empty
		// children array, so nodes added before the last prepare are dropped.
		createRootNode(PACKAGE_SEPARATOR);
	}

	@Override
	protected JSONObject getPayload() {
		// Package nodes hold size 0 until this point. Their sizes are summed from the class leaves
		// only when the payload is requested.
		adjustRootSize();
		return pTree;
	}

	@Override
	protected void analyzeClass(ClassDefItem cdi) {
		// A class leaf's size is fixed here. Only package nodes get their sizes filled in later by
		// adjustRootSize.
		int size = calculateClassSize(cdi);
		String[] names = extractPackageAndClassName(cdi);
		String packageName = names[0];
		String className = names[1];

		JSONObject newClass = new JSONObject();
		try {
			// The leaf id is the simple class name plus ".java", e.g. "Lcom/a/B;" becomes "B.java"
			// under the package "com/a".
			newClass.put(ID_JSON_KEY, className + JAVA_MIME_TYPE_EXTENSION);
			newClass.put(SIZE_JSON_KEY, size);
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
		}

		addClassToPackageTree(packageName, newClass);
	}

	/**
	 * Add a class into the package tree.
	 * @param packagename The name of the package
	 * @param clazz The clazz
	 */
	private void addClassToPackageTree(String packagename, JSONObject clazz) {

		try {
			// Classes without a package become direct children of the root.
			if (!packagename.equals(EMPTY_STRING)) {
				JSONArray children = pTree.getJSONArray(CHILDREN_JSON_KEY);
				// This yields the deepest node already present along the path, or null when even
				// the first segment is missing.
				JSONObject subPackage = findPackageIfExist(packagename, children);
				String subPackageId;
				if (subPackage != null) {
					subPackageId = subPackage.getString(ID_JSON_KEY);
				} else {
					subPackageId = EMPTY_STRING;
				}
				// Removes the path up to and including the matched node's id and one following
				// slash, leaving the segments still to be created. With existing node "a",
				// "com/a/b" leaves "b".
				String restOfPackageName = packagename.replaceAll(EVERY_SIGN_REG_EXP + subPackageId + DELETE_SLASH_IF_THERE, "");
					if(subPackage == null) {
						subPackage = addPackage(children, packagename);
					} else {
						// An empty remainder means the whole path exists, so the class joins the
						// matched node itself.
						if(!restOfPackageName.equals("")) {
							subPackage = addPackage(subPackage.getJSONArray(CHILDREN_JSON_KEY), restOfPackageName);
						}
					}

				addClassToPackage(subPackage, clazz);
			} else {
					addClassToPackage(pTree, clazz);
			}
		} catch (JSONException je) {
			log.error("We got a serious problem here [" + packagename + "," + clazz.toString() + "]",je);
		}
	}

	/**
	 * Adds a class to a package.
	 * @param subPackage The sub package to which the clazz should
	 *                   be added.
	 * @param clazz The clazz which should be added.
	 */
	private void addClassToPackage(JSONObject subPackage, JSONObject clazz) {

		try {
			// The children array is created on first use, so any node can take a class.
			if (subPackage.has(CHILDREN_JSON_KEY)) {
				JSONArray children = subPackage.getJSONArray(CHILDREN_JSON_KEY);
				children.put(clazz);
			} else {
				JSONArray children = new JSONArray();
				children.put(clazz);
				subPackage.put(CHILDREN_JSON_KEY, children);
			}
		} catch (JSONException e) {
			log.error("The class " + clazz.toString() + " was not added to the package tree");
		}
	}

	/**
	 * Searches for the package name in the package tree.
	 * @param packagename The name of the package we are looking for
	 * @param children The actual root-level in the package tree
	 * @return The package if existing, else null
	 * @throws JSONException If a node of the tree couldn't be read
	 */
	private JSONObject findPackageIfExist(String packagename, JSONArray children) throws JSONException {

		// Walks one path segment at a time and returns the last node matched. A miss stops the
		// walk early.
		String[] packageParts = packagename.split(PACKAGE_SEPARATOR);
		JSONObject retObj = null;

		for (String packagePart : packageParts) {
			for (int j = 0; j < children.length(); j++) {
				int index = isPackagePartOfChildren(children, packagePart);
				if (index == -1) {
					return retObj;
				} else {
					retObj = children.getJSONObject(index);
					JSONObject nextChildren = retObj;
					if (nextChildren.has(CHILDREN_JSON_KEY)) {
						// The next segment is looked up among the matched node's children.
						children = nextChildren.getJSONArray(CHILDREN_JSON_KEY);
						break;
					}
				}
			}
		}
		return retObj;
	}

	/**
	 * Determine if the sub package is part of the given children
	 * array.
	 * @param children The actual children array
	 * @param subPackagename The name of the sup package, which is
	 *                       part of the package name
	 * @return The index of subPackagename in the children array
	 */
	private int isPackagePartOfChildren(JSONArray children, String subPackagename) {

		try {
			for (int i = 0; i < children.length(); i++) {
				// Only exact id equality counts. Returns the first match, or -1 if there is none
				// or a node can't be read.
				if (children.getJSONObject(i).getString(ID_JSON_KEY).equals(subPackagename)) {
					return i;
				}
			}
		} catch (JSONException je) {
			log.error("If the sub package " + subPackagename + " is part of the child node couldn't be determined", je);
		}

		return -1;
	}

	/**
	 * Adds a sub package to the parent children. Nested packages
	 * are also supported.
	 * @param children The children array of the parent
	 * @param subPackage The package name, parts separated by '/'
	 * @return The innermost added package
	 */
	private JSONObject addPackage(JSONArray children, String subPackage) {

		// Each segment becomes a node nested in the one before, and the innermost is returned.
		// "com/a" adds com, then a inside it, and returns a.
		String[] packageParts = subPackage.split(PACKAGE_SEPARATOR);
		JSONObject newSubPackage = null;

		for (String packagePart : packageParts) {
			newSubPackage = new JSONObject();
			JSONArray nextChildren = new JSONArray();
			try {
				newSubPackage.put(ID_JSON_KEY, packagePart);
				// New package nodes start at size 0, which marks them for summing in
				// adjustChildSize.
				newSubPackage.put(SIZE_JSON_KEY, 0);
				newSubPackage.put(CHILDREN_JSON_KEY, nextChildren);
				children.put(newSubPackage);
				children = nextChildren;
			} catch (JSONException e) {
				log.error("The sub package " + subPackage + " couldn't be added to the package tree");
			}
		}

		return newSubPackage;
	}

	/**
	 * Fills up the root size depending on the children.
	 */
	private void adjustRootSize() {
		adjustChildSize(pTree);
	}

	/**
	 * Fills up the size of a child depending on its leafs
	 * @param child The actual child (hopefully not a leaf)
	 * @return The calculated size for the child
	 */
	private int adjustChildSize(JSONObject child) {

		int size = 0;

		try {
			size = child.getInt(SIZE_JSON_KEY);
			// A node is summed only if it has children and a stored size of 0. Leaves and
			// already-summed nodes return their stored size, and a negative size counts as 0.
			if (!(child.has(CHILDREN_JSON_KEY) && size == 0)) {
				if (size > 0) {
					return size;
				} else {
					return 0;
				}
			}
			size += adjustAllChildSizes(child.getJSONArray(CHILDREN_JSON_KEY));
			// The sum is written back, so a later call returns the stored value unless the sum was
			// 0.
			child.put(SIZE_JSON_KEY, size);
		} catch (JSONException je) {
			log.error("The size of one child node couldn't be adjusted", je);
		}

		return size;
	}

	/**
	 * Summarizes the size of all child elements.
	 * @param childs The child elements as array
	 * @return The calculated child size
	 */
	private int adjustAllChildSizes(JSONArray childs) {
		int size = 0;

		try {
			for (int i = 0; i < childs.length(); i++) {
				size += adjustChildSize(childs.getJSONObject(i));
			}
		} catch (JSONException je) {
			log.error("The size of one child node couldn't be adjusted", je);
		}

		return size;
	}

	/**
	 * Generates the root node for the json object
	 * @param applicationName The name of the application
	 */
	private void createRootNode(String applicationName){
		try{
			JSONObject rootNode = new JSONObject();
			rootNode.put(ID_JSON_KEY, applicationName);
			rootNode.put(SIZE_JSON_KEY, 0);
			rootNode.put(CHILDREN_JSON_KEY, new JSONArray());
			pTree = rootNode;
		} catch(JSONException je){
			log.error("The root node couldn't be created", je);
		}
	}

	/**
	 * Extract the package and the class name from the class descriptor.
	 *
	 * @return Array with package[0] name and className[1]. Classes without a package get an
	 * empty package name.
	 */
	private static String[] extractPackageAndClassName(final ClassDefItem clazz) {
		String[] packageAndClassname = new String[2];
		// The descriptor has the form "Lcom/a/B;".
		String classDescriptor = clazz.getClassType().getTypeDescriptor();
		// start of the package name
		final int indexOfPackageStart = classDescriptor.indexOf(PACKAGE_START) + 1;
		final int indexOfSemicolon = classDescriptor.indexOf(PACKAGE_END);
		// "Lcom/a/B;" splits into package "com/a" and class "B". A descriptor with no slash, such
		// as "LB;", gives an empty package and class "B".
		final int indexLastBackslash = classDescriptor.lastIndexOf(PACKAGE_SEPARATOR);
		// separate package name and class name
		if (indexLastBackslash > 0) {
			String cName = classDescriptor.substring(indexLastBackslash + 1, indexOfSemicolon);
			String pName = classDescriptor.substring(indexOfPackageStart, indexLastBackslash);
			packageAndClassname[0] = pName;
			packageAndClassname[1] = cName;
		} else {
			String pName = classDescriptor.substring(indexOfPackageStart, indexOfSemicolon);
			packageAndClassname[0] = EMPTY_STRING;
			packageAndClassname[1] = pName;
		}
		return packageAndClassname;
	}

	/**
	 * Calculates the class size by summing up the fields
	 * and methods of a class.
	 * @param c The class, which should be analyzed
	 * @return The calculated size of the class
	 */
	private static int calculateClassSize(final ClassDefItem c) {
		// Size is fields plus one per method plus its instruction count. With 2 fields, a direct
		// method of 5 instructions and a virtual method without code, the size is 2 + 1 + 5 + 1 =
		// 9. A class without class data has size 0.
		int size = 0;
		final ClassDataItem classData = c.getClassData();
		if (classData != null) {
			size += classData.getInstanceFields().length;
			size += classData.getStaticFields().length;
			for (final ClassDataItem.EncodedMethod m : classData.getDirectMethods()) {
				size++;
				if (m.codeItem != null && m.codeItem.getInstructions() != null)
					size += m.codeItem.getInstructions().length;
			}
			for (final ClassDataItem.EncodedMethod m : classData.getVirtualMethods()) {
				size++;
				if (m.codeItem != null && m.codeItem.getInstructions() != null)
					size += m.codeItem.getInstructions().length;
			}
		}
		return size;
	}
}
