package de.dorlaza.androlyzer.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Describes the phases of a scan.
 *
 */
public enum ScanPhase {
    
    /**
     * No target
     */
    NONE("None"),

    /**
     * Estimation of code blocks that might load sensitive data
     */
    PRE_SCAN("Estimating leak probability"),

    /**
     * Application was queued to wait for execution
     */
    QUEUED("Queued"),

    /**
     * Decoding byte code to instruction set
     */
    BAKSMALI("Decoding bytecode"),

    /**
     * Scan blocks for sources/sinks and build taint map
     */
    SCAN_CLASSES("Scanning data flows"),

    /**
     * Counts as an active phase, so a full stop must also interrupt swapping.
     */
    SWAP("Swapping to DB to save memory"),

    /**
     * Mapping source instructions to sink instructions
     */
    PATH_SEARCH("Searching for privacy leak flows"),

    /**
     * Fetching report from server
     */
    FETCHING("Fetching report from server"),
    
    /**
     * Pushing analyzed report to server
     */
    PUSHING("Pushing report to server"),

    /**
     * Final objects are saved
     */
    FINALIZING("Saving"),

    /**
     * The scan is finished
     */
    DONE("Done");

    /**
     * Contains the phases in which scanners are still running and could be
     * stopped for a full stop.
     */
    public static final Set<ScanPhase> ACTIVE_PHASES;

    static {
        // NONE, PRE_SCAN, QUEUED, FETCHING, PUSHING and DONE are left out. A new phase in which
        // scanners run must be added here, or a full stop will not treat it as active.
        Set<ScanPhase> activePhases = new HashSet<ScanPhase>(Arrays.asList(
                BAKSMALI, SCAN_CLASSES, SWAP, PATH_SEARCH, FINALIZING));
        // Shared by all callers, so it is made read-only.
        ACTIVE_PHASES = Collections.unmodifiableSet(activePhases);
    }

    private String status;

    private ScanPhase(String status) {
        this.status = status;
    }

    /**
     * Returns the display text, not the constant name, so use name() for valueOf.
     */
    @Override
    public String toString() {
        return status;
    }
}
