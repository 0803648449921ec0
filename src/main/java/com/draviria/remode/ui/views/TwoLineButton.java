/*
 * A vertical LinearLayout that inflates a two-line layout into itself. It fills a title line and a
 * description line from the XML attributes titleText and descriptionText. Setters replace either
 * line later, from a string resource id or from plain text.
 */
package com.draviria.remode.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviria.R;

public class TwoLineButton extends LinearLayout {
    
    private TextView titleView, descriptionView;

    public TwoLineButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TwoLineButton, 0, 0);

        // If the attribute is absent this is null, and the TextView then shows empty text.
        String titleText = a
                .getString(R.styleable.TwoLineButton_titleText);

        String descriptionText = a
                .getString(R.styleable.TwoLineButton_descriptionText);

        // Both strings are read before recycling, since the TypedArray may not be used afterwards.
        a.recycle();


        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated children directly to this layout, so findViewById
        // below can find them.
        inflater.inflate(R.layout.two_line_button, this, true);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        
        titleView = (TextView) this.findViewById(R.id.button_title);
        titleView.setText(titleText);
        
        descriptionView = (TextView) this.findViewById(R.id.button_desc);
        descriptionView.setText(descriptionText);
    }
    
    /**
     * The int is taken as a string resource id, so an unknown id throws
     * Resources.NotFoundException.
     */
    public void setDescription(int resourceId) {
        descriptionView.setText(resourceId);
    }
    
    public void setDescription(String text) {
        descriptionView.setText(text);
    }
    
    public void setTitle(int resourceId) {
        titleView.setText(resourceId);
    }
    
    public void setTitle(String text) {
        titleView.setText(text);
    }
    

}
