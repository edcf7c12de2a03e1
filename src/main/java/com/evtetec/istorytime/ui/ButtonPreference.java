/*
 * A settings row that shows an image button in its widget area. The button image and click
 * listener can be set before or after the row is bound: each setter stores its value in a field
 * and applies it at once if a button is known, and onBindView applies the stored values when the
 * row's view is bound.
 */
package com.evtetec.istorytime.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.evtetec.istorytime.R;

public class ButtonPreference extends Preference {
    ImageButton button = null;
    /**
     * -1 means no image was set, so onBindView leaves the image that the layout gives the button.
     */
    int buttonRes = -1;
    View.OnClickListener listener = null;

    public ButtonPreference(Context ctx) {
        super(ctx);
        setWidgetLayoutResource(R.layout.button_pref);
    }

    public ButtonPreference(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setWidgetLayoutResource(R.layout.button_pref);
    }

    public ButtonPreference(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        setWidgetLayoutResource(R.layout.button_pref);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Each bind can supply a different view, so the button reference is refreshed here and the
        // stored image and listener are applied to it again.
        button = (ImageButton) view.findViewById(R.id.pref_button);
        UIUtils.scaleViews(button);

        if (buttonRes != -1) {
            setButtonImageResource(buttonRes);
        }

        if (listener != null) {
            button.setOnClickListener(listener);
        }
    }

    public void setButtonImageResource(int resId) {
        buttonRes = resId;
        if (button != null) {
            button.setImageResource(resId);
        }
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        this.listener = listener;
        if (button != null) {
            button.setOnClickListener(listener);
        }
    }
}
