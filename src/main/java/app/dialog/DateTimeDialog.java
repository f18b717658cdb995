/*
 * Shows a date-and-time picker dialog and reports the chosen date back through the base dialog's
 * result callbacks. In onCreate, the "shows" bit flags and the "value" string become the starting
 * date. The date is parsed as GMT in date-time mode and as local time otherwise. onCreateView
 * copies that date into the picker fields and chooses which parts and buttons to show. The button
 * listener updates selectedDate before it reports. formatValue then renders selectedDate back to
 * text in the same mode in which it was parsed.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belroren.mcommons.widget.DateTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.Strings;
import app.logging.Logger;
import app.base.ui.BaseActivity;

public class DateTimeDialog extends SubTypeDialog<DateTimeOptions> implements DateTimeOptions {

	/**
	 * True only when bits 2, 4 and 8 of "shows" are all set. It switches parsing, display and
	 * formatting to GMT.
	 */
	public boolean isDateTime;
	public DateTimePicker picker;
	/**
	 * originalDate is the parsed argument, or the current time when the argument is null or empty.
	 * selectedDate starts equal to originalDate and changes only on OK or Cancel, or when it is
	 * restored from saved state.
	 */
	public Date originalDate, selectedDate;
	public boolean showClearButton;

	@Override
	public void onCancel(DialogInterface dialog) {
		// A back press or outside tap goes through onDialogDismissed rather than onDialogResult,
		// so no button code is reported.
		onDialogDismissed(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle arguments = getArguments();
		showClearButton = arguments.getBoolean("showClearButton", false);
		final int shows = arguments.getInt("shows");
		final String value = arguments.getString("value");
		// flags 2, 4 and 8 together select the GMT date-time mode
		isDateTime = (shows & 0xe) == 14;

		if (!TextUtils.isEmpty(value)) {
			if (isDateTime) {
				originalDate = BaseActivity.parseDateGmt(value);
			} else {
				originalDate = BaseActivity.parseDate(value);
			}
		} else {
			originalDate = new Date();
		}

		// After recreation, the saved millis replace the argument value, so the picker reopens on
		// the last committed selection rather than on the original.
		if (savedInstanceState == null) {
			selectedDate = originalDate;
		} else {
			selectedDate = new Date(savedInstanceState.getLong("value"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final Bundle arguments = getArguments();
		int shows = arguments.getInt("shows");
		long minDate = arguments.getLong("minDate");
		long maxDate = arguments.getLong("maxDate");
		// Forcing 14 sets bits 2 and 4: (14 & 2) shows the time and (14 & 6) == 6 forces the
		// 24-hour view.
		if (isDateTime) {
			shows = 14;
		}

		final View v = inflater.inflate(LayoutRes.mcm_date_time_dialog, container, false);

		picker = (DateTimePicker) v.findViewById(IdRes.date_time_picker);
		picker.setGmt(isDateTime);

		// The Calendar uses GMT when the picker's gmt flag is on, so the year to minute fields
		// match how the value was parsed in onCreate.
		final Calendar calendar = Calendar.getInstance(picker.gmt ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
		calendar.setTime(selectedDate);
		picker.year = calendar.get(Calendar.YEAR);
		picker.month = calendar.get(Calendar.MONTH);
		picker.day = calendar.get(Calendar.DAY_OF_MONTH);
		picker.hour = calendar.get(Calendar.HOUR_OF_DAY);
		picker.minute = calendar.get(Calendar.MINUTE);
		picker.datePicker.updateDate(picker.year, picker.month, picker.day);
		final int hour = picker.hour;
		final int minute = picker.minute;
		// TimePicker.setHour and setMinute exist only from API 23 (M). Older devices need the
		// deprecated setCurrentHour and setCurrentMinute.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			picker.timePicker.setCurrentHour(hour);
			picker.timePicker.setCurrentMinute(minute);
		} else {
			picker.timePicker.setHour(hour);
			picker.timePicker.setMinute(minute);
		}

		// Bit 1 shows the date part and bit 2 shows the time part. For example, shows = 3 shows
		// both, while shows = 1 shows the date only.
		picker.setShowDate((shows & 1) == 1);
		picker.setShowTime((shows & 2) == 2);

		// When the time part is hidden, only the picker's hour and minute fields are zeroed. The
		// time widget keeps the values set above.
		if ((shows & 2) == 0) {
			picker.hour = 0;
			picker.minute = 0;
		}

		// Bits 2 and 4 together force a 24-hour clock. For example, shows = 3 gives (3 & 6) = 2,
		// so the device's 12/24-hour setting decides instead.
		if ((shows & 6) == 6) {
			picker.setIs24HourView(true);
		} else {
			picker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		}

		// getLong returns 0 for a missing key, so a value of 0 or less means no bound.
		if (minDate > 0) {
			picker.setMinDate(minDate);
		}
		if (maxDate > 0) {
			picker.setMaxDate(maxDate);
		}

		final View ok = v.findViewById(IdRes.dialog_ok);
		final View cancel = v.findViewById(IdRes.dialog_cancel);

		final DateButtonListener listener = new DateButtonListener();

		// Ok and Cancel
		ok.setOnClickListener(listener);
		cancel.setOnClickListener(listener);

		// The Clear button is optional and sends the same listener the neutral result.
		if (showClearButton) {
			final Button other = (Button) v.findViewById(IdRes.dialog_other);
			other.setVisibility(View.VISIBLE);
			other.setText(Strings.dialog_clear);
			other.setOnClickListener(listener);
		}

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores epoch millis under "value", which onCreate reads back when it is recreated.
		outState.putLong("value", selectedDate.getTime());
	}

	@Override
	public String formatValue() {
		if (isDateTime) {
			final Date date = selectedDate;
			final java.text.DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			if (date != null) {
				try {
					return format.format(date);
				} catch (Exception e) {
					Logger.info("DateUtils", e.getMessage());
				}
			}
			return "";
		} else {
			return BaseActivity.formatDateTime(selectedDate);
		}
	}

	/**
	 * OK takes the picker's current date; focus is cleared before it is read. Cancel reverts
	 * selectedDate to originalDate. Clear reports the neutral button and leaves selectedDate
	 * unchanged, so the caller decides what clearing means.
	 */
	public class DateButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == IdRes.dialog_ok) {
				picker.clearFocus();
				selectedDate = picker.getDate();
				onDialogResult(DateTimeDialog.this, DialogInterface.BUTTON_POSITIVE);
			} else if (id == IdRes.dialog_cancel) {
				selectedDate = originalDate;
				onDialogResult(DateTimeDialog.this, DialogInterface.BUTTON_NEGATIVE);
			} else if (id == IdRes.dialog_other) {
				onDialogResult(DateTimeDialog.this, DialogInterface.BUTTON_NEUTRAL);
			}
		}
	}
}
