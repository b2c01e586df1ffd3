/*
 * Implements ProgressNotifier by writing each notification to the log: progress at trace level and
 * a global stop at debug level. getDelegate returns an inner LoggerDelegate that stores a package
 * name and analyzer class and sends its calls back through this logger's methods. A message reads,
 * for example, "app.pkg: Foo is Decoding bytecode: 3 of 10", where the phase is printed by its
 * toString.
 */
package de.dorlaza.androlyzer.util;

import org.apache.log4j.Logger;

/**
 * A {@link ProgressNotifier} implementation that simply logs the notifications.
 *
 */
public class ProgressLogger implements ProgressNotifier {

    private static final Logger log = Logger.getLogger(ProgressLogger.class);

    @Override
    public void notifyProgress(String packageName, ScanPhase phase, Class<?> analyzerClass) {
        // A null analyzerClass gives the shorter "pkg is phase" form.
        if (analyzerClass != null) {
            log.trace(packageName + ": " + analyzerClass.getSimpleName() + " is " + phase);
        } else {
            log.trace(packageName + " is " + phase);
        }
    }

    @Override
    public void notifyProgress(String packageName, ScanPhase phase, int current, int max,
            Class<?> analyzerClass) {
        if (analyzerClass != null) {
            log.trace(packageName + ": " + analyzerClass.getSimpleName() + " is " + phase + ": "
                    + current + " of " + max);
        } else {
            log.trace(packageName + " is " + phase + ": " + current + " of " + max);
        }
    }

    @Override
    public void notifyGlobalStop() {
        log.debug("Global stop");
    }

    /**
     * Each call creates a new delegate, so delegates for different analyzers do not share state.
     */
    @Override
    public ProgressDelegate getDelegate(String packageName, Class<?> analyzerClass) {
        LoggerDelegate d = new LoggerDelegate();
        d.setPackageName(packageName);
        d.setAnalyzerClass(analyzerClass);
        return d;
    }

    /**
     * As an inner class, each delegate is tied to the ProgressLogger that created it.
     */
    public class LoggerDelegate implements ProgressDelegate {
        private Class<?> analyzerClass;
        private String packageName;

        @Override
        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void setAnalyzerClass(Class<?> analyzerClass) {
            this.analyzerClass = analyzerClass;
        }

        @Override
        public void notifyProgress(ScanPhase phase) {
            // Fields that were never set are passed on as null. A null analyzer only shortens the
            // message, while a null package name is printed as "null".
            ProgressLogger.this.notifyProgress(packageName, phase, analyzerClass);
        }

        @Override
        public void notifyProgress(ScanPhase phase, int current, int max) {
            ProgressLogger.this.notifyProgress(packageName, phase, current, max, analyzerClass);
        }

    }
}
