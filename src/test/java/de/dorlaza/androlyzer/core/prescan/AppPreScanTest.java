/*
 * Checks that the prescan rates the leaky sample dangerous and the clean one not, given only each
 * APK's path.
 */
package de.dorlaza.androlyzer.core.prescan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dorlaza.androlyzer.testutil.SampleApks;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppPreScanTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void ratesAnAppThatMaySendSmsAndUsesSmsManagerDangerous() throws Exception {
        // The second argument is null in both calls.
        assertTrue(new AppPreScan(SampleApks.leaky(tmp.getRoot()).getPath(), null).getPreScanResult());
        assertFalse(new AppPreScan(SampleApks.clean(tmp.getRoot()).getPath(), null).getPreScanResult());
    }
}
