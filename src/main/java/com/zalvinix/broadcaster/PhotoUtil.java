package com.zalvinix.broadcaster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Loads a photo from a content Uri and shrinks it so it fits the given size and byte limits. */
final class PhotoUtil {
    private PhotoUtil() {}

    static final class Photo {
        final byte[] jpeg;
        final Bitmap bitmap;

        Photo(byte[] jpeg, Bitmap bitmap) {
            this.jpeg = jpeg;
            this.bitmap = bitmap;
        }
    }

    /**
     * Downsamples while decoding (so a phone photo never has to fit in memory whole), then scales
     * it to maxSide and applies the EXIF orientation before encoding it as JPEG, lowering the
     * quality until it fits maxBytes or reaches the floor. Returns null if it cannot be decoded.
     */
    static Photo load(Context ctx, Uri uri, int maxSide, int maxBytes) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The Uri is opened three times because each stream can be read only once: for bounds,
            // for pixels and for EXIF.
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // A stream that is not a decodable image leaves both sizes at zero or below.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            int sample = 1;
            // Doubles the sample while a halving still stays at or above maxSide. For 4000x3000
            // with maxSide 1024 the sample ends at 2, giving 2000x1500. maxSide must be positive.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap decoded;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in, null, opts);
            }
            if (decoded == null) {
                return null;
            }
            int rotate = 0;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                if (in != null) {
                    int orientation = new ExifInterface(in).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    rotate = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                            : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                              : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                }
            } catch (Exception ignore) {
                // No readable EXIF — keep it unrotated.
                rotate = 0;
            }
            // Only shrinks, never enlarges. Continuing the example, 1024 / 2000 = 0.512 gives
            // 1024x768.
            float scale = Math.min(1f, maxSide / (float) Math.max(decoded.getWidth(), decoded.getHeight()));
            if (scale < 1f || rotate != 0) {
                Matrix m = new Matrix();
                // Scale and rotation are applied in one pass. createBitmap keeps the rotated
                // result in positive coordinates.
                m.postScale(scale, scale);
                m.postRotate(rotate);
                decoded = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), m, true);
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            int quality = 85;
            decoded.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
            // Quality steps 85, 70, 55, 40 and stops at 40 even if still over maxBytes. The result
            // can therefore exceed maxBytes.
            while (jpeg.size() > maxBytes && quality > 40) {
                quality -= 15;
                jpeg.reset();
                decoded.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
            }
            return new Photo(jpeg.toByteArray(), decoded);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }
}
