/*
 * Immutable value describing one audio track: title, track number, year, duration, file path,
 * album, artist id and artist name. Equality and hashing cover all eight fields. As a result,
 * SongAdapter's list removal and selection lookups match any Song with the same data, not only the
 * same instance.
 */
package app.music;

import kotlin.jvm.internal.Intrinsics;

public final class Song
{
    private final String title;
    private final int trackNumber;
    private final int year;
    private final int duration;
    private final String path;
    private final String albumName;
    private final int artistId;
    private final String artistName;

    /**
     * Title, album name and artist name must not be null or the parameter check throws; path alone
     * may be null.
     */
    public Song(String title, int trackNumber, int year, int duration, String path, String albumName, int artistId, String artistName) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(albumName, "albumName");
        Intrinsics.checkNotNullParameter(artistName, "artistName");
        this.title = title;
        this.trackNumber = trackNumber;
        this.year = year;
        this.duration = duration;
        this.path = path;
        this.albumName = albumName;
        this.artistId = artistId;
        this.artistName = artistName;
    }

    public final String getTitle() {
       return this.title;
    }

    public final String getAlbumName() {
        return this.albumName;
    }

    public final String getArtistName() {
        return this.artistName;
    }

    /**
     * Both loaders in SongLibraryViewModel fill this from millisecond values.
     */
    public final int getDuration() {
        return this.duration;
    }

    public final String getPath() {
        return this.path;
    }

    public String toString() {
        return "Song(title=" + this.title + ", trackNumber=" + this.trackNumber + ", year=" + this.year + ", duration=" + this.duration + ", path=" + this.path + ", albumName=" + this.albumName + ", artistId=" + this.artistId + ", artistName=" + this.artistName + ')';
    }

    /**
     * Folds the fields in declaration order with the factor 31 and counts a null path as 0, so
     * songs that are equal under equals get the same hash.
     */
    public int hashCode() {
        return ((((((((((this.title.hashCode() * 31) + this.trackNumber) * 31) + this.year) * 31) + this.duration) * 31) + (this.path == null ? 0 : this.path.hashCode())) * 31 + this.albumName.hashCode()) * 31 + this.artistId) * 31 + this.artistName.hashCode();
    }

    /**
     * The same reference returns true at once. Intrinsics.areEqual treats two nulls as equal, so
     * two songs with null paths can still match.
     */
    public boolean equals(Object o) {
        if (this != o) {
            if (!(o instanceof Song)) {
                return false;
            }
            Song other = (Song)o;
            if (!Intrinsics.areEqual(this.title, other.title)) {
                return false;
            }
            if (this.trackNumber != other.trackNumber) {
                return false;
            }
            if (this.year != other.year) {
                return false;
            }
            if (this.duration != other.duration) {
                return false;
            }
            if (!Intrinsics.areEqual(this.path, other.path)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.albumName, other.albumName)) {
                return false;
            }
            if (this.artistId != other.artistId) {
                return false;
            }
            if (!Intrinsics.areEqual(this.artistName, other.artistName)) {
                return false;
            }
        }

        return true;
    }
}
