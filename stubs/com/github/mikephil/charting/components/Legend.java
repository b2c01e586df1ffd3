// Stand-in for MPAndroidChart's Legend (no registry serves MPAndroidChart): written from this project's callers.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
