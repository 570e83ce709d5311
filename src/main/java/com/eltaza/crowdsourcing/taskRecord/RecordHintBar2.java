/*
 * Status strip view showing the clock, elapsed time, app heap memory, battery percentage and GPS
 * quality. Construction inflates the layout and starts updating at once: one main-looper Handler
 * refreshes the clock just after each minute boundary, another ticks every second to update the
 * elapsed time and memory, and a battery listener updates the percentage. stop() cancels both
 * handlers and removes the listener. Both handlers reach the view only through weak references.
 */
package com.eltaza.crowdsourcing.taskRecord;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltaza.crowdsourcing.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordHintBar2 extends RelativeLayout {
    TextView mBattery;
    TextView mTime;
    TextView mRecordTime;
    TextView mStatus, mMemory;
    TextView mRecordedProgress;
    TextView mAddedProgress;

    private BatteryMonitor mBatteryMonitor;

    TextView mTips;

    /**
     * 24-hour hours and minutes in the default locale.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Counts seconds; the record-time handler advances it by one per tick.
     */
    private long elapsedTime = 0;
    private int restartTimes = 0;

    public RecordHintBar2(Context context) {
        this(context, null);
    }

    public RecordHintBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        // Updates begin as soon as the view is constructed, so the owner has to call stop() to end
        // the repeating messages.
        start();
    }


    private void init(Context context) {
        View root = LayoutInflater.from(getContext())
                .inflate(R.layout.bar_record_top_confirm, this);

        mBattery = root.findViewById(R.id.tv_battery);
        mTime = root.findViewById(R.id.tv_time);
        mRecordTime = root.findViewById(R.id.tv_record_time);

        mBatteryMonitor = new BatteryMonitor(context);
        mStatus = root.findViewById(R.id.tv_gpsState);
        mMemory = root.findViewById(R.id.tv_memory);
    }


    /**
     * Field initialisers run before the constructor body, so this handler and mRecordTimeHandler,
     * though declared further down, both exist when start() runs.
     */
    private final TimeHandler mHandler = new TimeHandler(this);

    final long MINUTE_DURATION = 60 * 1000;

    private static class TimeHandler extends Handler {
        /**
         * A queued message does not keep the view alive; once the view is collected, handleMessage
         * returns without rescheduling and the loop ends.
         */
        private final WeakReference<RecordHintBar2> mRef;

        TimeHandler(RecordHintBar2 bar) {
            super(Looper.getMainLooper());
            mRef = new WeakReference<>(bar);
        }

        @Override
        public void handleMessage(Message message) {
            RecordHintBar2 bar = mRef.get();
            if (bar == null) {
                return;
            }

            bar.mTime.setText(bar.mDateFormat.format(new Date()));
            // Schedules the next update for 3 s past the next whole minute: at 12:00:45.500 delta
            // is 45,500 ms and left is 60,000 − 45,500 + 3,000 = 17,500 ms, so the next update
            // comes at 12:01:03.
            long delta = System.currentTimeMillis() % bar.MINUTE_DURATION;
            long left = bar.MINUTE_DURATION - delta + 3000;
            sendEmptyMessageDelayed(0, left);
        }
    }

    private static class RecordTimeHandler extends Handler {
        private final WeakReference<RecordHintBar2> mRef;

        RecordTimeHandler(RecordHintBar2 bar) {
            super(Looper.getMainLooper());
            mRef = new WeakReference<>(bar);
        }

        @Override
        public void handleMessage(Message message) {
            RecordHintBar2 bar = mRef.get();
            if (bar == null) {
                return;
            }

            // Splits the seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5, shown as
            // 01:02:05.
            long hour = bar.elapsedTime / 3600;
            long minute = (bar.elapsedTime % 3600) / 60;
            long second = bar.elapsedTime % 60;
            String timeFormat = String.format(Locale.getDefault(),"%02d:%02d:%02d", hour, minute, second);
            if(bar.mRecordTime != null){
                bar.mRecordTime.setText("⏰" + timeFormat);
            }
            // Values are in MB, truncated at each division; used is the allocated heap minus its
            // free part, and max is the heap ceiling.
            Runtime rt = Runtime.getRuntime();
            long maxMemory = rt.maxMemory() / 1024 / 1024;
            long totalMemory = rt.totalMemory() / 1024 /1024;
            long freeMemory = rt.freeMemory() / 1024 / 1024;
            long usedMemory = totalMemory - freeMemory;
            if(bar.mMemory != null){
                String usedAll = "💾"+usedMemory+"/"+totalMemory+"/"+maxMemory+"MB";
                bar.mMemory .setText(usedAll);
            }
            // Incremented after display, so the first tick shows 00:00:00; each next tick is
            // queued 1000 ms after handling, so the count can drift from wall time.
            bar.elapsedTime += 1;

            sendEmptyMessageDelayed(0, 1000);
        }
    }

    public void start() {
        mHandler.sendEmptyMessage(0);
        // Each handler gets an immediate first message and then reschedules itself.
        mRecordTimeHandler.sendEmptyMessage(0);
        mBatteryMonitor.addBatteryChangeListener(mBatteryListener);
    }

    public void stop() {
        // Clears every pending message of both handlers; a later start() resumes counting without
        // resetting elapsedTime.
        mHandler.removeCallbacksAndMessages(null);
        mRecordTimeHandler.removeCallbacksAndMessages(null);
        mBatteryMonitor.removeBatteryChangeListener(mBatteryListener);
    }

    public void setGpsStatus(int status) {
        if (mStatus != null) {
            // Status 1 to 4 maps to the four labels from best to worst; any other value, including
            // 0, shows the first label.
            String[] strArr = new String[]{"良好", "一般", "较弱", "很差"};
            String txt = strArr[0];
            if(status - 1>= 0 && status - 1 < strArr.length){
                txt = strArr[status - 1];
            }
            mStatus.setText("🛰️"+txt);
        }
    }

    public void setTime() {
        // Unlike the minute handler, this prefixes a clock symbol to the time.
        mTime.setText("🕚" + mDateFormat.format(new Date()));
    }


    private final RecordTimeHandler mRecordTimeHandler = new RecordTimeHandler(this);

    /**
     * Integer percentage: 57 of 100 gives 57, 3 of 4 gives 75; a total of 0 throws
     * ArithmeticException.
     */
    private final BatteryMonitor.IBatteryChangeListener mBatteryListener = (current, total, temperature) -> {
        int p = 100 * current / total;
        if (mBattery != null) {
            mBattery.setText("🔋"+ p + '%');
        }
    };
}
