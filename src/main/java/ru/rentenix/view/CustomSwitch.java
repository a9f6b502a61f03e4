package ru.rentenix.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.TextView;

import ru.rentenix.R;

/**
 * An on/off switch that shows its state as a word on a coloured plate: the "on" text on yellow
 * when checked, the "off" text on gray otherwise. A click flips it; an android:onClick handler
 * set in XML runs after the flip and sees the new state.
 */
public class CustomSwitch extends TextView implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    protected boolean checked;
    protected String onText;
    protected String offText;
    protected OnCheckedChangeListener onCheckedChangeListener;

    public CustomSwitch(Context context) {
        this(context, null);
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        onText = context.getString(R.string.yes);
        offText = context.getString(R.string.no);

        float density = getResources().getDisplayMetrics().density;
        setBackgroundResource(R.drawable.custom_switch_bg);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (64 * density));
        setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
        setClickable(true);
        updateText();
    }

    @Override
    public boolean performClick() {
        // The flip comes first, so the listener and the click handler both see the new state.
        toggle();
        return super.performClick();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * The listener hears only real changes, so setting the current state again stays silent.
     */
    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            updateText();
            refreshDrawableState();
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(this, checked);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    /**
     * The word shown while checked. Null or empty keeps the current one.
     */
    public void setOnText(String onText) {
        if (onText != null && onText.length() > 0) {
            this.onText = onText;
            updateText();
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    protected void updateText() {
        setText(checked ? onText : offText);
        setTextColor(checked ? Color.BLACK : Color.WHITE);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Adds state_checked, so the background selector shows the checked plate.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CustomSwitch switcher, boolean isChecked);
    }
}
