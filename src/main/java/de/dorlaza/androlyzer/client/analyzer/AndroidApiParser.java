package de.dorlaza.androlyzer.client.analyzer;

import de.dorlaza.androlyzer.dfg.ApiParser;
import de.dorlaza.androlyzer.graphdb.GraphDB;
import de.dorlaza.androlyzer.graphdb.HPPCGraph;
import de.dorlaza.androlyzer.util.CoreUtil;
import de.dorlaza.androlyzer.util.Stats;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jf.dexlib.ClassDefItem;
import org.jf.dexlib.DexFile;
import org.jf.dexlib.TypeIdItem;
import org.jf.dexlib.TypeListItem;

/**
 * This class is a singleton. The analysis will be triggered once and the results can be accessed by, e.g.,
 * {@link #getFrameworkInheritanceGraph()} and {@link #getClasspathList()}
 * 
 */
@Deprecated
public final class AndroidApiParser implements ApiParser {
	private static final Logger LOGGER = Logger.getLogger(AndroidApiParser.class);

	private static final String FRAMEWORK_DIR = "/system/framework";

	private static final String BOOTCLASSPATH = "java.boot.class.path";

	/**
	 * List of packages found in the Android API
	 */
	private final HashSet<String> packages;

	/**
	 * Contains direct superclass (incl. interfaces) relations
	 */
	private final GraphDB<String> frameworkInheritanceGraph;

	/**
	 * Scans each boot class path entry once. Open or parse failures are only logged at trace level
	 * and that file is skipped, so unreadable files do not abort the scan.
	 */
	private AndroidApiParser() {
		// initialize members
		frameworkInheritanceGraph = new HPPCGraph<String>();
		packages = new HashSet<String>();

		long startTime = System.nanoTime();

		// get file names
		List<String> files = listFrameworkFiles();

		// parse classes.dex files from jar archives
		for (String file : files) {
			LOGGER.trace("Probing " + file);

			// Stays null if the jar cannot be read, which makes the .odex sibling the fallback.
			DexFile dexfile = null;
			try {
				dexfile = new DexFile(file, true, true);
			} catch (DexFile.NoClassesDexException e) {
				LOGGER.trace("No classes found in " + file);
			} catch (RuntimeException e) {
				LOGGER.trace(e.getMessage());
			} catch (IOException e) {
				LOGGER.trace("Could not open file " + file);
			}

			// try odex
			if (dexfile == null) {
				// Replaces every ".jar" in the path, e.g. /system/framework/core.jar becomes
				// /system/framework/core.odex.
				String odex = file.replace(".jar", ".odex");
				try {
					dexfile = new DexFile(odex, true, true);
				} catch (DexFile.NoClassesDexException e) {
					LOGGER.trace("No classes found in " + odex);
				} catch (RuntimeException e) {
					LOGGER.trace(e.getMessage());
				} catch (IOException e) {
					LOGGER.trace("Could not open file " + odex);
				}
			}
			// if there are classes
			if (dexfile != null && dexfile.ClassDefsSection != null) {
				List<ClassDefItem> cdis = dexfile.ClassDefsSection.getItems();
				LOGGER.debug(file + " contains " + cdis.size() + " classes");

				// visit all classes
				for (ClassDefItem cdi : cdis) {
					// get class name
					String classname = cdi.getClassType().getTypeDescriptor();

					// add to packages
					String pn = CoreUtil.getJavaPackage(classname);
					// A null package is not recorded, but the class still enters the inheritance
					// graph below.
					if (pn != null)
						packages.add(pn);

					// check if there is a super class
					if (cdi.getSuperclass() != null)
						frameworkInheritanceGraph.addEdge(classname, cdi.getSuperclass().getTypeDescriptor());
					else
						LOGGER.warn("No superclass found for " + classname);

					// add edges to the implemented interfaces
					TypeListItem interfaces = cdi.getInterfaces();
					if (interfaces != null) {
						for (TypeIdItem i : interfaces.getTypes()) {
							frameworkInheritanceGraph.addEdge(classname, i.getTypeDescriptor());
						}
					}
				}
			} else
				LOGGER.debug("No classes in " + file);

		}

		LOGGER.info("Framework inheritance graph counts " + frameworkInheritanceGraph.vertexCount() + " classes and "
				+ frameworkInheritanceGraph.edgeCount() + " edges");
		LOGGER.info("Scanning framework inheritance graph has taken " + Stats.smartTimeFormat(System.nanoTime() - startTime));

	}

	/**
	 * Get all Android API library jar archives
	 */
	private List<String> listFrameworkFiles() {
		// Files come from this property only. If it is unset, nothing is scanned and both graph
		// and package set stay empty.
		String boot_path = System.getProperty(BOOTCLASSPATH);
		if (boot_path != null)
			return Arrays.asList(boot_path.split(File.pathSeparator));

		return Collections.<String>emptyList();
	}

	/**
	 * Not thread-safe
	 */
	private static AndroidApiParser instance;

	public static ApiParser getInstance() {
		// The first call runs the whole framework scan. Later calls return the same instance.
		if (instance == null)
			instance = new AndroidApiParser();
		return instance;
	}

	@Override
	public GraphDB<String> getFrameworkInheritanceGraph() {
		// Returns the live graph, not a copy, so changes affect the shared singleton.
		return frameworkInheritanceGraph;
	}

	@Override
	public Set<String> getClasspathList() {
		// Read-only view that still reflects the underlying package set.
		return Collections.unmodifiableSet(packages);
	}

}
