package de.dorlaza.androlyzer.util;

/**
 * Callback to allow iterative updates from within a method.
 *
 */
public interface LocalProgress {

    /**
     * Report progress.
     *
     * @param currentInstructions the number of instructions processed
     */
    public void notifyProgress(int currentInstructions);
}
