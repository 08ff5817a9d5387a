/*
 * Computes a perceptual hash of a bitmap. computeHash draws the image into a 32x32 desaturated
 * bitmap and runs a two-dimensional DCT over it, using the cosine table built in the constructor.
 * It then keeps the top-left 8x8 low-frequency coefficients and compares each one, except the DC
 * term, with their mean. The 63 resulting bits are packed most significant bit first into 8 bytes,
 * and the final bit stays zero.
 */
package app.media4;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/*
 * An Algorithm to generate Hashes
 * Image Processing
 */
public class ImageHasher {
    private double[][] cosTable;

    public ImageHasher() {
        initCosTable();
    }

    /**
     * The zero-frequency row and column are weighted by 1/√2 and all others by 1, which gives the
     * orthonormal DCT scaling.
     */
    private double normalization(int c) {
        double value;
        if (c == 0)
            value = 1 / Math.sqrt(2);
        else
            value = 1;
        return value;
    }

    /**
     * After desaturation the red, green and blue channels are equal, so the low (blue) byte stands
     * for the gray level.
     */
    private int grayPixel(Bitmap bitmap, int column, int row) {
        // Get the desired pixel's value
        int p = bitmap.getPixel(column, row);

        // Low byte of the already gray pixel
        int red = p & 0xFF;

        // Return the gray pixel
        return red;
    }

    private void initCosTable() {
        // The length of a block
        int N = 32;



        // Initialize the table
        cosTable = new double[N][N];
        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                // cosTable[i][j] is cos((2i+1)·j·π/64), the basis value for sample i at frequency
                // j; precomputing it avoids calling cos inside the four nested DCT loops.
                cosTable[i][j] = Math.cos((2 * i + 1) / (double) (2 * N) * j * Math.PI);
            }
        }
    }

    private double[][] dct(double[][] block) {

        // The length of a block
        int N = 32;

        // The result of DCT
        double[][] d = new double[N][N];

        // Compute the result
        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                double sum = 0;
                for (int k = 0; k < N; k++) {
                    for (int l = 0; l < N; l++) {
                        // The transform is evaluated directly: each of the 1024 outputs sums over
                        // all 1024 samples.
                        sum += cosTable[k][i] * cosTable[l][j] * block[k][l];
                    }
                }
                // With N = 32 the factor 2/N is 1/16, so coefficient (0,0) becomes the pixel sum
                // divided by 32, which is 32 times the mean gray level.
                sum *= (normalization(i) * normalization(j) * 2 / N);
                d[i][j] = sum;
            }
        }
        return d;
    }

    private Bitmap toGrayscale32(Bitmap bitmap) {


        Bitmap bmpGrayscale = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bitmap, 0, 0, paint);
        return bmpGrayscale;
    }

    public byte[] computeHash(Bitmap bmp)throws Exception {
      

        // Draw into a 32*32 grayscale bitmap
        bmp = toGrayscale32(bmp);

        double[][] pixels = new double[32][32];
        for (int x = 0; x < bmp.getWidth(); x++) {
            for (int y = 0; y < bmp.getHeight(); y++) {
                pixels[x][y] = (double) grayPixel(bmp, x, y);
            }
        }

        // Compute the DCT
        double[][] dctVals = dct(pixels);

        // Reduce DCT
        // Init the 8*8 block
        double[][] reduceddct = new double[8][8];

        // Iterate over DCT
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                reduceddct[x][y] = dctVals[x][y];
            }
        }

        // Compute the average value
        double total = 0;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // The (0,0) DC term reflects only overall brightness, so it is left out of both
                // the average and the bits, which leaves 63 coefficients.
                if (x != 0 || y != 0)
                    total += reduceddct[x][y];
            }
        }
        total /= 63;

        byte[] hash = new byte[8];
        int index = 0;

          for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                if (x != 0 || y != 0) {
                    if (reduceddct[x][y] > total) {
                        // Bits fill each byte from its top bit down: index 9 lands in hash[1] at
                        // bit 6, mask 0x40.
                        hash[index / 8] |= 1 << (7 - (index % 8));
                    } else {
                        hash[index / 8] &= ~(1 << (7 - (index % 8)));
                    }
                    index++;
                }
            }
        }

        return hash;
    }
}
