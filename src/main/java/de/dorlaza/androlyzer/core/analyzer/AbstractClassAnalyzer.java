package de.dorlaza.androlyzer.core.analyzer;

import org.json.JSONObject;

public abstract class AbstractClassAnalyzer extends AbstractAnalyzer implements ClassAnalyzer {

    private int dexFileAmount = 1;

    /**
     * Implement to get payload.
     * 
     * @return analyzer payload
     */
    protected abstract JSONObject getPayload();

    @Override
    public final AnalyzerReport getReport() {
        final JSONObject payload = getPayload();
        return this.buildReport(payload);
    }

    /**
     * Set the amount of dex files used.
     * 
     * @param dexFileAmount used
     */
    public final void setDexFileAmount(final int dexFileAmount) {
        this.dexFileAmount = dexFileAmount;
    }

    /**
     * @return amount of dex files analyzed
     */
    public final int getDexFileAmount() {
        return this.dexFileAmount;
    }

}
