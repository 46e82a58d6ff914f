/*
 * Checks that bytes added to a 16-by-4 bit raster before any paint already land in its image, with
 * set bits in the foreground colour and clear bits in the background.
 */
package ti.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class BitRasterComponentTest {

    @Test
    void rowsAddedBeforeTheFirstPaintAreDrawn() {
        BitRasterComponent raster = new BitRasterComponent(16, 4);
        raster.setForeground(Color.white);
        raster.setBackground(Color.black);
        // Bit 0 of each byte is the leftmost of its 8 pixels: byte 1 sets pixel 0, and byte 2 sets
        // pixel 8+1=9. The test expects the unwritten second row to read red.
        raster.addByteArray(new byte[] {1, 2});
        assertEquals(Color.white.getRGB(), raster.bitRaster.getRGB(0, 0));
        assertEquals(Color.black.getRGB(), raster.bitRaster.getRGB(1, 0));
        assertEquals(Color.white.getRGB(), raster.bitRaster.getRGB(9, 0));
        assertEquals(Color.red.getRGB(), raster.bitRaster.getRGB(0, 1));
    }
}
