// Stand-in for MPAndroidChart's chart parts (no registry serves MPAndroidChart): written from this project's callers.
package com.github.mikephil.charting.components;

/** A part of a chart that is drawn only while enabled. */
public abstract class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
