/*
 * Builds an ApkMeta with empty text fields, version code 0 and SDK levels "0", which
 * Integer.valueOf parses as 0.
 */
package de.dorlaza.androlyzer.core.util;

import net.dongliu.apk.parser.bean.ApkMeta;

public class ApkUtil {

    public static ApkMeta getEmptyApkMeta() {
        ApkMeta m = new ApkMeta();
        m.setPackageName("");
        m.setVersionName("");
        m.setVersionCode(0l);
        m.setLabel("");
        m.setTargetSdkVersion("0");
        m.setMaxSdkVersion("0");
        m.setMinSdkVersion("0");
        return m;
    }
}
