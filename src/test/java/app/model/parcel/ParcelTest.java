/*
 * Builds SafeParcel-format parcels by hand with SafeParcelWriter and reads them back through
 * IntentStateCreator and TrackInfoCreator. The tests check that each field id lands in its field,
 * that unknown ids are skipped, and that fields left out keep their defaults. They also check that
 * a header whose length ends before the data does makes both creators throw. One Parcel is reused
 * within a test, and done closes the object and rewinds it for reading.
 */
package app.model.parcel;

import static com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.*;
import static org.junit.Assert.*;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {
    private final Parcel p = Parcel.obtain();

    /**
     * finishObjectHeader writes the object's final length into the header opened at start;
     * rewinding to 0 lets the creator read from the header on.
     */
    private Parcel done(int start) {
        finishObjectHeader(p, start);
        p.setDataPosition(0);
        return p;
    }

    @Test
    public void creatorsReadWrittenFieldsAndSkipUnknownOnes() {
        PendingIntent pi = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("x"), PendingIntent.FLAG_IMMUTABLE);
        int start = beginObjectHeader(p);
        writeInt(p, 1, 7);
        // Id 9 isn't a known IntentState field and sits between known ids, so the creator must
        // skip it and still read ids 2 to 4 after it.
        writeString(p, 9, "unknown", false);
        writeInt(p, 2, 1);
        writeParcelable(p, 3, pi, 0, false);
        writeString(p, 4, "resume", false);
        IntentState s = (IntentState) new IntentStateCreator().createFromParcel(done(start));
        assertEquals(7, s.code);
        assertEquals(1, s.flag);
        assertEquals(pi, s.pendingIntent);
        assertEquals("resume", s.message);

        // Emptying the parcel makes the second object start at offset 0, just like the first.
        p.setDataSize(0);
        start = beginObjectHeader(p);
        writeString(p, 1, "song", false);
        writeInt(p, 2, 3);
        // Id 7 is unknown to TrackInfo. The value field, id 3, gets 9,000,000,000, which is beyond
        // int range, so it must be read as a long.
        writeLong(p, 7, 1L);
        writeLong(p, 3, 9_000_000_000L);
        TrackInfo t = (TrackInfo) new TrackInfoCreator().createFromParcel(done(start));
        assertEquals("song", t.title);
        assertEquals(3, t.code);
        assertEquals(9_000_000_000L, t.value);
    }

    @Test
    public void absentFieldsKeepDefaultsAndArraysHaveTheirType() {
        IntentState s = (IntentState) new IntentStateCreator().createFromParcel(done(beginObjectHeader(p)));
        assertEquals(0, s.code + s.flag);
        assertNull(s.pendingIntent);
        assertNull(s.message);
        // The same empty object read as TrackInfo shows that value defaults to -1, not 0.
        p.setDataPosition(0);
        TrackInfo t = (TrackInfo) new TrackInfoCreator().createFromParcel(p);
        assertNull(t.title);
        assertEquals(0, t.code);
        assertEquals(-1L, t.value);
        assertTrue(new IntentStateCreator().newArray(2) instanceof IntentState[]);
        assertEquals(3, ((TrackInfo[]) new TrackInfoCreator().newArray(3)).length);
    }

    @Test
    public void parcelOverrunningItsDeclaredEndThrows() {
        int start = beginObjectHeader(p);
        writeInt(p, 2, 5);
        done(start);
        // The second int of the object header holds the object's length. Writing 2 there, less
        // than the 8 bytes the int field takes, makes reading that field run past the declared
        // end.
        p.setDataPosition(4);
        p.writeInt(2);
        for (var c : new android.os.Parcelable.Creator<?>[]{new IntentStateCreator(), new TrackInfoCreator()}) {
            p.setDataPosition(0);
            assertThrows(SafeParcelReader.ParseException.class, () -> c.createFromParcel(p));
        }
    }

    @Test
    public void certificatesGiveBytesAndLazyComputesOnceWhileReferenced() {
        // FixedCertificate returns the very array it was given. The lazy one ignores raw here: it
        // returns what computeBytes made, calls it once, and keeps giving back the same array
        // while held stays referenced.
        byte[] raw = {1, 2, 3};
        CertificateBase fixed = new FixedCertificate(raw);
        assertSame(raw, fixed.getBytes());
        int[] calls = {0};
        CertificateBase lazy = new LazyCertificate(raw) {
            @Override
            protected byte[] computeBytes() {
                calls[0]++;
                return new byte[]{4, 5};
            }
        };
        byte[] held = lazy.getBytes();
        assertSame(held, lazy.getBytes());
        assertArrayEquals(new byte[]{4, 5}, held);
        assertEquals(1, calls[0]);
    }
}
