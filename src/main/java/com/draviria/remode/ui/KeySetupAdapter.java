/*
 * List adapter for choosing which device type (TV, cable box, hifi or media) sends each remote
 * key. Rows are either section headers or key rows with four radio buttons and a key label. A
 * radio is enabled only when the IR code store has an enabled profile for that device type with a
 * pattern for the key. Radio changes are written straight into the assignments map the adapter
 * holds, which getAssignments returns.
 */
package com.draviria.remode.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draviria.R;
import com.draviria.remode.BaseApplication;
import com.draviria.remode.config.payload.CachedIrStore;
import com.draviria.remode.config.payload.DeviceProfile;
import com.draviria.remode.device.DeviceType;
import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.device.KeyBindings.KeyBinding;
import com.draviria.remode.ui.views.CustomRadioButtonLayout;

import java.util.HashMap;
import java.util.List;

public class KeySetupAdapter extends ArrayAdapter<KeyBinding>
{
    private final Context context;
    private List<KeyBinding> items;
    /**
     * Edited in place by the radio listeners; the caller reads the chosen device per key back from
     * this same map.
     */
    private HashMap<RemoteKey, DeviceType> assignments;
    /**
     * The cast requires the IR controller's store to be a CachedIrStore.
     */
    private CachedIrStore codeStore;
    
    public KeySetupAdapter(Context context, int textViewResourceId, List<KeyBinding> objects,
            HashMap<RemoteKey, DeviceType> assignments)
    {
        super(context, textViewResourceId, objects);
        
        this.context = context;
        this.items = objects;
        this.assignments = assignments;
        
        // code store used to check which devices support a key
        codeStore = (CachedIrStore) ((BaseApplication)this.context.getApplicationContext()).
                getIrController().getProvider();
    }


    /**
     * Stores the key-to-device choice; put replaces any earlier choice for the same key.
     */
    private void assign(RemoteKey key, DeviceType device)
    {
        assignments.put(key, device);
    }

    /**
     * Checks the radio for the given device only when it is enabled; if the key is unsupported for
     * that device, no radio is checked.
     */
    private void checkRadio(ViewHolder holder, DeviceType assignment)
    {
        // make sure that only enabled profiles are selected
        RadioButton radio = null;
        switch (assignment)
        {
            case TV:
                radio = holder.tvRadio;
                break;
            case CABLE_BOX:
                radio = holder.cableRadio;
                break;
            case HIFI:
                radio = holder.hifiRadio;
                break;
            case MEDIA:
                radio = holder.mediaRadio;
                break;
        }
        
        if (radio != null && radio.isEnabled())
        {
            radio.setChecked(true);
        }
    }

    private void updateRadioStates(ViewHolder holder, RemoteKey key)
    {
        // enable/disable radio groups depending on code availability
        holder.tvRadio.setEnabled(isSupported(DeviceType.TV, key));
        holder.cableRadio.setEnabled(isSupported(DeviceType.CABLE_BOX, key));
        holder.hifiRadio.setEnabled(isSupported(DeviceType.HIFI, key));
        holder.mediaRadio.setEnabled(isSupported(DeviceType.MEDIA, key));
    }

    
    /**
     * True only when a profile exists for the device type, it is enabled and it has a pattern for
     * the key.
     */
    private boolean isSupported(DeviceType deviceType, RemoteKey key)
    {
        DeviceProfile profile = codeStore.getStore(deviceType);
        return ((profile != null) && profile.isEnabled() && profile.hasKeyPattern(key));
    }
    
    private View createRowView()
    {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The holder is stored as the row tag so recycled rows skip the lookups.
        View rowView = inflater.inflate(
                R.layout.list_item_ir_key_setup, null);
        
        ViewHolder holder = new ViewHolder();
        holder.sectionPanel = rowView.findViewById(R.id.section_panel);
        holder.buttonPanel = rowView.findViewById(R.id.button_panel);
        holder.sectionTitle = (TextView) rowView.findViewById(R.id.section_title);
        holder.checkboxPanel = (CustomRadioButtonLayout) rowView.findViewById(R.id.checkbox_panel);
        
        holder.tvRadio = (RadioButton) rowView.findViewById(R.id.radio_tv);
        holder.cableRadio = (RadioButton) rowView.findViewById(R.id.radio_cable);
        holder.hifiRadio = (RadioButton) rowView.findViewById(R.id.radio_hifi);
        holder.mediaRadio = (RadioButton) rowView.findViewById(R.id.radio_media);
        
        holder.keyImageButton = (ImageButton) rowView.findViewById(R.id.key_image_button);
        holder.keyStringButton = (Button) rowView.findViewById(R.id.key_string_button);
        
        rowView.setTag(holder);
        
        return rowView;
    }
    
    public HashMap<RemoteKey, DeviceType> getAssignments()
    {
        return assignments;
    }
    
    /**
     * Replacing the map redraws every row, so radios show the new assignments.
     */
    public void setAssignments(HashMap<RemoteKey, DeviceType> newAssignments)
    {
        this.assignments = newAssignments;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view;
        ViewHolder holder;

        if(convertView == null)
        {
            view = createRowView();
        }
        else
        {
            view = convertView;
        }
        
        holder = (ViewHolder) view.getTag();
        
        KeyBinding keyBinding = items.get(position);
        
        // Listeners are removed before the radios are cleared so that a recycled row's old
        // listener does not write an assignment for the key it showed before.
        holder.checkboxPanel.clearListeners();
        holder.checkboxPanel.clearChecked();
        
        // A nonzero count marks a header row; setText(int) reads it as a string resource id.
        if (keyBinding.count != 0)
        {
            // show header
            holder.sectionPanel.setVisibility(View.VISIBLE);
            holder.buttonPanel.setVisibility(View.GONE);
            holder.sectionTitle.setText(keyBinding.count);
        }
        else
        {
            final RemoteKey key = keyBinding.key;
            
            // show key assignment panel
            holder.sectionPanel.setVisibility(View.GONE);
            holder.buttonPanel.setVisibility(View.VISIBLE);
           
            updateRadioStates(holder, key);
            
            // initial state
            DeviceType assignment = assignments.get(key);
            if (!isSupported(assignment, key))
            {
                // default for checkbox
                assignment = DeviceType.TV;
            }
            
            // show according checkbox
            checkRadio(holder, assignment);

            // handle checkbox changes
            holder.checkboxPanel.addListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked)
                {
                    // determine which radio button is checked
                    DeviceType newAssignment = DeviceType.TV;
                    
                    int id = button.getId();
                    // The checked radio's id picks the device; any id other than cable, hifi or
                    // media means TV.
                    if (id == R.id.radio_cable)
                        newAssignment = DeviceType.CABLE_BOX;
                    else if (id == R.id.radio_hifi)
                        newAssignment = DeviceType.HIFI;
                    else if (id == R.id.radio_media)
                        newAssignment = DeviceType.MEDIA;
                    
                    // assign key to defined device
                    assign(key, newAssignment);
                }
            });
            
            // show key name next to buttons
            int iconId = key.getIconRes();
            // An icon takes precedence; without one the label is the key's string resource, and
            // failing that the enum constant name.
            if(iconId != 0)
            {
                holder.keyStringButton.setVisibility(View.GONE);
                holder.keyImageButton.setVisibility(View.VISIBLE);

                holder.keyImageButton.setImageResource(iconId);
                
            }
            else
            {
                int buttonStringId = key.getButtonRes();
                 
                holder.keyImageButton.setVisibility(View.GONE);
                holder.keyStringButton.setVisibility(View.VISIBLE);
                if (buttonStringId != 0)
                    holder.keyStringButton.setText(context.getString(buttonStringId));
                else
                    holder.keyStringButton.setText(key.name());
            }
        }
        
        return view;
    }
    
    private static class ViewHolder
    {
        View sectionPanel;
        View buttonPanel;
        TextView sectionTitle;
        
        RadioButton tvRadio;
        RadioButton cableRadio;
        RadioButton hifiRadio;
        RadioButton mediaRadio;
        
        CustomRadioButtonLayout checkboxPanel;
        ImageButton keyImageButton;
        Button keyStringButton;
    }
}
