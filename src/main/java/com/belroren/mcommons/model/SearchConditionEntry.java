/*
 * A search condition value holding a code and either a plain description or a string resource id.
 * When a resource id is set, its resolved text must be stored in descriptionResValue before
 * getDescription is called. The parcel form carries the code, the description, the resource id and
 * the resolved text, in that order.
 */
package com.belroren.mcommons.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An entry for search condition values, optionally described by a string resource
 */
public final class SearchConditionEntry extends AbstractItem implements Parcelable
{
    // Description resource Id, 0 if none
    public int descriptionRes = 0;

    // Description resource value
    public String descriptionResValue;

    public SearchConditionEntry( String code, int descriptionRes )
    {
        // The plain description is empty; any text to show comes through descriptionRes.
        super( code, "" );
        this.descriptionRes = descriptionRes;
    }

    @Override
    public String getDescription()
    {
        // With resource id 0 the base description is returned. Otherwise the stored resolved text
        // is returned, and a RuntimeException is thrown if it is still null.
        if (descriptionRes == 0)
            return super.getDescription();
        else
        {
            if (null != descriptionResValue )
                return descriptionResValue;
            else
                throw new RuntimeException("updateStrings() was never called");
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString( code );
        dest.writeString( description );
        dest.writeInt( descriptionRes );
        dest.writeString( descriptionResValue );
    }

    public static final Creator<SearchConditionEntry> CREATOR = new Creator<SearchConditionEntry>()
    {
        public SearchConditionEntry createFromParcel(Parcel in)
        {
            return new SearchConditionEntry( in );
        }

        public SearchConditionEntry[] newArray(int size)
        {
            return new SearchConditionEntry[size];
        }
    };

    public SearchConditionEntry(Parcel in)
    {
        // The resource id and its text are read after whatever the AbstractItem parcel constructor
        // consumes. That constructor must therefore read exactly the code and description strings
        // that writeToParcel puts first.
        super(in);

        descriptionRes = in.readInt();
        descriptionResValue = in.readString();
    }
}
