/*
 * Carries no data through a parcel: writeToParcel writes nothing and CREATOR returns a fresh empty
 * AudioItem, so a parcelled item comes back as a new item with no state.
 */
package us.belberen.canadamaps;

import android.os.Parcel;
import android.os.Parcelable;

// An item of audio playback, handed on in the service's broadcasts
public class AudioItem implements Parcelable {

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem();
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

}
