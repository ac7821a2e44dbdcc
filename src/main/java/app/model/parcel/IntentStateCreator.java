/*
 * Rebuilds an IntentState from a safe-parcel encoding. The object header gives the end position,
 * and tagged fields are read until that point and assigned by field id. Ids it does not know are
 * skipped. Absent fields keep their defaults: 0 for the two ints and null for the pending intent
 * and the message.
 */
package app.model.parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IntentStateCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    PendingIntent pendingIntent = null;

    int end = SafeParcelReader.validateObjectHeader(parcel);
    int code = 0;
    String message = null;

    int flag = 0;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          code = SafeParcelReader.readInt(parcel, header);
          break;
        case 2:
          flag = SafeParcelReader.readInt(parcel, header);
          break;
        case 3:
          pendingIntent = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
          break;
        case 4:
          message = SafeParcelReader.createString(parcel, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }
    // Throws if reading did not stop exactly at the recorded end, which catches a field that ran
    // past its declared length.
    SafeParcelReader.ensureAtEnd(parcel, end);

    return new IntentState(code, flag, pendingIntent, message);
  }

  @Override
  public final Object[] newArray(int size) {
    return new IntentState[size];
  }
}
