// Stand-in for MPAndroidChart's XAxis (no registry serves MPAndroidChart): written from this project's callers.
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {
}
