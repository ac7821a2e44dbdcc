/*
 * Immutable, with fields set once by a package-private constructor.
 */
package app.model.parcel;

/**
 * What TrackInfoCreator reads from a parcel: a title, a code and a value.
 */
public final class TrackInfo {
    final String title;
    final int code;
    final long value;

    TrackInfo(String title, int code, long value) {
        this.title = title;
        this.code = code;
        this.value = value;
    }
}
