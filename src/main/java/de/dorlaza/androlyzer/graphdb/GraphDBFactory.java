/*
 * Declares sources of file-backed and in-memory string graph databases, plus a swap check.
 */
package de.dorlaza.androlyzer.graphdb;

public interface GraphDBFactory {
    GraphDB<String> getFileGraphDB();

    GraphDB<String> getInMemoryGraphDB();

    boolean isSwapNecessary();

}
