package com.garmin.android.connectiq;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * IQApp represents a Connect IQ application, identified by its application id,
 * together with its status, name and version.
 */

public class IQApp implements Parcelable
{
    /**
     * Ordinal order matters: the parcel stores status by ordinal, so reordering breaks values
     * already written.
     */
    public enum AppStatus {
        UNKNOWN ,
        INSTALLED,
        NOT_INSTALLED,
        NOT_SUPPORTED
    }

    private String appId;
    private AppStatus status;
    private String name;
    private int version;
    
    public static final Parcelable.Creator<IQApp> CREATOR = new Parcelable.Creator<IQApp>()
    {
        @Override
        public IQApp createFromParcel(Parcel in)
        {
            return new IQApp(in);
        }

        @Override
        public IQApp[] newArray(int size)
        {
            return new IQApp[size];
        }
    };

    /**
     * Default constructor. The id is upper-cased and stripped of whitespace and dashes.
     * 
     * @param applicationId
     *            The application's UUID.
     */
    public IQApp(final String applicationId)
    {
        // Example: "ab-c d" becomes "ABCD". Fails with NullPointerException on a null id.
        this.appId = applicationId.toUpperCase().replaceAll("[\\s\\-]", "");
        this.status = AppStatus.UNKNOWN;
        this.name = "";
        this.version = 0;
    }

    /**
     * This is the application's UUID
     *
     * @return string containing the application's string value of its UUID.
     */
    public String getAppId()
    {
        return appId;
    }

    /**
     * This is the application's name
     *
     * @return the application's name
     */
    public String getName()
    {
        return name;
    }

    /**
     * This is the application's installation status on the IQ device.
     *
     * @return the application's status
     */
    public AppStatus getStatus()
    {
        return status;
    }

    /**
     * This is the application's version
     *
     * @return the application's version
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * To get the string value of name of the application.
     */
    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Field order here must match the Parcel constructor: version, status, id, name.
        dest.writeInt(version);
        dest.writeInt(status.ordinal());
        dest.writeString(appId);
        dest.writeString(name);
    }
    
    /**
     * @param appId Application UUID string value.
     * @param name Name of app.
     * @param version Version of the app.
     */
    public IQApp(String appId, String name, int version)
    {
        // The id is normalized here and again by the delegated constructor; repeating it changes
        // nothing.
        this(appId.toUpperCase().replaceAll("[\\s\\-]", ""), AppStatus.UNKNOWN, name, version);
    }
    
    /**
     * Construct the represented application with its status, name and version.
     * 
     * @param appId Application UUID string value.
     * @param status Status of app. Of type AppStatus.
     * @param name Name of app.
     * @param version Version of the app.
     */
    public IQApp(String appId, AppStatus status, String name, int version)
    {
        this.appId = appId.toUpperCase().replaceAll("[\\s\\-]", "");
        this.status = status;
        this.name = name;
        this.version = version;
    }

    /**
     * Construct the represented application as installed.
     * 
     * @param appId Application UUID string value.
     * @param version The version of the app.
     */
    public IQApp(String appId, int version)
    {
        // Creates the app with status INSTALLED and an empty name.
        this(appId.toUpperCase().replaceAll("[\\s\\-]", ""), AppStatus.INSTALLED , "", version);
    }
    
    /**
     * Constructor for parcelable creator.
     * @param in Information to create instance from.
     */
    public IQApp(Parcel in)
    {
        this.version = in.readInt();
        try{
            // An ordinal outside the enum range falls back to UNKNOWN instead of failing the read.
            this.status = AppStatus.values()[in.readInt()];
        } catch (IndexOutOfBoundsException ex){
            this.status = AppStatus.UNKNOWN;
        }
        this.appId = in.readString();
        this.name = in.readString();
    }
}
