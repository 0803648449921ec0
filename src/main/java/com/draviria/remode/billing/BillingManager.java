/*
 * Keeps one process-wide object that runs the in-app purchase of the premium feature and mirrors
 * its state as a boolean in the default shared preferences under "feature_premium_app". init()
 * builds the billing helper and starts setup. Once setup succeeds, it queries the inventory.
 * Inventory and purchase results save the flag, sync an account hash with the remote data source
 * and tell registered listeners. If no premium purchase is found, the remote source checks the
 * user's app type and answers through onResult, which saves and broadcasts that answer. Purchase
 * results reach listeners as granted or revoked, while inventory and remote results arrive as
 * purchased or cleared. The host activity must forward results to handleActivityResult for a
 * purchase flow to finish.
 */
package com.draviria.remode.billing;

import android.accounts.AccountsException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draviria.R;
import com.draviria.remode.BaseApplication;
import com.draviria.remode.data.AuthCallback;
import com.draviria.remode.data.RemoteDataSource;
import com.draviria.remode.exception.IabHelper;
import com.draviria.remode.exception.IabResult;
import com.draviria.remode.exception.Inventory;
import com.draviria.remode.exception.Purchase;
import com.draviria.remode.permission.PermissionCallback;
import com.draviria.remode.permission.PermissionManager;
import com.draviria.remode.util.AccountUtils;
import com.draviria.remode.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements AuthCallback {

	/**
	 * Created by the first getInstance call and kept for the life of the process, together with
	 * the Context passed in at that time.
	 */
	private static BillingManager instance;
	private Context context;
	private IabHelper billingHelper;
	private RemoteDataSource accountSync;
	private final List<BillingListener> listeners;
	/**
	 * Receives the outcome of launchPurchaseFlow and acts only while the helper is still set up
	 * and the result is not a failure.
	 */
	private IabHelper.PurchaseListener purchaseListener = new IabHelper.PurchaseListener() {
		@Override
		public void onPurchaseFinished(IabResult result, Purchase purchase) {
			boolean flag = false;
			String sku = null;
			if (billingHelper != null && !result.isFailure() && isPurchaseValid(purchase)) {
				// Only the premium SKU sets the flag. Any other successful purchase leaves flag
				// false and sku null, so listeners get onFeatureRevoked(null).
				if (purchase != null && "feature_premium_app".equals(purchase.getSku())) {
					savePremiumFlag(true);
					// With an Activity, the account sync waits for the GET_ACCOUNTS permission,
					// requested with code 133, and runs later in onGranted. Listeners are told
					// about the grant straight away, whether or not permission is given.
					if (context instanceof Activity) {
						PermissionManager.getInstance().requestPermission((Activity) context, "android.permission.GET_ACCOUNTS", 133, new PermissionCallback() {
							@Override
							public void onGranted(int requestCode) {
								// Ignores results for any other request code, since the same
								// callback type may serve other permission requests.
								if (133 == requestCode) {
									try {
										String identifier = AccountUtils.getAccountHash(context);
										accountSync.saveUserInfo(identifier, AppUtils.getAppType(context));
									} catch (AccountsException e) {
									}
								}
							}

							@Override
							public void onDenied(int requestCode) {
							}
						});
						flag = true;
						sku = "feature_premium_app";
					} else {
						flag = true;
						// Without an Activity, the account hash is read directly. If that throws
						// AccountsException, the sync is skipped, but listeners still receive the
						// grant.
						try {
							String identifier2 = AccountUtils.getAccountHash(context);
							accountSync.saveUserInfo(identifier2, AppUtils.getAppType(context));
							sku = "feature_premium_app";
							flag = true;
						} catch (AccountsException e2) {
							sku = "feature_premium_app";
						}
					}
				}
				notifyPremiumChanged(flag, sku);
			}
		}
	};
	/**
	 * Handles the inventory query that init starts once setup has succeeded.
	 */
	private IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			boolean isPremium = false;
			if (billingHelper != null && !result.isFailure()) {
				Purchase purchasePremium = inventory.getPurchase("feature_premium_app");
				isPremium = false | (purchasePremium != null && isPurchaseValid(purchasePremium));
				String premiumId = null;
				try {
					// If the hash lookup fails, premiumId stays null, and that null is still
					// passed to the remote source in either branch below.
					premiumId = AccountUtils.getAccountHash(context);
				} catch (AccountsException e) {
				}
				// Owning the premium purchase saves the flag, announces it as purchased and syncs
				// the account. Otherwise the remote source decides, and replies to this singleton
				// through onResult.
				if (isPremium) {
					savePremiumFlag(isPremium);
					notifyFeatureChanged(isPremium, "feature_premium_app");
					accountSync.saveUserInfo(premiumId, AppUtils.getAppType(context));
				} else {
					accountSync.checkUserAppType(premiumId, BillingManager.instance, AppUtils.getAppType(context));
				}
			}
		}
	};

	private BillingManager(Context context) {
		this.context = context;
		listeners = new ArrayList<>();
	}

	/**
	 * Creation is lazy and unsynchronized. Once the instance exists, the context argument of later
	 * calls is ignored.
	 */
	public static BillingManager getInstance(Context context) {
		if (instance == null) {
			instance = new BillingManager(context);
		}
		return instance;
	}

	// Every purchase is accepted without further verification.
	private boolean isPurchaseValid(Purchase purchase) {
		return true;
	}

	/**
	 * Does nothing when the flag is already set. Request code 12233 is the one that
	 * handleActivityResult will see for this flow. An IllegalStateException from the helper is
	 * swallowed, so the call then has no effect.
	 */
	public void purchase(Activity activity) {
		if (!isPremium()) {
			try {
				billingHelper.launchPurchaseFlow(activity, "feature_premium_app", 12233, this.purchaseListener, "");
			} catch (IllegalStateException ignore) {
			}
		}
	}

	public boolean isPremium() {
		// Reads only the saved flag, which defaults to false until an inventory, purchase or
		// remote result writes it.
		return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("feature_premium_app", false);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false when init has not run or after dispose, and otherwise whatever the helper
		// reports about handling the result.
		return this.billingHelper != null && this.billingHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void dispose() {
		if (this.billingHelper != null) {
			try {
				this.billingHelper.dispose();
			} catch (IllegalArgumentException e) {
			}
			// Cleared even if dispose throws, so a later init builds a fresh helper.
			this.billingHelper = null;
		}
	}

	/**
	 * Ignores a listener that is already registered. Registration, removal and notification all
	 * lock on the list.
	 */
	public void addListener(BillingListener listener) {
		synchronized (this.listeners) {
			if (!this.listeners.contains(listener)) {
				this.listeners.add(listener);
			}
		}
	}

	public void removeListener(BillingListener listener) {
		synchronized (this.listeners) {
			this.listeners.remove(listener);
		}
	}

	/**
	 * Builds the helper only once until dispose resets it. The store public key is rebuilt with
	 * XorCodec from two string resources.
	 */
	public void init() {
		if (this.billingHelper == null) {
			this.accountSync = ((BaseApplication) this.context.getApplicationContext()).getRemoteDataSource();
			String base64EncodedPublicKey = XorCodec.decode(this.context.getString(R.string.iap_app_key), this.context.getString(R.string.iap_key));
			this.billingHelper = new IabHelper(this.context, base64EncodedPublicKey);
			this.billingHelper.startSetup(new IabHelper.SetupListener() {
				@Override
				public void onSetupFinished(IabResult result) {
					// Checks the helper again because dispose may have run before the asynchronous
					// setup finished. A failed setup is reported as cleared.
					if (result.isSuccess() && BillingManager.this.billingHelper != null) {
						BillingManager.this.billingHelper.queryInventoryAsync(BillingManager.this.inventoryListener);
					} else {
						BillingManager.this.notifyFeatureChanged(false, "feature_premium_app");
					}
				}
			});
		}
	}

	/**
	 * Callbacks run while the list lock is held, so a listener must not add or remove listeners
	 * from inside a callback, or iteration fails.
	 */
	private void notifyPremiumChanged(boolean activated, String feature) {
		synchronized (this.listeners) {
			for (BillingListener listener : this.listeners) {
				if (activated) {
					listener.onFeatureGranted(feature);
				} else {
					listener.onFeatureRevoked(feature);
				}
			}
		}
	}

	private void notifyFeatureChanged(boolean isAvailable, final String feature) {
		synchronized (this.listeners) {
			for (BillingListener listener : this.listeners) {
				if (isAvailable) {
					listener.onFeaturePurchased(feature);
				} else {
					listener.onFeatureCleared(feature);
				}
			}
		}
	}

	@Override
	public void onResult(boolean succeeded) {
		savePremiumFlag(succeeded);
		notifyFeatureChanged(succeeded, "feature_premium_app");
	}

	@Override
	public void onSuccess() {
	}

	@Override
	public void onFailure() {
	}

	private void savePremiumFlag(boolean flag) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("feature_premium_app", flag);
		// commit writes synchronously, so isPremium sees the new value as soon as this returns.
		editor.commit();
	}
}
