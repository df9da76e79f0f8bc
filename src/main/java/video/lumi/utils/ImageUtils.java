/*
 * Bitmap helpers for loading and shaping images: decodeSampled reads a stream twice, first for
 * dimensions and then for pixels downscaled by the power-of-two factor from calculateInSampleSize;
 * circleCrop makes a square, circle-masked copy; loadDrawableFromUri decodes the content behind a
 * URI.
 */
package video.lumi.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    public static Bitmap decodeSampled(BufferedInputStream bufferedInputStream,
                                       int targetWidth, int targetHeight) throws IOException {
        // The mark lets reset rewind to the start after the bounds pass; the large limit keeps the
        // mark valid however many bytes the header read consumes.
        bufferedInputStream.mark(Integer.MAX_VALUE);
        Rect outPadding = new Rect(-1, -1, -1, -1);
        final BitmapFactory.Options options = new BitmapFactory.Options();

        // This pass decodes no pixels and only fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(bufferedInputStream, outPadding, options);

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight,
                targetWidth, targetHeight);

        options.inJustDecodeBounds = false;

        bufferedInputStream.reset();
        return BitmapFactory.decodeStream(bufferedInputStream, outPadding, options);
    }

    /**
     * Returns 1 when the input already fits; otherwise doubles the factor while half the input
     * divided by it still exceeds the target on either side. Example: 2000x1500 to 400x300 tries 1
     * and 2, stops at 4, and gives 500x375.
     */
    public static int calculateInSampleSize(int inputWidth, int inputHeight, int targetWidth, int targetHeight) {
        int inSampleSize = 1;

        if (inputWidth <= targetWidth && inputHeight <= targetHeight) {
            return inSampleSize;
        }

        final int halfHeight = inputHeight / 2;
        final int halfWidth = inputWidth / 2;

        while ((halfHeight / inSampleSize) > targetHeight
                || (halfWidth / inSampleSize) > targetWidth) {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * Scales so the shorter side equals size and centres the longer side; for example a 200x100
     * source at size 50 is scaled by 0.5 and shifted on x by (int)(-25 + 0.5), which is -24
     * pixels.
     */
    public static Bitmap circleCrop(Bitmap source, int size) {
        final Paint paint = new Paint();
        final int width = source.getWidth();
        final int height = source.getHeight();
        final float scale;
        final float dx;
        final float dy;
        if (width < height) {
            scale = size / (float) width;
            dx = 0;
            dy = 0.5f * (size - height * scale);
        } else {
            scale = size / (float) height;
            dx = 0.5f * (size - width * scale);
            dy = 0;
        }
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(0, 0, 0, 0);
        // An opaque circle is painted first; with SRC_IN the source is then drawn only where that
        // circle is, leaving the corners transparent.
        canvas.drawCircle(size / 2, size / 2, size / 2, paint);
        final Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.concat(matrix);
        canvas.drawBitmap(source, 0, 0, paint);
        return bitmap;
    }

    public static Drawable loadDrawableFromUri(Context context, Uri uri) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        // openInputStream can return null; that case becomes an IOException so callers see one
        // failure type.
        if (inputStream == null) {
            throw new IOException("Uri could not be opened for read.");
        }
        Drawable drawable = Drawable.createFromStream(inputStream, null);
        inputStream.close();
        return drawable;
    }
}
