package com.garmin.android.connectiq;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>IQDevice represents a connection IQ device. It is hashed based off of the deviceID,
 * thus one cannot use this IQDevice to generically represent all Connect IQ devices,
 * you must specify a specific one.
 * </p>
 */

public class IQDevice
    implements Parcelable
{
    /**
     * Parcelled by name, so renaming a constant makes older parcels read as UNKNOWN.
     */
    public enum DeviceStatus
    {
        NOT_PAIRED ,
        NOT_CONNECTED ,
        CONNECTED ,
        UNKNOWN
    }

    /**
     * Starts as UNKNOWN until setStatus is called; status plays no part in equality.
     */
    private DeviceStatus status = DeviceStatus.UNKNOWN;
    private String name;
    private long deviceId;

    /**
     * Default constructor. The provided value is used for equals tests.
     *
     * @param deviceId device ID
     */
    public IQDevice( long deviceId, String name )
    {
        this.deviceId = deviceId;
        this.name = name;
    }

    /**
     * <p>This is the device's internal ID and should be treated as such.
     *
     * @return the value of this IQDevice's device ID.
     */
    public long getDeviceId()
    {
        return deviceId;
    }

    /**
     * This is the device's name
     *
     * @return the IQDevice's name
     */
    public String getName()
    {
        return name;
    }

    /**
     * This is the device's last known status.
     *
     * @return the IQDevice's status
     */
    public DeviceStatus getStatus()
    {
        return status;
    }


    /**
     * setStatus() - set device status
     *
     * @param status the status of the device
     */
    public void setStatus( DeviceStatus status )
    {
        this.status = status;
    }

    /**
     * To determine if this device is equal to another device.
     */
    @Override
    public boolean equals( Object o )
    {
        if( this == o )
            return true;
        if( !( o instanceof IQDevice ) )
            return false;

        // Equality uses only the device id; name and status are ignored, matching hashCode.
        return deviceId == ( (IQDevice) o ).deviceId;
    }

    /**
     * @return The hashCode for this object.
     */
    @Override
    public int hashCode()
    {
        return Long.hashCode(deviceId);
    }

    /**
     * To get the string value of name of the device.
     */
    @Override
    public String toString()
    {
        return name;
    }

    public static final Parcelable.Creator<IQDevice> CREATOR = new Parcelable.Creator<IQDevice>()
    {
        @Override
        public IQDevice createFromParcel( Parcel in )
        {
            return new IQDevice(in);
        }

        @Override
        public IQDevice[] newArray( int size )
        {
            return new IQDevice[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeLong(deviceId);
        dest.writeString(name);
        // Written by name, so reading does not depend on the constants' order.
        dest.writeString(status.name());
    }

    /**
     * Constructor for parcelable creator.
     *
     * @param in information to create instance from
     */
    public IQDevice( Parcel in )
    {
        deviceId = in.readLong();
        name = in.readString();
        try
        {
            // An unknown name maps to UNKNOWN. A null string would throw NullPointerException,
            // which this catch does not handle.
            status = DeviceStatus.valueOf( in.readString() );
        }
        catch( IllegalArgumentException e )
        {
            status = DeviceStatus.UNKNOWN;
        }
    }
}
