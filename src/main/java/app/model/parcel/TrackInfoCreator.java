/*
 * Rebuilds a TrackInfo from a safe-parcel encoding by reading fields by id up to the end given by
 * the object header, skipping unknown ids. A missing field 1 leaves the title null, a missing
 * field 2 leaves code at 0, and a missing field 3 leaves value at -1.
 */
package app.model.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class TrackInfoCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    String title = null;

    long value = -1L;
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int code = 0;

    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          title = SafeParcelReader.createString(parcel, header);
          break;
        case 2:
          code = SafeParcelReader.readInt(parcel, header);
          break;
        case 3:
          value = SafeParcelReader.readLong(parcel, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }

    SafeParcelReader.ensureAtEnd(parcel, end);

    return new TrackInfo(title, code, value);
  }

  @Override
  public final Object[] newArray(int size) {
    // Lets Parcel build typed TrackInfo arrays when a list of these objects is read.
    return new TrackInfo[size];
  }
}
