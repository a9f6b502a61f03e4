package ru.rentenix.view;

import android.content.Context;
import android.util.AttributeSet;

import ru.rentenix.storage.Preferences;

/**
 * Waiting timer of a real order. It counts like the demo timer, but keeps its reading in
 * Preferences on every tick, so a trip screen opened again goes on from there. The free part is
 * stored as the seconds left, the paid part as the seconds paid for; a stored time of -1 means the
 * waiting has not started.
 */
public class TimerView extends TimerViewDemo {

    public TimerView(Context context) {
        super(context);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void loadTimeAndType() {
        Preferences prefs = Preferences.getInstance();
        int stored = prefs.getWaitingTime();
        if (stored == -1) {
            super.loadTimeAndType();
        } else {
            type = prefs.getWaitingType();
            time = type == TYPE_FREE ? -stored : stored;
        }
    }

    @Override
    protected void updateTimeAndType() {
        super.updateTimeAndType();
        Preferences prefs = Preferences.getInstance();
        prefs.setWaitingType(type);
        prefs.setWaitingTime(Math.abs(time));
    }
}
