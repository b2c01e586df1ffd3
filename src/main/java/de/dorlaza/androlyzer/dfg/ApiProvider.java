package de.dorlaza.androlyzer.dfg;

import de.dorlaza.androlyzer.graphdb.GraphDB;
import de.dorlaza.androlyzer.graphdb.GraphUtil;
import de.dorlaza.androlyzer.util.CoreUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Container for classes and packages of the core API
 */
public class ApiProvider implements ApiParser {

	private static final String API_GRAPH_FILE = "/de/dorlaza/androlyzer/api.graph";
	private static final String API_SET_FILE = "/de/dorlaza/androlyzer/api.set";

	private static final Logger LOGGER = Logger.getLogger(ApiProvider.class);

	private static ApiProvider instance;

	/**
	 * Gives access to the class hierarchy for (library-side) classes of the core API
	 */
	private GraphDB<String> graph;

	/**
	 * The list of "system" packages of the core API
	 */
	private Set<String> packages;

	/**
	 * Both resources are loaded once. On an IOException only an error is logged and the field
	 * stays null, so the getters can return null.
	 */
	private ApiProvider() {
		try {
			InputStream in = ApiProvider.class.getResourceAsStream(API_GRAPH_FILE);
			graph = GraphUtil.load(in);
			in.close();
		} catch (IOException e) {
			LOGGER.error("Could not load framework inheritance graph");
		}

		try {
			InputStream in = ApiProvider.class.getResourceAsStream(API_SET_FILE);
			packages = CoreUtil.loadSet(in);
			in.close();
		} catch (IOException e) {
			LOGGER.error("Could not load list of system packages");
		}
	}

	/**
	 * Creates the instance on the first call; later calls return that same object.
	 */
	public static ApiProvider getInstance() {
		if (instance == null) {
			instance = new ApiProvider();
		}
		return instance;
	}

	@Override
	public GraphDB<String> getFrameworkInheritanceGraph() {
		return graph;
	}

	@Override
	public Set<String> getClasspathList() {
		return packages;
	}
}
