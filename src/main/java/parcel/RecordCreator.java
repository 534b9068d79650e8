/*
 * Rebuilds a ParcelRecord from a Parcel by looping while dataPosition is below the bound taken at
 * the start, getting a header from p each time and dispatching on getFieldId of it: 1 sets the
 * int, 2 sets a list of ParcelRecordItem built with its CREATOR, and any other id goes to v.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class RecordCreator implements Parcelable.Creator<ParcelRecord> {
    @Override // android.os.Parcelable.Creator
    public final ParcelRecord createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.w(parcel);
        int i = 0;
        ArrayList arrayList = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.p(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                i = SafeParcelReader.r(parcel, header);
            } else if (fieldId != 2) {
                SafeParcelReader.v(parcel, header);
            } else {
                arrayList = SafeParcelReader.i(parcel, header, ParcelRecordItem.CREATOR);
            }
        }
        SafeParcelReader.j(parcel, end);
        // A field absent from the parcel leaves the int at 0 and the list null.
        return new ParcelRecord(i, arrayList);
    }

    @Override // android.os.Parcelable.Creator
    public final ParcelRecord[] newArray(int i) {
        return new ParcelRecord[i];
    }
}
