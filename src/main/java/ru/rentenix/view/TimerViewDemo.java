/*
 * Shows a waiting timer: time starts at -600 seconds, is drawn as mm:ss, and the label and color
 * switch from free to paid waiting when it reaches zero. start posts timeUpdater, which draws the
 * current value, advances it one second and reposts itself every 1000 ms while running is set;
 * stop clears the flag and removes the pending post.
 */
package ru.rentenix.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.rentenix.R;

public class TimerViewDemo extends LinearLayout {
    public static final int TYPE_FREE = 0;
    public static final int TYPE_COST = 1;

    protected boolean demo;
    protected int type;
    /**
     * Seconds; negative while free waiting counts down, zero or positive once paid waiting counts
     * up.
     */
    protected int time;
    protected boolean running;
    protected Handler handler;
    /**
     * Set once the switch to TYPE_COST has happened, so later ticks skip the zero check.
     */
    protected boolean typeChecked;
    protected TextView typeView;
    protected TextView timeView;

    public TimerViewDemo(Context context) {
        this(context, null);
    }

    public TimerViewDemo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(R.layout.timer_view_layout, null));

        initializeViews();
        loadTimeAndType();
        running = false;
        typeChecked = false;
        // A handler created without a looper argument posts to the thread that builds the view, so
        // ticks run on that thread.
        handler = new Handler();
    }

    protected void initializeViews() {
        typeView = (TextView) findViewById(R.id.typeView);
        timeView = (TextView) findViewById(R.id.timeView);
    }

    public void loadTimeAndType() {
        type = TYPE_FREE;
        time = -600;
    }

    public boolean isRunning() {
        return running;
    }

    protected void updateTimerViews() {
        // Integer division and remainder truncate toward zero, so both parts keep the sign and abs
        // strips it: -61 gives 01:01, -59 gives 00:59, 600 gives 10:00.
        String minutes = String.valueOf(Math.abs(time / 60));
        if (minutes.length() == 1) minutes = "0" + minutes;
        String seconds = String.valueOf(Math.abs(time % 60));
        if (seconds.length() == 1) seconds = "0" + seconds;
        timeView.setText(String.format("%s:%s", minutes, seconds));

        timeView.setTextColor(type == TYPE_FREE ? Color.WHITE : Color.parseColor("#E16463"));

        typeView.setText(type == TYPE_FREE ? R.string.free_waiting : R.string.money_waiting);
    }

    protected void updateTimeAndType() {
        time++;
        if (!typeChecked) {
            // free waiting ends once the countdown reaches zero
            if (time == 0) {
                typeChecked = true;
                type = TYPE_COST;
            }
        }
    }

    Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            // Drawing before advancing means the first tick after start shows the loaded value,
            // 10:00 for -600.
            updateTimerViews();
            updateTimeAndType();
            if (running) {
                // the delay does not account for the time the tick itself takes
                handler.postDelayed(this, 1000);
            }
        }
    };

    public void start() {
        running = true;
        handler.post(timeUpdater);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(timeUpdater);
    }
    
    public void setType(int type) {
    	this.type = type;
    }
}
