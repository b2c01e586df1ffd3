package de.dorlaza.androlyzer.util;

/**
 * Thrown when the scan was aborted by an interrupt.
 *
 */
public class ScanAbortedException extends RuntimeException {
}
