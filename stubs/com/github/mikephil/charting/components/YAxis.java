// Stand-in for MPAndroidChart's YAxis (no registry serves MPAndroidChart): written from this project's callers.
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {
}
