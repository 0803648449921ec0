package com.draviria.remode.ui.screens;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.phone.R;
import com.draviria.remode.provider.ChannelProvider;
import com.draviria.remode.util.AppUtils;
import com.draviria.remode.util.BackgroundTask;
import com.draviria.remode.util.ImageLoader;

/**
 * Fragment used to add or edit a channel.
 */
public class NewChannelFragment extends BannerAdFragment implements View.OnClickListener, View.OnLongClickListener {
    private TextView programPositionView;
    private TextView tvPositionView;
    private AutoCompleteTextView nameField;
    private ImageButton iconButton;
    private Button deleteButton;

    private String iconUrl;
    private Bitmap iconBitmap;

    /**
     * -1 means a new channel is inserted. Any other value updates the row with that _ID.
     */
    private int channelId = -1;
    private Context context;
    private boolean hasIcon = false;

    public NewChannelFragment() {
        // Default constructor
    }

    /**
     * onAttach replaces this context with the application context, so either constructor ends up
     * with the same kind of context.
     */
    public NewChannelFragment(Context context) {
        this.context = context;
    }

    /**
     * Open the {@link ImageSearchFragment} by replacing the current fragment.
     */
    private void openImageSearch() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // replace() drops this view. When the user comes back, onCreateView applies any iconUrl or
        // iconBitmap set in the meantime.
        Fragment nf = new ImageSearchFragment(getActivity().getApplicationContext());
        Bundle args = new Bundle();
        // The current name is passed as the search term and may be empty.
        args.putString("extra_search_term", nameField.getText().toString());
        nf.setTargetFragment(this, 111);
        nf.setArguments(args);
        ft.replace(R.id.fragment_container, nf);
        ft.addToBackStack("ImageSearchFragment");
        ft.commit();
    }

    /**
     * Clears the channel icon.
     */
    private void clearIcon() {
        if (hasIcon) {
            hasIcon = false;
            // With hasIcon false, SaveChannelTask writes a null channel_logo and removes the
            // stored icon.
            iconButton.setImageBitmap(null);
        }
    }

    /* utilities */

    /**
     * Starts the {@link BackgroundTask} for deleting a channel.
     */
    private void startDeleteTask() {
        new DeleteChannelTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Removes the fragment from the FragmentStack, clears the image cache and hides the keyboard.
     */
    private void finishAndNavigate() {
        // Clear the image cache
        ImageLoader.clearCache();

        // Hide the keyboard
        FragmentActivity activity = getActivity();
        // Any of the three fields may hold the keyboard focus, so each one is handled.
        AppUtils.hideKeyboard(activity, programPositionView);
        AppUtils.hideKeyboard(activity, tvPositionView);
        AppUtils.hideKeyboard(activity, nameField);

        // Remove this fragment from the FragmentStack
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction().remove(this).commit();
        fm.popBackStack("ChannelFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Finish the hosting activity
        getActivity().finish();
    }

    /**
     * Starts the {@link BackgroundTask} for saving the channel and removes this fragment from the
     * FragmentStack, or shows an error dialog if a required field is missing.
     */
    private void saveChannel() {
        if (hasRequiredFields()) {
            // The task starts before navigation. It reads the field views on its worker thread,
            // after this fragment is already being removed.
            new SaveChannelTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
            finishAndNavigate();
        } else {
            // Show an error dialog
            showErrorDialog();
        }
    }

    /**
     * Count the channels in the application.
     *
     * @return {@link Integer} value of the number of channels.
     */
    private int countChannels() {
        // A null cursor counts as zero channels.
        Cursor c = context.getContentResolver().query(ChannelProvider.contentUri, null, null, null, null);
        int size = 0;
        if (c != null) {
            size = c.getCount();
            // Close the cursor
            c.close();
        }
        return size;
    }

    /**
     * Computes the target position for the channel from the entered program position.
     *
     * @return {@link Integer} value of the position, between 0 and the number of channels minus 1.
     */
    private int computeTargetPosition() {
        // The result is a 0-based index clamped to the range from 0 to count minus 1. With 5
        // channels: "3" gives 2, empty gives 4, "0" gives 0, "99" gives 4, and "abc" keeps 4. With
        // no channels the result is 0.
        int lastPosition = 0;
        Cursor c = context.getContentResolver().query(ChannelProvider.contentUri, null, null, null, null);

        if (c != null) {
            lastPosition = Math.max(c.getCount() - 1, 0);

            String posStr = programPositionView.getText().toString();
            if (TextUtils.isEmpty(posStr)) {
                // An empty field means the last position. With 5 channels "5" becomes index 4.
                posStr = "" + c.getCount();
            }

            try {
                // Subtract 1 since the list starts with 0; must be between 0 and size-1
                lastPosition = Math.min(Math.max(Integer.valueOf(posStr) - 1, 0), lastPosition);
            } catch (NumberFormatException e) {
                // Keep the last position of the list
            }

            c.close();
        }

        return lastPosition;
    }

    /**
     * Returns a boolean indicating if the channel has all the required fields.
     *
     * @return {@link Boolean} indicating if the channel has all the required fields.
     */
    private boolean hasRequiredFields() {
        // Only the TV position and the name are required. An empty program position places the
        // channel last.
        String tvPosition = tvPositionView.getText().toString();
        String channelName = nameField.getText().toString();
        return !TextUtils.isEmpty(tvPosition) && !TextUtils.isEmpty(channelName);
    }

    /**
     * Show an error dialog for this fragment.
     */
    private void showErrorDialog() {
        DialogFragment df = new ErrorDialogFragment();
        df.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
        df.show(getFragmentManager(), "ERROR_DIALOG");
    }

    /* setters */

    protected void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    protected void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /* listeners */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_channel_fragment_delete_button:
                startDeleteTask();
                // Navigate
                finishAndNavigate();
                break;

            case R.id.new_channel_fragment_ok_button:
                saveChannel();
                break;

            case R.id.tv_channels_icon:
                openImageSearch();
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.theme_dialog_remote));

        View v = inflater.inflate(R.layout.new_channel_fragment, container, false);

        ((TextView) v.findViewById(R.id.dialog_title)).setText(R.string.main_control_panel_new_chanel);

        deleteButton = (Button) v.findViewById(R.id.new_channel_fragment_delete_button);
        deleteButton.setOnClickListener(this);

        v.findViewById(R.id.new_channel_fragment_ok_button).setOnClickListener(this);

        tvPositionView = (TextView) v.findViewById(R.id.new_chanel_tv_position);
        programPositionView = (TextView) v.findViewById(R.id.new_chanel_program_position);
        nameField = (AutoCompleteTextView) v.findViewById(R.id.new_chanel_name_textfield);

        iconButton = (ImageButton) v.findViewById(R.id.tv_channels_icon);
        iconButton.setOnClickListener(this);
        iconButton.setOnLongClickListener(this);

        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 when the key is missing. Any arguments therefore put the
            // fragment in edit mode.
            channelId = args.getInt("channel_id");
            nameField.setText(args.getString("channel_name"));

            byte[] iconBytes = args.getByteArray("channel_icon");
            if (iconBytes != null) {
                Bitmap channelLogo = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                iconButton.setImageBitmap(channelLogo);
                hasIcon = true;
            }

            tvPositionView.setText("" + args.getString("channel_tv_pos"));
            // Increment the position by 1 since the list starts at 0, while the position is start from 1
            programPositionView.setText("" + (args.getInt("channel_remote_pos") + 1));
            deleteButton.setEnabled(true);
        }

        // Icon chosen as an image URL
        if (iconUrl != null) {
            ImageLoader.loadImage(iconUrl, getActivity().getApplicationContext(), iconButton);
            hasIcon = true;
            iconUrl = null;
        }
        // Icon chosen as a bitmap
        else if (iconBitmap != null) {
            iconButton.setImageBitmap(iconBitmap);
            hasIcon = true;
            iconBitmap = null;
        }

        loadBanner(v, AdPlacement.NEW_CHANNEL_SCREEN_BANNER);

        return v;
    }

    @Override
    public boolean onLongClick(View v) {
        boolean handled = false;
        switch (v.getId()) {
            case R.id.tv_channels_icon:
                // The long press is consumed only when an icon was present. Otherwise the default
                // handling runs.
                if (hasIcon) {
                    clearIcon();
                    handled = true;
                }
                break;

            default:
                break;
        }
        return handled;
    }

    /**
     * Task for deleting a channel.
     */
    private class DeleteChannelTask extends BackgroundTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // max is the last index. from is clamped to it: 4 channels with stored position 7
            // gives max 3 and from 3.
            int max = countChannels() - 1;
            int from = Math.min(max, getArguments().getInt("channel_remote_pos"));
            AppUtils.moveChannel(context, from, max);

            String where = BaseColumns._ID + "=?";
            // The selection argument for _ID is passed as a string.
            String[] whereVals = {"" + channelId};
            context.getContentResolver().delete(ChannelProvider.contentUri, where, whereVals);

            RemoteApplication app = (RemoteApplication) context.getApplicationContext();
            // The memory cache is keyed by Long. An Integer key would not equal a Long key, so the
            // id is boxed as Long.
            app.getMemoryCache().remove(Long.valueOf(channelId));

            return null;
        }
    }

    /**
     * Error dialog fragment.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.custom_dialog_layout, container, false);

            TextView title = (TextView) v.findViewById(R.id.dialog_title);
            title.setText(getString(R.string.channel_fragment_error_dialog_title));

            TextView text = (TextView) v.findViewById(R.id.dialog_message);
            text.setText(R.string.channel_fragment_error_dialog_text);

            Button positive = (Button) v.findViewById(R.id.dialog_confirm_button);
            positive.setText(R.string.channel_fragment_confirm_button);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ErrorDialogFragment.this.dismiss();
                }
            });

            // Hide the cancel button since there are no other options
            v.findViewById(R.id.dialog_cancel_button).setVisibility(View.GONE);

            return v;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Dim the background of the fragment
            getDialog().getWindow().getAttributes().dimAmount = 0.6f;
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Task for adding or editing a channel.
     */
    private class SaveChannelTask extends BackgroundTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            String channelName = nameField.getText().toString();
            // Counted before the insert. For a new channel this is the index it takes, e.g. 4
            // existing channels gives order 4.
            int channelNumber = countChannels();
            // Position to move the channel from; a new channel is appended at the end
            int lastPosition = channelNumber;

            ContentValues values = new ContentValues();

            if (hasIcon) {
                // Set the channel icon
                Bitmap icon = ((BitmapDrawable) iconButton.getDrawable()).getBitmap();
                // When no bitmap is available, channel_logo is left out of the values, so an
                // update keeps the stored logo.
                if (icon != null) {
                    values.put("channel_logo", ImageLoader.toPngBytes(icon));
                }
            } else {
                values.putNull("channel_logo");
            }

            // Set the channel name
            values.put("channel_id", channelName);
            // Set the tv position
            values.put("channel_list_number", tvPositionView.getText().toString());

            if (channelId == -1) {
                // Set the channel position in the app
                values.put("channel_order", Integer.valueOf(channelNumber));
                // Insert in the database
                context.getContentResolver().insert(ChannelProvider.contentUri, values);
            } else {
                String where = BaseColumns._ID + "=?";
                String[] whereVals = {"" + channelId};
                context.getContentResolver().update(ChannelProvider.contentUri, values, where, whereVals);
                // An edited channel moves from its current stored position instead of from the
                // end.
                lastPosition = getArguments().getInt("channel_remote_pos");

                // Clear from cache
                ((RemoteApplication) context.getApplicationContext()).getMemoryCache().remove(Long.valueOf(channelId));
            }

            context.getContentResolver().notifyChange(ChannelProvider.contentUri, null);

            // Runs after the insert, so a new channel is already counted. With 4 existing channels
            // and an empty program position it moves from 4 to 4.
            int nextPosition = computeTargetPosition();
            AppUtils.moveChannel(context, lastPosition, nextPosition);

            return null;
        }
    }
}
