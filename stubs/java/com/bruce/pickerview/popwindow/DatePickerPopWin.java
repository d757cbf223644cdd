// Stand-in for the PickerView library (not served by any registry): a bottom popup with day
// (Today/Tomorrow), hour and minute pickers and an OK button reporting the choice.
package com.bruce.pickerview.popwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerPopWin extends PopupWindow {
    private static final String[] DAYS = {"Today", "Tomorrow"};

    public interface OnDatePickedListener {
        /**
         * Here day is 0 for Today or 1 for Tomorrow, followed by hour and minute; the library
         * passes year, month and day instead.
         */
        void onDatePickCompleted(int day, int hours, int mins, String desc);
    }

    public static class Builder {
        private final Context context;
        private final OnDatePickedListener listener;

        public Builder(Context context, OnDatePickedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public DatePickerPopWin build() {
            return new DatePickerPopWin(context, listener);
        }
    }

    private DatePickerPopWin(Context context, final OnDatePickedListener listener) {
        super(context);
        Calendar now = Calendar.getInstance();
        final NumberPicker day = picker(context, 0, 1, 0);
        day.setDisplayedValues(DAYS);
        final NumberPicker hour = picker(context, 0, 23, now.get(Calendar.HOUR_OF_DAY));
        final NumberPicker min = picker(context, 0, 59, now.get(Calendar.MINUTE));
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        row.addView(day);
        row.addView(hour);
        row.addView(min);
        Button ok = new Button(context);
        ok.setText("OK");
        ok.setOnClickListener(v -> {
            String desc = String.format(Locale.US, "%s %02d:%02d", DAYS[day.getValue()], hour.getValue(), min.getValue());
            listener.onDatePickCompleted(day.getValue(), hour.getValue(), min.getValue(), desc);
            dismiss();
        });
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.addView(row);
        root.addView(ok);
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    private static NumberPicker picker(Context context, int min, int max, int value) {
        NumberPicker p = new NumberPicker(context);
        p.setMinValue(min);
        p.setMaxValue(max);
        p.setValue(value);
        return p;
    }

    public void showPopWin(Activity activity) {
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
