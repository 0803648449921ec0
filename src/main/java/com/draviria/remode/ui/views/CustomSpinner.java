/*
 * Replaces the spinner's built-in popup with a SpinnerDialog, which performClick builds afresh
 * from the current adapter on each tap. Picking an item sets the selection and dismisses the
 * dialog. An optional width, set beforehand, sizes the dialog's window.
 */
package com.draviria.remode.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Spinner;

import com.draviria.R;

public class CustomSpinner extends Spinner implements OnItemClickListener {
    private SpinnerDialog dialog;
    /**
     * -1 keeps the dialog's default width.
     */
    private int dialogWidth = -1;

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context) {
        super(context);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is cleared after use, so a click delivered after dismissal is ignored.
        if(dialog != null) {
            setSelection(position);
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * The superclass is not called, so the standard popup never opens. Returning true reports the
     * click as handled.
     */
    @Override
    public boolean performClick() {
        Context context = getContext();
        dialog = new SpinnerDialog(context, R.style.SpinnerDialogTheme);
        dialog.setAdapter(getAdapter());
        dialog.setItemClickListener(this);
        if(dialogWidth != -1) {
            dialog.getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
        return true;
    }

    public void setDialogWidth(int width) {
        this.dialogWidth = width;
    }
}
