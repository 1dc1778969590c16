/*
 * Lets the user pick a date and a 24-hour time, starting from a date-time string passed in the
 * intent or else from the current time. The two picker listeners copy each change into the year,
 * month, day, hour and minute fields and redraw them through CommonUtils.formatDateTime into the
 * confirm text view. Confirming returns that displayed text in the KEY_STR_DATA extra, so the
 * result is exactly the formatted string on screen. Seconds are always zero.
 */
package com.talverio.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.talverio.R;
import com.talverio.util.CommonUtils;
import com.talverio.util.ViewUtils;

import java.util.Calendar;

public class DateTimeSelectActivity extends Activity {

    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * month follows Calendar and DatePicker and counts from 0 for January.
     */
    private int year, month, day;
    private int hour, minute;

    private final DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            DateTimeSelectActivity.this.year = year;
            DateTimeSelectActivity.this.month = monthOfYear;
            DateTimeSelectActivity.this.day = dayOfMonth;
            // The fields are updated before redrawing, so the text always reflects the latest
            // values from both pickers.
            showDateTime(DateTimeSelectActivity.this.year, DateTimeSelectActivity.this.month, day, hour, minute);
        }
    };

    private final TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minuteOfHour) {
            DateTimeSelectActivity.this.hour = hourOfDay;
            DateTimeSelectActivity.this.minute = minuteOfHour;
            showDateTime(year, month, day, hour, minute);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datetime);

        datePicker = (DatePicker) findViewById(R.id.datePicker);
        timePicker = (TimePicker) findViewById(R.id.timePicker);

        timePicker.setIs24HourView(true);

        // Starts at the current date and time, which stays when the extra is missing or empty or
        // does not parse into six values.
        Calendar calendar = Calendar.getInstance();

        Intent intent = getIntent();
        if (null != intent) {
            String dateStr = intent.getStringExtra("KEY_STR_DATA");
            if (!TextUtils.isEmpty(dateStr)) {
                int[] datetime = CommonUtils.parseDateTime(dateStr);
                // Only year, month, day, hour and minute are used; the sixth value is dropped and
                // seconds are set to 0. The month value goes straight to Calendar.set, which
                // counts months from 0.
                if ((null != datetime) && (datetime.length == 6)) {
                    calendar.set(datetime[0], datetime[1], datetime[2], datetime[3], datetime[4], 0);
                }
            }
        }

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

        showDateTime(year, month, day, hour, minute);

        // init sets the starting date and attaches the change listener in one call.
        datePicker.init(year, month, day, dateChangedListener);

        // setHour and setMinute exist from API 23; older releases use the deprecated
        // setCurrentHour and setCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        } else {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }
        // Attached after the starting time is set, so setting it does not run the listener.
        timePicker.setOnTimeChangedListener(timeChangedListener);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.datetime_confirm_text:
                confirmSelection();
                break;
        }
    }

    private void showDateTime(int year, int month, int day, int hour, int minute) {
        String dateStr = CommonUtils.formatDateTime(year, month, day, hour, minute, 0);
        ViewUtils.setText2(this, R.id.datetime_confirm_text, dateStr);
    }

    /**
     * The result is read back from the confirm text rather than from the fields, and it is put
     * into the launching intent before returning RESULT_OK.
     */
    private void confirmSelection() {
        String dateStr = ViewUtils.getText2(this, R.id.datetime_confirm_text);
        Intent intent = getIntent();
        intent.putExtra("KEY_STR_DATA", dateStr);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * dateTime is the starting value for CommonUtils.parseDateTime; the chosen value comes back
     * under the same KEY_STR_DATA extra.
     */
    public static void start(BaseActivity activity, int requestCode, String dateTime) {
        Intent intent = new Intent(activity, DateTimeSelectActivity.class);
        intent.putExtra("KEY_STR_DATA", dateTime);
        activity.startActivityForResult(intent, requestCode);
    }
}
