// Stand-in for Google Play's billing service, which only the Play Store app provides: a Robolectric
// shadow of BillingClient.Builder whose build() returns an InMemoryBillingClient, so the module's own
// builder chain runs unchanged. Listed in robolectric.properties.
package com.android.billingclient.api;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder {

    @RealObject
    private BillingClient.Builder realBuilder;
    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return realBuilder;
    }

    @Implementation
    protected BillingClient build() {
        // Other builder settings are ignored; the real build() makes a client backed by the Play
        // Store app.
        return new InMemoryBillingClient(listener);
    }
}
