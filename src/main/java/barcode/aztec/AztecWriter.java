/*
 * Turns text into an Aztec barcode BitMatrix through ZXing's Writer interface. encode reads the
 * charset, error-correction percentage and layer count from the optional hints. encodeAztec checks
 * the format and encodes the text's bytes. renderMatrix then scales the symbol by a whole factor
 * and centres it in the output, which is never smaller than the symbol itself.
 */
package barcode.aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class AztecWriter implements Writer {
   private static BitMatrix encodeAztec(String contents, BarcodeFormat format, int width, int height, Charset charset, int eccPercent, int layers) {
      // Any format but AZTEC is rejected with an IllegalArgumentException.
      if (format != BarcodeFormat.AZTEC) {
         StringBuilder message = new StringBuilder("Can only encode AZTEC, but got ");
         message.append(format);
         throw new IllegalArgumentException(message.toString());
      } else {
         // The text becomes bytes in the chosen charset first, so characters that charset cannot
         // hold are replaced at this step.
         return renderMatrix(Encoder.encode(contents.getBytes(charset), eccPercent, layers), width, height);
      }
   }

   // Scales the symbol by a whole factor and centres it in a matrix of at least the requested size.
   private static BitMatrix renderMatrix(AztecCode code, int width, int height) {
      BitMatrix input = code.getMatrix();
      if (input != null) {
         int inputWidth = input.getWidth();
         int inputHeight = input.getHeight();
         // A requested size smaller than the symbol is raised to it, so multiple is at least 1 and
         // nothing is clipped.
         width = Math.max(width, inputWidth);
         height = Math.max(height, inputHeight);
         // Example: a 15x15 symbol asked at 100x80 gets multiple min(6, 5) = 5 and is drawn at
         // 75x75, with padding (100-75)/2 = 12 on the left and (80-75)/2 = 2 on top; odd leftovers
         // round down.
         int multiple = Math.min(width / inputWidth, height / inputHeight);
         int leftPadding = (width - inputWidth * multiple) / 2;
         int topPadding = (height - inputHeight * multiple) / 2;
         BitMatrix output = new BitMatrix(width, height);
         int inputY = 0;

         for(int outputY = topPadding; inputY < inputHeight; outputY += multiple) {
            int outputX = leftPadding;

            for(int inputX = 0; inputX < inputWidth; outputX += multiple) {
               if (input.get(inputX, inputY)) {
                  // Each set module fills a multiple-by-multiple square; unset modules stay clear.
                  output.setRegion(outputX, outputY, multiple, multiple);
               }

               ++inputX;
            }

            ++inputY;
         }

         return output;
      } else {
         // A code with no matrix cannot be drawn.
         throw new IllegalStateException();
      }
   }

   @Override
   public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
      return encode(contents, format, width, height, null);
   }

   @Override
   public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) {
      // Defaults are ISO-8859-1, 33 percent error correction and 0 layers, which leaves the layer
      // count to the encoder.
      Charset charset = StandardCharsets.ISO_8859_1;
      int eccPercent = 33;
      int layers;
      if (hints != null) {
         EncodeHintType charsetHint = EncodeHintType.CHARACTER_SET;
         if (hints.containsKey(charsetHint)) {
            // Hint values are read through toString, so strings and numbers both work; an unknown
            // charset name or a non-numeric value throws.
            charset = Charset.forName(hints.get(charsetHint).toString());
         }

         EncodeHintType eccHint = EncodeHintType.ERROR_CORRECTION;
         if (hints.containsKey(eccHint)) {
            eccPercent = Integer.parseInt(hints.get(eccHint).toString());
         }

         EncodeHintType layersHint = EncodeHintType.AZTEC_LAYERS;
         if (hints.containsKey(layersHint)) {
            layers = Integer.parseInt(hints.get(layersHint).toString());
         } else {
            layers = 0;
         }
      } else {
         eccPercent = 33;
         layers = 0;
      }

      return encodeAztec(contents, format, width, height, charset, eccPercent, layers);
   }
}
