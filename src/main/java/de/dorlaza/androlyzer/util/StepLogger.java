/*
 * Counts calls to increment and logs "tag: current/max" about once for every hundredth of max.
 */
package de.dorlaza.androlyzer.util;

import org.apache.log4j.Logger;

/**
 * Simple helper class for tracking scan advances.
 *
 */
public class StepLogger {

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger(StepLogger.class);

    final String tag;
    final int max;
    final int step;

    int current;

    public StepLogger(String tag, int max) {
        this.tag = tag;
        this.max = max;
        // For example, max 250 gives step 2 and max 50 gives step 1. Max 0 also gives step 1, so
        // the modulo below never divides by zero.
        if (max / 100 == 0) {
            step = 1;
        } else {
            step = max / 100;
        }
        current = 0;
    }

    public void increment() {
        current++;
        // current is never capped, so calls past max keep being counted and logged.
        if (current % step == 0) {
            LOGGER.debug(tag + ": " + current + "/" + max);
        }
    }
}
