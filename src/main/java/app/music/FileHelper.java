/*
 * Stateless: the private constructor makes INSTANCE the only object, and every method works from
 * its arguments alone.
 */
package app.music;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * File work for the player's songs. Java reaches it through INSTANCE; Kotlin calls the static
 * methods directly.
 */
public final class FileHelper {
    public static final FileHelper INSTANCE = new FileHelper();

    private FileHelper() {
    }

    /**
     * Deletes the song's file and its media store row. The store may refuse rows the app doesn't
     * own; the file goes all the same. Returns whether the file is gone.
     */
    public static boolean deleteFile(Context context, File file) {
        try {
            // Matches the store row whose DATA column equals file.getPath() exactly. Zero rows
            // matched is not an error.
            context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
        } catch (SecurityException ignored) {
        }
        // True when the delete succeeds or the file is already absent, so deleting a file that is
        // already gone returns true.
        return file.delete() || !file.exists();
    }

    /**
     * The picture embedded in the song's file, or null when it has none or can't be read.
     */
    public static byte[] getAlbumArt(String path, Context context) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bad or unreadable path throws a RuntimeException such as IllegalArgumentException,
            // which gives null.
            retriever.setDataSource(path);
            return retriever.getEmbeddedPicture();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released on every path, including when null is returned.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    public static Uri toUri(String path, Context context) {
        // Builds a file: URI straight from the path, with no media store lookup.
        return Uri.fromFile(new File(path));
    }
}
