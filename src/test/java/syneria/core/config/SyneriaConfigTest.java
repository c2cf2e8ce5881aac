/*
 * Checks the SyneriaConfig defaults for a missing file. Also checks that the cache overlay
 * position and pin survive a save followed by a reload.
 */
package syneria.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyneriaConfigTest {
    @TempDir
    Path directory;

    @Test
    void missingFileGivesDefaults() {
        // A missing file leaves every setting at its default rather than failing.
        SyneriaConfig.load(new File(directory.toFile(), "absent.properties"));
        assertEquals(9.0F, SyneriaConfig.fontSize());
        assertEquals(4.0F, SyneriaConfig.fontOversample());
        assertEquals("auto", SyneriaConfig.compatRasterFormat());
        assertEquals("awt", SyneriaConfig.compatRasterBackend());
        assertEquals(List.of("noto_sans_sc-regular.otf"), SyneriaConfig.fontFamily());
    }

    @Test
    void savedOverlayPositionIsReadBack() {
        File file = new File(directory.toFile(), "config/syneria.properties");
        SyneriaConfig.load(file);
        SyneriaConfig.setCacheOverlayPosition(40, 50);
        SyneriaConfig.setCacheOverlayPinned(true);
        SyneriaConfig.save();
        // Loading another, absent file resets the position to 0, so the 40 read next can only come
        // from the saved file.
        SyneriaConfig.load(new File(directory.toFile(), "other.properties"));
        assertEquals(0, SyneriaConfig.cacheOverlayX());
        SyneriaConfig.load(file);
        assertEquals(40, SyneriaConfig.cacheOverlayX());
        assertEquals(50, SyneriaConfig.cacheOverlayY());
        assertTrue(SyneriaConfig.cacheOverlayPinned());
    }
}
