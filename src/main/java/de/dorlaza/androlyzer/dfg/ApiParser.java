/*
 * Declares access to a string-keyed framework inheritance graph and a set of classpath strings.
 */
package de.dorlaza.androlyzer.dfg;

import de.dorlaza.androlyzer.graphdb.GraphDB;

import java.util.Set;

public interface ApiParser {

	GraphDB<String> getFrameworkInheritanceGraph();

	Set<String> getClasspathList();

}
