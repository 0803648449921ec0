/*
 * Callbacks through which billing code reports premium feature changes, each call naming the
 * affected feature id.
 */
package com.draviria.remode.billing;

public interface BillingListener {

    void onFeatureGranted(String featureId);

    void onFeatureRevoked(String featureId);

    void onFeaturePurchased(String featureId);

    void onFeatureCleared(String featureId);
}
