/*
 * Looks up the privacy policy URL: a string resource names the config key, and the application's
 * remote data source returns that key's value.
 */
package com.draviria.remode.policy;

import android.content.Context;

import com.draviria.R;
import com.draviria.remode.BaseApplication;

public class PrivacyPolicy {

    public static String getPolicyUrl(Context context) {
        String policyConstant = context.getString(R.string.privacy_policy_backend_constant);
        return ((BaseApplication) context.getApplicationContext()).getRemoteDataSource().getConfigString(policyConstant);
    }
}
