/*
 * Builds the device's song list once, when the view model is created, and publishes it through
 * LiveData. The constructor queries the media store for external and then internal audio, turns
 * each row into a Song and keeps only long enough non-ogg tracks. If both queries yield nothing,
 * it walks the external storage directory recursively and reads the tags of .mp3 files instead.
 * Both reading paths write the same instance fields before building each Song.
 */
package app.music;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SongLibraryViewModel extends AndroidViewModel {

    /**
     * The external storage path plus "/", so it is never empty and the length check in
     * scanMusicDirectory always passes.
     */
    private final String musicDirectory;
    /**
     * Collects every song found by the directory walk; scanMusicDirectory returns this same list
     * object.
     */
    private final ArrayList<Song> scannedSongs;
    /**
     * The suffix check is case-sensitive, so "track.MP3" is skipped.
     */
    private final String extension;
    /**
     * These indices follow the order of names in projection; for example, index 4 is "_data", the
     * file path.
     */
    private final int trackColumn;
    private final int yearColumn;
    private final int durationColumn;
    private final int pathColumn;
    private final int albumColumn;
    private final int artistIdColumn;
    private final int artistColumn;
    private MutableLiveData<List<Song>> songsLiveData;
    private final String[] projection;
    private final Context context;
    /**
     * After construction, allSongs is the same list object as externalSongs, with the internal
     * songs appended to it.
     */
    private List<Song> internalSongs;
    private List<Song> externalSongs;
    private List<Song> allSongs;

    /**
     * These fields hold the row or file currently being read. Each media store row starts them
     * blank; from one file to the next they carry over.
     */
    private int titleColumn;
    private int trackNumber;
    private int year;
    private int duration;
    private String path;
    private int artistId;
    private String album;
    private String artist;
    private String title;

    public SongLibraryViewModel(Application application) {
        super(application);

        trackColumn = 1;
        yearColumn = 2;
        durationColumn = 3;
        pathColumn = 4;
        albumColumn = 5;
        artistIdColumn = 6;
        artistColumn = 7;

        title = "";
        path = "";
        album = "";
        artist = "";
        musicDirectory = Environment.getExternalStorageDirectory().getPath() + "/";
        scannedSongs = new ArrayList<>();
        extension= ".mp3";
        projection= new String[]{ "title", "track", "year", "duration", "_data","album", "artist_id","artist"};

        Intrinsics.checkNotNullParameter(application, "application");
        this.context = application.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(context, "context");
        // A denied query gives a null cursor, which readSongs turns into an empty list.
        Cursor musicCursor = this.queryExternalSongs(context);
        this.externalSongs = this.readSongs(musicCursor);
        Intrinsics.checkNotNullExpressionValue(context, "context");
        musicCursor = this.queryInternalSongs(context);
        this.internalSongs = this.readSongs(musicCursor);
        // Aliases externalSongs rather than copying it, so appending the internal songs also grows
        // externalSongs; external songs come first.
        this.allSongs = externalSongs;
        Intrinsics.checkNotNull(this.allSongs);
        Intrinsics.checkNotNull(internalSongs);
        this.allSongs.addAll(internalSongs);

        this.songsLiveData = new MutableLiveData<>();
        // Falls back to scanning the storage directory when the media store returned nothing.
        this.songsLiveData.setValue((this.allSongs != null && !this.allSongs.isEmpty()) ? this.allSongs : this.scanMusicDirectory());
    }

    /**
     * Adds one file to scannedSongs if it is an .mp3 whose rounded size is nonzero and whose
     * duration, track number and year tags all parse. The stored title comes from the file name.
     */
    private void addSongFromFile(File file) {
        // Size in kilobytes, rounded to the nearest: 499 bytes gives floor(0.999) = 0 and the file
        // is skipped, while 500 bytes gives 1 and it is kept.
        int sizeKb = (int) Math.floor(file.length() / 1000.0 + 0.5);
        if (sizeKb != 0) {
            String name =  file.getName();
            Intrinsics.checkNotNullExpressionValue(name, "song.name");
            if (StringsKt.endsWith(name, this.extension, false)) {
                boolean isFileSong = true;
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                try {
                    metaRetriever.setDataSource(file.getAbsolutePath());
                    this.title = String.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                    this.album = String.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                    this.artist = String.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                    // Duration, track number and year must all be present and numeric (a track
                    // number may read "3/12"); otherwise a RuntimeException drops the file.
                    String value = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    Intrinsics.checkNotNull(value);
                    Intrinsics.checkNotNullExpressionValue(value, "metaRetriever.extractMet….METADATA_KEY_DURATION)!!");
                    this.duration = Integer.parseInt(value);
                    value = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                    Intrinsics.checkNotNull(value);
                    Intrinsics.checkNotNullExpressionValue(value, "metaRetriever.extractMet…_KEY_CD_TRACK_NUMBER)!!");
                    // Only the text before the first "/" is parsed, so "3/12" gives track 3 and
                    // the total is dropped.
                    this.trackNumber = Integer.parseInt(value.split("/")[0]);
                    value = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    Intrinsics.checkNotNull(value);
                    Intrinsics.checkNotNullExpressionValue(value, "metaRetriever.extractMet…ever.METADATA_KEY_YEAR)!!");
                    this.year = Integer.parseInt(value);
                } catch (Exception e) {
                    if (e instanceof RuntimeException) {
                        isFileSong = false;
                    } else {
                        this.album = "Unknown Album";
                        this.artist = "Unknown Artist";
                    }
                } finally {
                    // release declares IOException; it is ignored so the file's outcome stands.
                    try {
                        metaRetriever.release();
                    } catch (IOException ignored) {
                    }
                }

                if (isFileSong) {
                    String name2 = file.getName();
                    Intrinsics.checkNotNullExpressionValue(name2, "song.name");
                    // Drops the last four characters, the ".mp3" suffix the earlier check
                    // guaranteed, so "song.mp3" becomes "song".
                    String songTitle = name2.substring(0, file.getName().length() - 4);
                    Intrinsics.checkNotNullExpressionValue(songTitle, "this as java.lang.String…ing(startIndex, endIndex)");
                    // Files carry no artist id, so 0 is stored, and the full file path is kept for
                    // later image and playback lookups.
                    this.scannedSongs.add(new Song(songTitle, this.trackNumber, this.year, this.duration, file.getPath(), this.album, 0, this.artist));
                }
            }
        }
    }
    /**
     * Lists only the top level here and recurses into subfolders through scanDirectory.
     * scannedSongs is never cleared, so results from each call accumulate.
     */
    private List<Song> scanMusicDirectory() {
        System.out.println(this.musicDirectory);
        boolean hasDirectory = this.musicDirectory.length() > 0;
        if (hasDirectory) {
            // listFiles returns null when the directory cannot be read, and the walk then returns
            // the list unchanged.
            File[] files = new File(this.musicDirectory).listFiles();
            if (files != null) {
                boolean isEmpty = files.length == 0;
                if (!isEmpty) {
                    for(File song : files){
                        System.out.println(song.getAbsolutePath());
                        if (song.isDirectory()) {
                            scanDirectory(song);
                        } else {
                            addSongFromFile(song);
                        }
                    }
                }
            }
        }
        return scannedSongs;
    }

    /**
     * On a null column, the catch sets album to "". Fields not yet read keep the blank values set
     * here, not the previous row's; a row cut short before its duration is then too short to keep.
     */
    private Song readSong(Cursor cursor) {
        title = "";
        trackNumber = 0;
        year = 0;
        path = "";
        artistId = 0;
        duration = 0;
        album = "";
        artist = "";
        try {
            // titleColumn is never assigned, so it stays 0, which is the position of "title" in
            // projection.
            String value = cursor.getString(titleColumn);
            Intrinsics.checkNotNullExpressionValue(value, "cursor.getString(TITLE)");
            title = value;
            trackNumber = cursor.getInt(trackColumn);
            year = cursor.getInt(yearColumn);
            value = cursor.getString(pathColumn);
            Intrinsics.checkNotNullExpressionValue(value, "cursor.getString(PATH)");
            path = value;
            artistId = cursor.getInt(artistIdColumn);
            duration = cursor.getInt(durationColumn);
            value = cursor.getString(albumColumn);
            Intrinsics.checkNotNullExpressionValue(value, "cursor.getString(ALBUM)");
            album = value;
            value = cursor.getString(artistColumn);
            Intrinsics.checkNotNullExpressionValue(value, "cursor.getString(ARTIST)");
            artist = value;

        } catch (NullPointerException e) {
            e.printStackTrace();
            album = "";
        }
        // A row stops at its first null string column. Example: a null album keeps the title,
        // track, year, path, artist id and duration but leaves the artist blank.
        return new Song(title, trackNumber, year, duration, path, album, artistId, artist);
    }

    // Keeps tracks of at least 30 seconds that are not ogg files.
    private List<Song> readSongs(Cursor cursor) {
        List<Song> songList;
        Song song;
        songList = new ArrayList<>();
        // A null or empty cursor yields an empty list; a non-null cursor is closed in both cases.
        if (cursor != null && cursor.moveToFirst())
            do {
                song = readSong(cursor);
                // 30000 ms is 30 seconds. The ogg check is case-sensitive and needs no dot, so
                // "a.OGG" is kept while any path ending in "ogg" is dropped.
                if (song.getDuration() >= 30000) {
                    String songPath = song.getPath();
                    Intrinsics.checkNotNull(songPath);
                    if (!StringsKt.endsWith(songPath, "ogg", false))
                        songList.add(song);
                }
            } while (cursor.moveToNext());

        if (cursor != null)
            cursor.close();
        return songList;
    }

    /**
     * A SecurityException, such as missing read permission, yields null instead of failing
     * construction.
     */
    private Cursor queryExternalSongs(Context context) {
        try {
            return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, this.projection, null, null, null);
        } catch (SecurityException e) {

        }
        return null;
    }

    /**
     * Same as queryExternalSongs, but for the internal audio collection.
     */
    private Cursor queryInternalSongs(Context context) {
        try {
            return context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, this.projection, null, null, null);
        } catch (SecurityException e) {

        }
        return null;
    }


    /**
     * Depth-first walk: each subfolder is entered when it is met, and each file is passed to
     * addSongFromFile. Folders that cannot be listed are skipped.
     */
    private void scanDirectory(File folder) {
        if (folder != null) {
            File[] files = folder.listFiles();
            if (files != null) {
                boolean isEmpty = files.length == 0;
                if (!isEmpty) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            Intrinsics.checkNotNullExpressionValue(file, "file");
                            scanDirectory(file);
                        } else {
                            Intrinsics.checkNotNullExpressionValue(file, "file");
                            addSongFromFile(file);
                        }
                    }
                }
            }
        }
    }

    /**
     * Exposes the list as read-only LiveData; its value is set once, in the constructor.
     */
    public final LiveData<List<Song>> getSongs() {
        return this.songsLiveData;
    }
}
