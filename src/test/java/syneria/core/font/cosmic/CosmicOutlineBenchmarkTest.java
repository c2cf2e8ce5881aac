/*
 * Runs CosmicOutlineBenchmark.main with its iteration count and text set through system
 * properties, and captures what it prints to standard output. The test checks the header line and
 * that each of the four rendering paths reports a raster, payload and checksum that are not zero.
 */
package syneria.core.font.cosmic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class CosmicOutlineBenchmarkTest {
    @Test
    void printsEveryPathWithItsRaster() throws Exception {
        // main reads these properties. They are cleared in finally so that other tests see no
        // leftover values.
        System.setProperty("cosmicOutlineIterations", "2");
        System.setProperty("cosmicOutlineText", "Ab 你好");
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The capture uses UTF-8 and auto-flush, so the CJK text in the report can be compared.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            CosmicOutlineBenchmark.main(new String[0]);
        } finally {
            // Restores the real standard output even if main throws.
            System.setOut(out);
            System.clearProperty("cosmicOutlineIterations");
            System.clearProperty("cosmicOutlineText");
        }
        String report = captured.toString(StandardCharsets.UTF_8);
        assertTrue(report.contains("family=Noto Sans CJK SC, text=Ab 你好, iterations=2"), report);
        for (String label : new String[]{"RGBA", "Legacy SDF", "SDF", "MSDF"}) {
            // In multiline mode, each label must start a line ending in raster WxH, payload and
            // checksum, and these are captured as groups 1 to 4.
            Matcher line = Pattern.compile("(?m)^" + label + ": .*raster=(\\d+)x(\\d+), payload=(\\d+), checksum=(\\w+)$")
                    .matcher(report);
            assertTrue(line.find(), label + " missing in " + report);
            // A zero width, height or payload fails, and so does a checksum made only of zeros.
            assertFalse(line.group(1).equals("0") || line.group(2).equals("0") || line.group(3).equals("0"), line.group());
            assertFalse(line.group(4).matches("0+"), line.group());
        }
    }
}
