package com.garmin.android.connectiq;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>
 * IQMessage holds a byte payload together with two strings and can be passed in a Parcel.
 * </p>
 */
public class IQMessage implements Parcelable{


    /** The data structure to hold message data. */
    public byte[] payload;
    public String sourceName;
    public String messageText;

    /**
     * Construct a new message; the payload is copied.
     */
    public IQMessage(byte[] message, String sourceName, String messageText){
        // Fails with NullPointerException on a null message.
        this.payload = new byte[message.length];
        System.arraycopy(message, 0, this.payload, 0, message.length);
        this.sourceName = sourceName;
        this.messageText = messageText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // A null payload is written as length 0 with no array, so it reads back as null.
        if (payload != null){
            out.writeInt(payload.length);
            out.writeByteArray(payload);
        } else {
            out.writeInt(0);
        }
        out.writeString(sourceName);
        out.writeString(messageText);
    }

    public static final Parcelable.Creator<IQMessage> CREATOR
                = new Parcelable.Creator<IQMessage>() {
        @Override
        public IQMessage createFromParcel(Parcel p) {
            return new IQMessage(p);
        }

        @Override
        public IQMessage[] newArray(int i) {
            return new IQMessage[i];
        }
    };

    public IQMessage(Parcel in){
        byte[] bytes;
        int len = in.readInt();
        // The length is only a presence flag; the array itself carries its own length. A zero
        // length leaves payload null.
        if(len > 0){
            bytes = in.createByteArray();
            payload = bytes;
        }
        sourceName = in.readString();
        messageText = in.readString();
    }

}
