/*
 * Exercises AztecWriter in three cases. It encodes text with a 50 percent error-correction hint
 * into a 300 by 240 matrix, which is turned pixel by pixel into black and white ARGB values and
 * decoded with ZXing's AztecReader. A QR_CODE request must throw IllegalArgumentException. A 1 by
 * 1 request must come back as a square matrix larger than asked.
 */
package barcode.aztec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;

import org.junit.Test;

/** The app's Aztec writer: a symbol that reads back, centred at the requested size; other formats refused. */
public class AztecWriterTest {

    @Test
    public void writesASymbolThatReadsBackAtTheRequestedSize() throws Exception {
        // Width and height differ, so the size checks and the decode would catch swapped
        // dimensions.
        BitMatrix matrix = new AztecWriter().encode("gallavio:family/invite?token=42", BarcodeFormat.AZTEC, 300, 240,
                Map.of(EncodeHintType.ERROR_CORRECTION, 50));
        assertEquals(300, matrix.getWidth());
        assertEquals(240, matrix.getHeight());
        int[] pixels = new int[300 * 240];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 300; x++) {
                // Row-major index y * 300 + x, as RGBLuminanceSource reads it; set modules become
                // opaque black, all others opaque white.
                pixels[y * 300 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        String read = new AztecReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(300, 240, pixels)))).getText();
        assertEquals("gallavio:family/invite?token=42", read);
    }

    @Test
    public void refusesOtherFormats() {
        assertThrows(IllegalArgumentException.class,
                () -> new AztecWriter().encode("x", BarcodeFormat.QR_CODE, 100, 100));
    }

    @Test
    public void aSymbolLargerThanTheRequestKeepsItsOwnSize() throws Exception {
        // A null hint map is passed, and the 1 by 1 request is smaller than this text's symbol
        // needs.
        BitMatrix matrix = new AztecWriter().encode("a longer text that needs more than a tiny symbol",
                BarcodeFormat.AZTEC, 1, 1, null);
        // The matrix keeps the symbol's own square size instead of shrinking to the request.
        assertTrue(matrix.getWidth() > 1 && matrix.getWidth() == matrix.getHeight());
    }
}
