/*
 * Picks a channel icon for the target fragment, which is cast to NewChannelFragment, either from
 * web image search results or from the device gallery. onAttach reads and trims the
 * extra_search_term argument, and onCreateView puts it in the text field and searches at once.
 * Enter runs the search again through SearchManager. onResults fills or updates the grid. Tapping
 * a result sends its URL, a gallery pick sends a scaled bitmap, and both paths close the fragment
 * by popping the back stack.
 */
package com.draviria.remode.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.model.ImageResult;
import com.draviria.remode.phone.R;
import com.draviria.remode.provider.SearchCallback;
import com.draviria.remode.provider.SearchManager;
import com.draviria.remode.ui.ImageSearchAdapter;
import com.draviria.remode.util.AppUtils;
import com.draviria.remode.util.ImageLoader;

import java.util.List;

public class ImageSearchFragment extends Fragment implements View.OnClickListener , AdapterView.OnItemClickListener, SearchCallback {

    /**
     * Matched in onActivityResult to recognise the gallery pick.
     */
    private static final int GALLERY_REQUEST_CODE = 123;

    /**
     * Set to the application context in onAttach, replacing any value passed to the constructor.
     */
    private Context context;
    private GridView resultGrid;
    private Button openGalleryButton;
    private EditText searchEditText;
    private TextView engineText;
    private View resultPanel;
    private List<ImageResult> imageResults;
    private String searchTerm;

    public ImageSearchFragment() {

    }
    public ImageSearchFragment(Context context) {
        this.context = context;
    }

    /**
     * Only the gallery button uses this listener, so any click opens a picker for any image type.
     */
    public void onClick(View v) {
        Intent intent = new Intent();
        //getting all types of pictures
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_serach, container, false);
        resultPanel = view.findViewById(R.id.search_result_panel);
        resultGrid = (GridView)view.findViewById(R.id.search_result_grid);
        resultGrid.setOnItemClickListener(this);
        openGalleryButton = (Button) view.findViewById(R.id.open_gallery_button);
        openGalleryButton.setOnClickListener(this);
        searchEditText = (EditText)view.findViewById(R.id.search_edit_text);
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes the Enter key-down. Other keys, and all key-up events,
                // fall through to default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            performSearch();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        // searchTerm is null without arguments. setText(null) then leaves the field empty, and the
        // search call below does nothing.
        searchEditText.setText(searchTerm);
        engineText = (TextView) view.findViewById(R.id.image_websearch_engine_text);
        performSearch();
        return view;
    }

    /**
     * position indexes imageResults, the same list given to the adapter in onResults.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ImageResult image = imageResults.get(position);
        NewChannelFragment fragment = (NewChannelFragment)getTargetFragment();
        fragment.setIconUrl(image.getImageURL());
        closeSearch();
    }

    public void onNoResults() {
        // Nothing here
    }

    public void onResults(List<ImageResult> results, String engine) {

        // Null results, or results arriving after the fragment is removed, are ignored, and the
        // previous list stays.
        if(results != null && isAdded()){
            imageResults = results;

            // The first results create the adapter with the application context. Later ones
            // replace its items, and invalidateViews redraws the visible cells.
            ImageSearchAdapter adapter = (ImageSearchAdapter) resultGrid.getAdapter();
            if(adapter == null){
                resultGrid.setAdapter(new ImageSearchAdapter(context.getApplicationContext(), imageResults));
            }else{
                adapter.setItems(imageResults);
                resultGrid.invalidateViews();
            }
            // The attribution line is set only for a non-empty engine name. Otherwise the earlier
            // text stays.
            if(!TextUtils.isEmpty(engine)){
                String attributionText = getString(R.string.image_search_engine, engine);
                engineText.setText(attributionText);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case GALLERY_REQUEST_CODE:
                //the request code set before in onClick
                if(resultCode == Activity.RESULT_OK){
                    //here we will handle the result of our intent
                    //getting uri of image
                    Uri pathToImage = data.getData();
                    if(pathToImage != null){
                        try {
                            //converting it into bitmap
                            Bitmap bitmapImage = MediaStore.Images.Media.getBitmap(context.getContentResolver(), pathToImage);
                            // The picked bitmap is scaled by ImageLoader before it is handed to
                            // the target fragment.
                            bitmapImage = ImageLoader.scaleToImageSize(context, bitmapImage);
                            NewChannelFragment fragment = (NewChannelFragment)getTargetFragment();
                            fragment.setIconBitmap(bitmapImage);
                        } catch (Exception ex) {

                        } catch (OutOfMemoryError error) {

                        }
                    }
            }
        }
        // Runs for every request code and result, including a cancelled pick, so returning from
        // the gallery always closes this screen.
        closeSearch();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
        Bundle bundle = getArguments();
        if(bundle != null) {
            // The term is trimmed once here, before onCreateView shows and searches it.
            searchTerm = bundle.getString("extra_search_term").trim();
        }
    }

    /**
     * Searches the field's current text, not searchTerm, so the user's edits count. Empty text
     * does nothing. Old results are cleared and redrawn before the request, so the grid stays
     * empty until onResults arrives.
     */
    private void performSearch(){
        String term = searchEditText.getText().toString();
        if(!TextUtils.isEmpty(term)) {
            searchEditText.clearFocus();
            ImageSearchAdapter adapter = (ImageSearchAdapter)resultGrid.getAdapter();
            if(adapter != null){
                adapter.setItems(null);
                resultGrid.invalidateViews();
            }
            AppUtils.hideKeyboard(context, searchEditText);
            AnalyticsTracker.logChannelIconSearch();
            SearchManager.getInstance(getActivity().getApplicationContext()).search(term, this);
        }
    }

    /**
     * Pops the top entry of the activity's support fragment back stack.
     */
    private void closeSearch(){
        getActivity().getSupportFragmentManager().popBackStack();
    }

}
