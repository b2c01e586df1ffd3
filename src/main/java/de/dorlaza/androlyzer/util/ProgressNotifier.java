package de.dorlaza.androlyzer.util;

/**
 * Progress interface for reporting scan progress.
 *
 */
public interface ProgressNotifier {

    /**
     * Instructs the progress listener to merely wrap calls so that the
     * packageName and current analyzer are already known before calling the
     * delegate instead of passing it as parameter.
     */
    public interface ProgressDelegate {

        /**
         * The delegate keeps this value for all later notifyProgress calls until it is set again.
         */
        public void setPackageName(String packageName);

        public void setAnalyzerClass(Class<?> analyzerClass);

        /**
         * Uses the package and analyzer already set on the delegate.
         */
        public void notifyProgress(ScanPhase phase);

        /**
         * current and max are passed through as given; no relation between them is checked at this
         * level.
         */
        public void notifyProgress(ScanPhase phase, int current, int max);
    }

    /**
     * Inform listeners about progress.
     *
     * @param packageName the package currently scanning
     * @param phase the current scan phase
     * @param analyzerClass the analyzer currently active
     */
    public void notifyProgress(String packageName, ScanPhase phase, Class<?> analyzerClass);

    /**
     * Inform listeners about progress.
     *
     * @param packageName the package currently scanning
     * @param phase the current scan phase
     * @param current progress of current step
     * @param max max progress value
     * @param analyzerClass the analyzer currently active
     */
    public void notifyProgress(String packageName, ScanPhase phase, int current, int max,
            Class<?> analyzerClass);

    /**
     * Should notify listener that scan was aborted.
     */
    public void notifyGlobalStop();

    /**
     *
     * @param packageName package identifier
     * @param analyzerClass analyzer class name
     * @return a delegate to avoid constantly passing the package name and class
     * as parameters
     */
    public ProgressDelegate getDelegate(String packageName, Class<?> analyzerClass);

}
