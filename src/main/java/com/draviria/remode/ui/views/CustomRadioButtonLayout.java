/*
 * Keeps at most one RadioButton checked among the radio buttons placed in this layout, at any
 * nesting depth. addView binds each radio button as it is added, recursing into the children a
 * group holds at that moment, and records the id of the checked one. A check change unchecks the
 * previously recorded button and then notifies the registered listeners. An updating flag stops
 * these programmatic unchecks from re-entering that logic.
 */
package com.draviria.remode.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

public class CustomRadioButtonLayout extends LinearLayout implements OnCheckedChangeListener {
    /**
     * Id of the checked button, or -1 when none is checked.
     */
    private int checkedId = -1;
    private boolean updating;
    private List<OnCheckedChangeListener> listeners;

    public CustomRadioButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    public CustomRadioButtonLayout(Context context) {
        super(context);
        initListeners();
    }

    private void setRadioChecked(int id, boolean checked) {
        View v = findViewById(id);
        if(v != null && v instanceof RadioButton) {
            ((RadioButton) v).setChecked(checked);
        }
    }

    private void bindGroup(ViewGroup group) {
        for(int i = group.getChildCount() - 1; i >= 0; i--) {
            View v = group.getChildAt(i);
            if(v instanceof ViewGroup) {
                bindGroup((ViewGroup) v);
            } else if(v instanceof RadioButton) {
                bindRadioButton((RadioButton) v);
            }
        }
    }

    private void bindRadioButton(RadioButton rb) {
        if(rb.getId() == NO_ID) {
            // A button without an id gets its hash code as its id, so findViewById can reach it
            // later to uncheck it.
            rb.setId(rb.hashCode());
        }
        rb.setOnCheckedChangeListener(this);
        // A button added while already checked replaces any earlier checked one, and listeners are
        // not told.
        if(rb.isChecked()) {
            updating = true;
            if(checkedId != -1) {
                setRadioChecked(checkedId, false);
            }
            updating = false;
            setChecked(rb);
        }
    }

    private void initListeners() {
        if(listeners == null) {
            listeners = new ArrayList<OnCheckedChangeListener>();
        }
    }

    private void setChecked(CompoundButton button) {
        checkedId = button.getId();
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void addListener(OnCheckedChangeListener listener) {
        // A listener equal to one already registered is not added again.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if(child instanceof ViewGroup) {
            bindGroup((ViewGroup) child);
        } else if(child instanceof RadioButton) {
            bindRadioButton((RadioButton) child);
        }
        super.addView(child, index, params);
    }

    /**
     * Unchecks quietly: with updating set, the uncheck is not handled again and listeners hear
     * nothing.
     */
    public void clearChecked() {
        updating = true;
        if(checkedId != -1) {
            setRadioChecked(checkedId, false);
            checkedId = -1;
        }
        updating = false;
    }

    /**
     * Example: A is checked and the user taps B. This call arrives with B and true, sets updating
     * and unchecks A, whose own callback stops at the guard. It then records B and tells the
     * listeners. Only checks, never unchecks, reach the listeners.
     */
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        if(!updating) {
            updating = true;
            if(checkedId != -1) {
                setRadioChecked(checkedId, false);
            }
            updating = false;
            setChecked(view);
            if(isChecked) {
                for(OnCheckedChangeListener l : listeners) {
                    l.onCheckedChanged(view, isChecked);
                }
            }
        }
    }
}
