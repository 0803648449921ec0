/*
 * Shows FAQ entries stored as ChannelItem objects, with the title as the question and the
 * description as the answer. It extends the bitmap loading base, but its getView never requests a
 * bitmap, so it uses only the base's item list and context.
 */
package com.draviria.remode.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draviria.R;
import com.draviria.remode.model.ChannelItem;

import java.util.List;

public class FaqListAdapter extends BitmapLoadingAdapter {

    public FaqListAdapter(Context context, int textViewResourceId, List<ChannelItem> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false applies the parent's layout params
            // without adding the row, which the list view adds itself.
            view = layoutInflater.inflate(R.layout.faq_list_item, parent, false);

            FaqViewHolder viewHolder = new FaqViewHolder();
            viewHolder.questionView = (TextView) view.findViewById(R.id.faq_question);
            viewHolder.answerView = (TextView) view.findViewById(R.id.faq_answer);

            view.setTag(viewHolder);
        }

        // items is the same list given to ArrayAdapter, so positions match its count.
        ChannelItem item = items.get(position);
        FaqViewHolder viewHolder = (FaqViewHolder) view.getTag();
        viewHolder.questionView.setText(item.getTitle());
        viewHolder.answerView.setText(item.getDescription());

        return view;
    }

    private static class FaqViewHolder {
        TextView questionView;
        TextView answerView;
    }
}
