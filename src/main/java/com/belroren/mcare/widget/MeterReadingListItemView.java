/*
 * Card for one meter reading with photo and delete buttons. The constructor caches the name,
 * serial number, reading value and button views; setMeterReading stores the reading as the tag on
 * the card and on both buttons, fills the texts and colours the photo button by the photo rules.
 */
package com.belroren.mcare.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.forms.util.MobileFormsUtils;

import com.belroren.mcare.R;
import com.belroren.mcare.model.MeterReading;
import com.belroren.mcommons.widget.TintableCompoundDrawablesButton;

public class MeterReadingListItemView extends FrameLayout {
    public final TextView readingName;
    public final TextView serialNumber;
    public final TextView readingValue;
    public final TintableCompoundDrawablesButton photosButton;
    public final View deleteButton;

    public MeterReadingListItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.meter_reading_card, this, true);

        readingName = (TextView) MobileFormsUtils.requireView(this, R.id.readingName);
        serialNumber = (TextView) MobileFormsUtils.requireView(this, R.id.serialNumber);
        readingValue = (TextView) MobileFormsUtils.requireView(this, R.id.readingValue);
        photosButton = (TintableCompoundDrawablesButton) MobileFormsUtils.requireView(this, R.id.photos);
        deleteButton = MobileFormsUtils.requireView(this, R.id.delete);
    }

    /**
     * Both buttons share one listener, which can tell them apart by view and recover the reading
     * from the clicked button's tag.
     */
    public void setControlsClickListener(OnClickListener listener) {
        photosButton.setOnClickListener(listener);
        deleteButton.setOnClickListener(listener);
    }

    public void setMeterReading(MeterReading reading, String minPhotos, String maxPhotos, boolean strictPhotoRules) {
        setTag(reading);
        photosButton.setTag(reading);
        deleteButton.setTag(reading);

        readingName.setText(reading.mMeterName);
        serialNumber.setText(reading.mSerialNumber);
        readingValue.setText(reading.mReading);
        // Shows the current count against maxPhotos exactly as given, e.g. 2 photos and "4" give
        // "2 of 4".
        String photosText = reading.mPhotosCount + " of " + maxPhotos;
        photosButton.setText(photosText);
        // Red only in strict mode with fewer photos than minPhotos, e.g. 2 against "3"; green
        // otherwise, including every non-strict case, where minPhotos is never parsed.
        if (strictPhotoRules && (reading.mPhotosCount < Integer.valueOf(minPhotos))) {
            photosButton.setTextColor(ContextCompat.getColor(getContext(), R.color.coins_flat_red));
            photosButton.setCompoundDrawableTint(getResources().getColor(R.color.coins_flat_red));
        } else {
            photosButton.setTextColor(ContextCompat.getColor(getContext(), R.color.coins_card_green));
            photosButton.setCompoundDrawableTint(getResources().getColor(R.color.coins_card_green));
        }
    }
}
