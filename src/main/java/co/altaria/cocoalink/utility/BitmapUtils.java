package co.altaria.cocoalink.utility;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Utility class for Bitmaps.
 */
public class BitmapUtils {
    /**
     * Fraction of raw buffer bytes that match, from 0.0 to 1.0. Null, differently sized or
     * differently configured bitmaps give 0. Example: 4x2 ARGB_8888 is 32 bytes, and 24 equal bytes
     * give 0.75.
     */
    public static float compareEquivalance(Bitmap a, Bitmap b) {
        // ensure same sizes and pixel configurations, so both buffers hold as many bytes
        if (a == null || b == null || a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight() || a.getConfig() != b.getConfig()) return 0.0f;

        ByteBuffer bufferA = ByteBuffer.allocate(a.getHeight() * a.getRowBytes());
        a.copyPixelsToBuffer(bufferA);

        ByteBuffer bufferB = ByteBuffer.allocate(b.getHeight() * b.getRowBytes());
        b.copyPixelsToBuffer(bufferB);

        int intersection = 0;
        byte[] aArray = bufferA.array();
        byte[] bArray = bufferB.array();
        int l = aArray.length;

        for (int i = 0; i < l; i++)
            if (aArray[i] == bArray[i]) {
                intersection++;
            }

        return (float)intersection / (float)l;
    }

    /**
     * Counts zero bytes, not pixels, so an opaque black ARGB_8888 pixel adds three. Null gives 0.
     */
    public static float getTransparentPixelPercent(Bitmap bitmap){
        if(bitmap == null) return 0;

        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getHeight() * bitmap.getRowBytes());
        bitmap.copyPixelsToBuffer(buffer);
        byte[] array = buffer.array();

        int l = array.length;
        int transparent = 0;

        for(int i = 0; i < l; i++){
            if(array[i] == 0x00){
                transparent++;
            }
        }

        return (float)transparent / (float)l;

    }
}
