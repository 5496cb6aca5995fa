/*
 * Connects to Play Billing on construction and, once connected, runs processPurchases, which
 * queries owned one-time purchases and feeds them through onPurchasesUpdated, the same entry the
 * store uses after a purchase flow. Each completed purchase goes to applyPayment, which posts it
 * for GlobalData.teamId; once the server accepts it, applyPayment consumes the purchase, reloads
 * GlobalData and tells the listener. initiatePurchaseFlow looks up product details before it
 * launches the store screen, and destroy ends the connection that the other calls rely on.
 */
package com.talvevik.beep.ui.billing;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.talvevik.beep.API;
import com.talvevik.beep.GlobalData;

import java.util.Collections;
import java.util.List;

/**
 * Play Billing for the team's plans, which are one-time products bought again to extend the
 * subscription. Every completed purchase goes to the server (applyPayment) for the current team,
 * which verifies it; only once the server accepts it is it consumed and the team info reloaded.
 * Nothing is granted here.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Callbacks to the owning screen: the setup result for the connection attempt, then one call
     * for each purchase the server accepts.
     */
    public interface BillingUpdatesListener {
        /**
         * Any response code but OK means billing is unavailable on this device.
         */
        void onBillingClientSetupFinished(BillingResult billingResult);

        /**
         * Purchases the server has accepted.
         */
        default void onPurchasesUpdated(List<Purchase> purchases) {
        }
    }

    private final Activity activity;
    private final BillingUpdatesListener listener;
    /**
     * Built with this object as its purchases listener, so store results from launchBillingFlow
     * land in onPurchasesUpdated.
     */
    private final BillingClient billingClient;

    public BillingManager(Activity activity, final BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Pending support is enabled for one-time products, so a purchase paid later arrives first
        // as PENDING and is sent to the server only once it turns PURCHASED.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The listener hears the result whatever its code, before any purchases are
                // processed.
                listener.onBillingClientSetupFinished(billingResult);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Picks up purchases still unconsumed from earlier sessions, for example ones
                    // the server rejected or ones that completed while the app was closed.
                    processPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * True only while the connection is up, so false before setup finishes, after a disconnect and
     * after destroy.
     */
    public boolean isBillingAvailable() {
        return billingClient.isReady();
    }

    /**
     * Opens the store's purchase screen for productId. Does nothing when billing is unavailable or
     * the store does not know the product.
     */
    public void initiatePurchaseFlow(String productId) {
        // A single INAPP product is queried, so a non-empty result holds that product first.
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> details) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
                    return;
                }
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(details.get(0))
                                        .build()))
                        .build();
                // The outcome comes back later through onPurchasesUpdated, not here.
                billingClient.launchBillingFlow(activity, flowParams);
            }
        });
    }

    /**
     * Sends the purchases the store holds and the server has not yet accepted.
     */
    public void processPurchases() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        // Query results take the same filter and server path as purchase-flow
                        // results; a purchase that has already been consumed no longer appears
                        // here.
                        onPurchasesUpdated(billingResult, purchases);
                    }
                });
    }

    /**
     * From the store after a purchase flow. Pending purchases wait until they complete.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed flow has a non-OK code, and purchases can be null, so both cases
        // end here without contacting the server.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                applyPayment(purchase);
            }
        }
    }

    private void applyPayment(final Purchase purchase) {
        // Only the first product id is sent, which matches flows launched here with one product;
        // the team is whatever GlobalData.teamId holds when this runs.
        API.service.applyPayment(GlobalData.teamId, purchase.getPackageName(),
                purchase.getProducts().get(0), purchase.getPurchaseToken())
                .enqueue(new API.APICallback<Object>() {
                    @Override
                    public void onOK(Object body) {
                        // Consuming after acceptance drops the purchase from later queries and
                        // lets the same plan be bought again.
                        billingClient.consumeAsync(
                                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                                new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult billingResult, String token) {
                                    }
                                });
                        // Reloads team data so the extended plan shows, without waiting for the
                        // consume to finish.
                        GlobalData.load();
                        // Each accepted purchase gives its own call with a one-element list.
                        listener.onPurchasesUpdated(Collections.singletonList(purchase));
                    }

                    @Override
                    public void onFAIL(String msg, String code) {
                        // The purchase stays unconsumed, so the next processPurchases sends it again.
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFINISH() {
                    }
                });
    }

    /**
     * Ends the connection opened in the constructor; isBillingAvailable then reports false.
     */
    public void destroy() {
        billingClient.endConnection();
    }
}
