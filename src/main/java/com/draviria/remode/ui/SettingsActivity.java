/*
 * Builds a settings list from one of two preference XML resources, chosen by premium status, and
 * routes every click or change back to this activity through the listener interfaces it
 * implements. Clicks open modal dialogs that write SharedPreferences, child-safety values or the
 * channel provider, or they start FragmentScreenActivity with a screen tag and a dimmed
 * background. onCreate also asks the data source for config, and the fetch callback marks menu
 * entries that have new content. Billing results arrive through onActivityResult and the billing
 * listener methods, and a banner ad follows the activity's pause, resume and destroy calls.
 */
package com.draviria.remode.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.ads.AdManager;
import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.billing.BillingListener;
import com.draviria.remode.billing.BillingManager;
import com.draviria.remode.data.FetchCallback;
import com.draviria.remode.data.RemoteDataSource;
import com.draviria.remode.model.BaseItem.DataType;
import com.draviria.remode.permission.PermissionCallback;
import com.draviria.remode.permission.PermissionManager;
import com.draviria.remode.phone.R;
import com.draviria.remode.provider.ChannelProvider;
import com.draviria.remode.util.AppUtils;
import com.draviria.remode.util.ChildSafety;
import com.google.android.gms.ads.AdView;

/**
 * The billing listener registration made in onCreate is undone in onDestroy.
 */
public class SettingsActivity extends PreferenceActivity implements OnPreferenceChangeListener, OnPreferenceClickListener, ActivityCompat.OnRequestPermissionsResultCallback, FetchCallback, BillingListener {
	
	/**
	 * The uri comes from the launching intent's data when the dialog is opened by extra. It is
	 * null when the dialog is opened from the list after the storage permission is granted.
	 */
	private Dialog createImportExportDialog(final Uri uri) {
		return new ImportExportDialog(this, R.style.DialogTheme, uri);
	}

    /**
     * These are kept as fields because onSuccess adds badges to them after the config fetch, which
     * reports back through a callback.
     */
    private Preference helpPreference;
    private Preference newsPreference;
    private Preference faqPreference;
    private Preference moreAppsPreference;
    /**
     * Looked up only for non-premium users, and may stay null if the loaded XML lacks that key.
     */
    private Preference removeAdsPreference;
    
    /**
     * Assigned just before fetchConfig in onCreate; addNewBadge dereferences it, so no badge can
     * be added before that point.
     */
    private RemoteDataSource remoteDataSource;
    
    /**
     * Marks a menu item only when the data source reports unseen items of the given type. API 11 and
     * later get an icon; older versions get a star appended to the title instead.
     */
    private void addNewBadge(Preference menuItem, DataType dataType) {
        if (remoteDataSource.hasNewData(dataType)) {
            if (AppUtils.getSdkVersion() >= 11) {
            	menuItem.setIcon(R.drawable.new_indicator_settings);
            } else {
            	menuItem.setTitle((String) menuItem.getTitle() + " \u2606");
            }
        }
    }
    
    /**
     * Set in setupAdBanner at the end of onCreate. onPause, onResume and onDestroy use it without
     * a null check, so the layout must contain R.id.adView.
     */
    private AdView adView;
    
    private void setupAdBanner() {
    	adView = (AdView) findViewById(R.id.adView);		
		AdManager.loadBanner(this, adView, AdPlacement.SETTINGS_SCREEN_BANNER);
    }
    
	/**
	 * Fills the summary from a format string resource using the version name. For premium users it
	 * marks the entry with an icon on API 11 and later, or adds a " PRO" title suffix on older
	 * versions, in the same way addNewBadge does.
	 */
	private void updateAboutPreference() {
		Preference aboutPreference = findPreference(getString(R.string.settings_key_about));
		aboutPreference.setSummary(getString(R.string.settings_fragment_about_summary, AppUtils.getAppVersionName(getApplicationContext())));
		aboutPreference.setOnPreferenceClickListener(this);
		if (BillingManager.getInstance(this).isPremium()) {
			if (AppUtils.getSdkVersion() >= 11) {
				aboutPreference.setIcon(R.drawable.pro_app_indicator_settings);
			} else {
				aboutPreference.setTitle((String) aboutPreference.getTitle() + " PRO");
			}
		}
	}

	/**
	 * Logs the attempt, then starts the purchase with this activity; the purchase flow's activity
	 * result is passed to BillingManager in onActivityResult.
	 */
	private void removeAds() {
		AnalyticsTracker.logInAppBilling();
		BillingManager.getInstance(this).purchase(this);	
	}

    /**
     * Pre-fills the numeric field with the stored PIN, turned into text by appending an empty
     * string, and sets both checkboxes from the stored flags. Cancel closes the dialog without
     * saving; confirm closes it and then saves the typed text and both checkbox states.
     */
    private Dialog createChildSafetyDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.child_safety_dialog_layout, null); 
        
        TextView title = (TextView)v.findViewById(R.id.dialog_title);
        title.setText(R.string.settings_child_safty_lock_dialog_title);
        
        TextView message = (TextView)v.findViewById(R.id.dialog_message);
        message.setText(R.string.settings_child_safty_lock_dialog_detail);

        final EditText input = (EditText)v.findViewById(R.id.dialog_edittext);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(ChildSafety.getPinCode(SettingsActivity.this) + "");
        
        final CheckBox preEnterCheckbox = (CheckBox)v.findViewById(R.id.pre_enter_checkbox);
        preEnterCheckbox.setChecked(ChildSafety.isPreEnter(this));
        
        final CheckBox postEnterCheckbox = (CheckBox)v.findViewById(R.id.post_enter_checkbox);
        postEnterCheckbox.setChecked(ChildSafety.isPostEnter(this));
        
        Button button = (Button)v.findViewById(R.id.dialog_cancel_button);
        button.setText(R.string.channel_timeour_dialog_cancel_button);
        button.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
               dialog.cancel();
            }
        });
        
        button = (Button)v.findViewById(R.id.dialog_confirm_button);
        button.setText(R.string.channel_timeour_dialog_confirm_button);
        button.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                dialog.cancel();
                ChildSafety.setPinCode(SettingsActivity.this, input.getText().toString());
                ChildSafety.setPreEnter(SettingsActivity.this, preEnterCheckbox.isChecked());
                ChildSafety.setPostEnter(SettingsActivity.this, postEnterCheckbox.isChecked());
            }
        });
        
        dialog.setContentView(v);
        return dialog;
    }
    
    /**
     * Each open method starts FragmentScreenActivity with a tag in "extra_fragment" that must
     * equal one of the strings in its dispatchFragment, or that activity finishes at once. Each
     * one also asks for the dimmed background.
     */
    private void openMoreApps() {
        Intent intent = new Intent(this, FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", "MoreAppsFragment");
        intent.putExtra("extra_dim_background", true);
        startActivity(intent);
    }
    
    private void openAbout() {
        Intent intent = new Intent(this, FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", "AboutFragment");
        intent.putExtra("extra_dim_background", true);
        startActivity(intent);
    }
    
    private void openHelp() {
        Intent intent = new Intent(this, FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", "HelpFragment");
        intent.putExtra("extra_dim_background", true);
        startActivity(intent);
    }
    
    private void openNews() {
        Intent intent = new Intent(this, FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", "NewsFragment");
        intent.putExtra("extra_dim_background", true);
        startActivity(intent);
    }
    
    private void openFaq() {
        Intent intent = new Intent(this, FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", "FAQFragment");
        intent.putExtra("extra_dim_background", true);
        startActivity(intent);
    }
	
	/**
	 * The assistant screens use the same launch pattern. None of these methods passes
	 * "extra_fragment_args", and dispatchFragment does not read it for these tags.
	 */
	private void openAssistantRegisterDevice() {
		Intent intent = new Intent(this, FragmentScreenActivity.class);
		intent.putExtra("extra_fragment", "AssistantRegisterDeviceFragment");
		intent.putExtra("extra_dim_background", true);
		startActivity(intent);
	}

	private void openAssistantRegisterUser() {
		Intent intent = new Intent(this, FragmentScreenActivity.class);
		intent.putExtra("extra_fragment", "AssistantRegisterUserFragment");
		intent.putExtra("extra_dim_background", true);
		startActivity(intent);
	}

    /**
     * Confirm dismisses the dialog and then deletes every row behind ChannelProvider.contentUri;
     * cancel leaves the data untouched.
     */
    private Dialog createDeleteChannelsDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.custom_dialog_layout, null); 
        
        TextView title = (TextView)v.findViewById(R.id.dialog_title);
        title.setText(R.string.settings_fragment_delete_channel_dialog_title);
        
        TextView message = (TextView)v.findViewById(R.id.dialog_message);
        message.setText(R.string.settings_fragment_delete_channel_dialog_text);
        
        Button button = (Button)v.findViewById(R.id.dialog_cancel_button);
        button.setText(R.string.settings_fragment_reject_button);
        button.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
               dialog.cancel();
            }
        });
        
        button = (Button)v.findViewById(R.id.dialog_confirm_button);
        button.setText(R.string.settings_fragment_delete_button);
        button.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                dialog.cancel();
                deleteAllChannels();
            }
        });
        
        dialog.setContentView(v);
        return dialog;
    }
    
    /**
     * Reads the current value, with the string resource as default, so the field shows that
     * default until something is saved. On confirm, text that is not an integer, including an
     * empty field, becomes 0, and Math.max then makes the resource value the minimum. With a
     * default of 30, typing 5 or nothing stores 30, while typing 60 stores 60.
     */
    private Dialog createCommandTimeoutDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The resource string must hold a plain integer, or Integer.valueOf throws
        // NumberFormatException here before the dialog is built.
        final int defaultTimeout = Integer.valueOf(getString(R.string.command_timeout));
        final String key = getString(R.string.settings_key_command_timeout);

        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.custom_edit_text_dialog, null); 
        
        TextView title = (TextView)v.findViewById(R.id.dialog_title);
        title.setText(R.string.settings_command_timeout_title);
        
        TextView message = (TextView)v.findViewById(R.id.dialog_message);
        message.setText(R.string.settings_command_timeout_detail);

        final EditText input = (EditText)v.findViewById(R.id.dialog_edittext);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(PreferenceManager.getDefaultSharedPreferences(this).getInt(key, defaultTimeout) + "");
        
        Button button = (Button)v.findViewById(R.id.dialog_cancel_button);
        button.setText(R.string.channel_timeour_dialog_cancel_button);
        button.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
               dialog.cancel();
            }
        });
        
        button = (Button)v.findViewById(R.id.dialog_confirm_button);
        button.setText(R.string.channel_timeour_dialog_confirm_button);
        button.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                dialog.cancel();
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                int enteredValue = 0;
                try {
                    enteredValue = Integer.valueOf(input.getText().toString());
                } catch (NumberFormatException ignorable) {}
                // The floor applies to every entry, so no value below the resource default can be
                // saved from this dialog.
                final int newTimeout = Math.max(enteredValue, defaultTimeout);
                final Editor editor = prefs.edit();
                editor.putInt(key, newTimeout);
                ((RemoteApplication) getApplication()).getRemoteController().setCommandTimeout(newTimeout);
                // The controller already holds the new value from the line above; commit then
                // writes the preference synchronously.
                editor.commit();
            }
        });        
        dialog.setContentView(v);
        
        return dialog;
    }

	/**
	 * Same flow as the command timeout dialog, but for the channel info timeout. Its default and
	 * floor come from R.string.info_command_timeout, and the value goes to setChannelTimeout.
	 * onPreferenceChange disables the entry that opens this dialog when the show-channel-info
	 * switch is turned off.
	 */
	private Dialog createSwitchChannelTimeoutDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        final int defaultTimeout = Integer.valueOf(getString(R.string.info_command_timeout));
        final String key = getString(R.string.settings_key_switch_channel_timeout);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.custom_edit_text_dialog, null); 
        
        TextView title = (TextView)v.findViewById(R.id.dialog_title);
        title.setText(R.string.settings_show_channel_info_timout_title);
        
        TextView message = (TextView)v.findViewById(R.id.dialog_message);
        message.setText(R.string.settings_show_channel_info_timout_detail);

        final EditText input = (EditText)v.findViewById(R.id.dialog_edittext);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(PreferenceManager.getDefaultSharedPreferences(this).getInt(key, defaultTimeout) + "");
        
        Button button = (Button)v.findViewById(R.id.dialog_cancel_button);
        button.setText(R.string.channel_timeour_dialog_cancel_button);
        button.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
               dialog.cancel();
            }
        });
        
        button = (Button)v.findViewById(R.id.dialog_confirm_button);
        button.setText(R.string.channel_timeour_dialog_confirm_button);
        button.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                dialog.cancel();
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                int enteredValue = 0;
                try {
                    enteredValue = Integer.valueOf(input.getText().toString());
                } catch (NumberFormatException ignorable) {}
                final int newTimeout = Math.max(enteredValue, defaultTimeout);
                final Editor editor = prefs.edit();
                editor.putInt(key, newTimeout);
                ((RemoteApplication) getApplication()).getRemoteController().setChannelTimeout(newTimeout);
                editor.commit();
            }
        });        
        dialog.setContentView(v);
        
        return dialog;
	}
    
    /**
     * Passes a null selection and null arguments, so the provider receives a delete with no
     * filter.
     */
    private void deleteAllChannels() {
        getContentResolver().delete(ChannelProvider.contentUri, null, null);
    }
    
    /**
     * Called by the data source after fetchConfig. Each of the four entries gets a badge only if
     * its type has new data. Help is tied to TYPE_VIDEO rather than a help-specific type.
     */
    @Override
    public void onSuccess() {
        addNewBadge(moreAppsPreference, DataType.TYPE_APP);
        addNewBadge(newsPreference, DataType.TYPE_NEWS);
        addNewBadge(helpPreference, DataType.TYPE_VIDEO);
        addNewBadge(faqPreference, DataType.TYPE_FAQ);
    }
    
    /**
     * On failure no badge is added, and the entries keep their plain titles and icons.
     */
    @Override
    public void onFailure() {}
    
    /**
     * BillingManager sees the result first, and the default handling runs only when it returns
     * false, so a result is not handled twice.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (!BillingManager.getInstance(this).handleActivityResult(requestCode, resultCode, data)) {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
	}

	/**
	 * Order matters here. The XML must be inflated before any findPreference call. The fields must
	 * be set before fetchConfig, whose callback adds badges to them. The ad view is looked up
	 * last.
	 */
	@Override
    protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.preference_list_content);

		TextView tv = (TextView) findViewById(R.id.dialog_title);
		tv.setText(R.string.main_control_panel_options);
		
		// Read once, and this decides which XML is loaded; a premium grant later does not reload
		// the list in this instance.
		final boolean isPro = BillingManager.getInstance(this).isPremium();
		
        BillingManager.getInstance(this).addListener(this);
		
		addPreferencesFromResource(isPro ? R.xml.preferences_pro : R.xml.preferences);

		// These lookups are dereferenced directly, so every one of these keys must exist in both
		// preferences and preferences_pro.
		findPreference(getString(R.string.settings_key_delete_all_channels)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.settings_key_switch_chanel)).setOnPreferenceChangeListener(this);
		findPreference(getString(R.string.settings_key_switch_channel_timeout)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.settings_key_child_safety_lock)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.settings_key_import_export_channel)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.settings_key_sync_watch)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.settings_key_alexa)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.settings_key_alexa_user)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.settings_key_command_timeout)).setOnPreferenceClickListener(this);
		 
        moreAppsPreference = findPreference(getString(R.string.settings_key_more_apps));
        moreAppsPreference.setOnPreferenceClickListener(this);
        
        helpPreference = findPreference(getString(R.string.settings_key_help));
        helpPreference.setOnPreferenceClickListener(this);
        
        newsPreference = findPreference(getString(R.string.settings_key_news));
        newsPreference.setOnPreferenceClickListener(this);
        
        faqPreference = findPreference(getString(R.string.settings_key_faq));
        faqPreference.setOnPreferenceClickListener(this);
                            
		// The remove-ads entry is wired only for non-premium users, and it is null-checked because
		// the loaded XML may not contain it.
		if (!isPro) {
			removeAdsPreference = findPreference(getString(R.string.settings_key_remove_ads));
			if (removeAdsPreference != null) {
				removeAdsPreference.setOnPreferenceClickListener(this);
			}
		}
		updateAboutPreference();
        
		Intent intent = getIntent();
		if (intent != null) {
			// A caller can open a dialog directly by naming it in "action_open_preference". The
			// match ignores case, and unknown names show nothing. The import/export path here
			// passes the intent's data uri and skips the storage permission request that the list
			// entry makes.
			if (intent.hasExtra("action_open_preference")) {
				String selectedPreference = intent.getExtras().getString(
						"action_open_preference");
				if (!TextUtils.isEmpty(selectedPreference)) {
					if ("preference_child_safety_dialog"
							.equalsIgnoreCase(selectedPreference)) {
						createChildSafetyDialog().show();
					} else if ("preference_import_export_dialog"
							.equalsIgnoreCase(selectedPreference)) {
						createImportExportDialog(intent.getData()).show();
					}
				}
			}
		}

		// The fetch starts only after all preference fields are set, because onSuccess uses them.
		remoteDataSource = ((RemoteApplication)getApplicationContext()).getRemoteDataSource();
		remoteDataSource.fetchConfig(this);
		
		setupAdBanner();
    }
	
	/**
	 * Destroys the banner and drops the billing listener before the superclass teardown runs.
	 */
	@Override
	protected void onDestroy() {
		adView.destroy();
        BillingManager.getInstance(this).removeListener(this);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
	  adView.pause();
	  super.onPause();
	}

	@Override
	protected void onResume() {
	  super.onResume();
	  adView.resume();
	}
	
	/**
	 * Enables the timeout entry only while the show-channel-info switch is on. Returning true lets
	 * the new value be saved.
	 */
	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		if (preference.getKey().equals(getString(R.string.settings_key_switch_chanel))) {
			boolean showChannelInfo = ((Boolean)newValue);
			findPreference(getString(R.string.settings_key_switch_channel_timeout)).setEnabled(showChannelInfo);
		}
		return true;
	}
	
	/**
	 * Compares the key against each string resource in turn and runs the matching action; an
	 * unmatched key does nothing. The method returns true for every key, marking the click as
	 * handled.
	 */
	@Override
	public boolean onPreferenceClick(final Preference preference) {
		final String key = preference.getKey();
		if (key.equals(getString(R.string.settings_key_delete_all_channels))) {
			createDeleteChannelsDialog().show();
		} else if (key.equals(getString(R.string.settings_key_switch_channel_timeout))) {
			createSwitchChannelTimeoutDialog().show();
		} else if (key.equals(getString(R.string.settings_key_import_export_channel))) {
			// Asks for write access to external storage with request code 123. The dialog opens
			// only when the grant arrives with that same code, and a denial does nothing.
			PermissionManager.getInstance().requestPermission(SettingsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 123, new PermissionCallback() {
				
				@Override
				public void onGranted(int requestCode) {
					if (123 == requestCode) {
						createImportExportDialog(null).show();
					}
				}
				
				@Override
				public void onDenied(int requestCode) {
				}
			});
		} else if (key.equals(getString(R.string.settings_key_child_safety_lock))) {
			createChildSafetyDialog().show();
		} else if (key.equals(getString(R.string.settings_key_about))) {
			openAbout();
		} else if (key.equals(getString(R.string.settings_key_more_apps))) {
			openMoreApps();
		} else if (key.equals(getString(R.string.settings_key_help))) {
		    openHelp();
		} else if (key.equals(getString(R.string.settings_key_news))) {
		    openNews();
		} else if (key.equals(getString(R.string.settings_key_faq))) {
		    openFaq();
		} else if (key.equals(getString(R.string.settings_key_remove_ads))) {
			removeAds();
		} else if (key.equals(getString(R.string.settings_key_sync_watch))) {
			// The sync-watch entry only closes settings.
			finish();
		} else if (key.equals(getString(R.string.settings_key_alexa))) {
			openAssistantRegisterDevice();
		} else if (key.equals(getString(R.string.settings_key_alexa_user))) {
			openAssistantRegisterUser();
		} else if (key.equals(getString(R.string.settings_key_command_timeout))) {
			createCommandTimeoutDialog().show();
		}
		return true;
	}

	/**
	 * PermissionManager sees the result first so it can run the PermissionCallback given in
	 * onPreferenceClick. The superclass handles the result only when the manager returns false.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (!PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Only the premium feature triggers anything. It starts TVRemoteActivity with NEW_TASK and
	 * CLEAR_TOP, which removes the activities above an existing instance in its task, including
	 * this one when it sits there.
	 */
	@Override
	public void onFeatureGranted(String featureId) {
		if ("feature_premium_app".equals(featureId)) {
			Intent intent = new Intent(this, TVRemoteActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * The remaining billing events are ignored on this screen.
	 */
	@Override
	public void onFeatureRevoked(String featureId) {
	}

	@Override
	public void onFeaturePurchased(String featureId) {
	}

	@Override
	public void onFeatureCleared(String featureId) {
	}
}
