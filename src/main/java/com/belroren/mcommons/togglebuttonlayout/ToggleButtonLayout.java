package com.belroren.mcommons.togglebuttonlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import app.toggle.ToggleItem;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function3;

/**
 * A row of toggle buttons of which at most one is on. Tapping a button turns it on and the others
 * off; tapping the one that is on turns it off only when deselection is allowed. The listener hears
 * every change made by a tap as (layout, item, now on).
 */
public class ToggleButtonLayout extends FrameLayout {
    public final List<ToggleItem> toggles = new ArrayList<>();
    public final LinearLayout linearLayout;
    public boolean allowDeselection = true;
    public Function3<? super ToggleButtonLayout, ? super ToggleItem, ? super Boolean, ?> onToggledListener;

    public ToggleButtonLayout(Context context) {
        this(context, null);
    }

    public ToggleButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(linearLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addToggle(final ToggleItem item) {
        toggles.add(item);
        final ToggleButton button = new ToggleButton(getContext());
        button.setTextOn(item.title);
        button.setTextOff(item.title);
        button.setText(item.title);
        if (item.icon != null) {
            button.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        }
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button has already flipped its own state on this tap.
                boolean on = button.isChecked();
                if (!on && !allowDeselection) {
                    button.setChecked(true);
                    return;
                }
                setToggled(item.id, on);
                if (onToggledListener != null) {
                    onToggledListener.invoke(ToggleButtonLayout.this, item, on);
                }
            }
        });
        linearLayout.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /**
     * Turns the button with the given id on or off; turning one on turns every other off. An id
     * that no button has (such as 0) turns nothing on.
     */
    public void setToggled(int id, boolean toggled) {
        for (int i = 0; i < toggles.size(); i++) {
            ToggleButton button = (ToggleButton) linearLayout.getChildAt(i);
            if (toggles.get(i).id == id) {
                button.setChecked(toggled);
            } else if (toggled) {
                button.setChecked(false);
            }
        }
    }

    public void setOnToggledListener(Function3<? super ToggleButtonLayout, ? super ToggleItem, ? super Boolean, ?> listener) {
        onToggledListener = listener;
    }

    public void setAllowDeselection(boolean allow) {
        allowDeselection = allow;
    }
}
