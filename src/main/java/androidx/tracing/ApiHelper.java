/*
 * Static helpers with no shared state: they write color-space and config fields on
 * BitmapFactory.Options, build java.nio.file exceptions from a message, and forward a
 * stop-foreground request to a MediaSessionService.
 */
package androidx.tracing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

import androidx.media3.session.MediaSessionService;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;

public final class ApiHelper {
    /**
     * outColorSpace is normally filled by BitmapFactory after decoding, so a later decode can
     * overwrite this value.
     */
    public static void setOutColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }

    public static void doNothing() {
    }

    public static FileSystemException createFileSystemException(String message) {
        return new FileSystemException(message);
    }

    public static FileSystemLoopException createFileSystemLoopException(String message) {
        return new FileSystemLoopException(message);
    }

    public static void stopForeground(MediaSessionService mediaSessionService, int flags) {
        // The flags pass through unchanged to the service's stopForeground(int).
        mediaSessionService.stopForeground(flags);
    }

    public static void doNothing2() {
    }

    /**
     * inPreferredColorSpace is read as decode input, so it must be set before decoding to take
     * effect.
     */
    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }
}
