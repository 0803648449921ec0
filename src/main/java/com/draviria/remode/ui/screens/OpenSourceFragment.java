/*
 * Shows the open-source notice. onCreateView inflates the layout, renders the string resource as
 * HTML in the text view and turns on link handling so the links in it can be tapped.
 */
package com.draviria.remode.ui.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draviria.remode.phone.R;

public class OpenSourceFragment extends Fragment {

    // empty constructor needed, do not delete!
    public OpenSourceFragment() {
        super();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.open_source_fragment, container, false);

        TextView openSourceText = (TextView) view.findViewById(R.id.open_source_text);
        openSourceText.setText(Html.fromHtml(getString(R.string.open_source_text)));
        // Without LinkMovementMethod, links produced by Html.fromHtml are styled but do not react
        // to taps.
        openSourceText.setMovementMethod(LinkMovementMethod.getInstance());
        openSourceText.setLinksClickable(true);

        return view;
    }
}
