package com.talvevik.beep.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.talvevik.beep.API;
import com.talvevik.beep.GlobalData;
import com.talvevik.beep.R;
import com.talvevik.beep.model.BillingResp;
import com.talvevik.beep.ui.billing.BillingManager;
import com.talvevik.beep.util.Util;

import java.util.List;

/**
 * The team's plans and subscription state. A tapped plan opens the store's purchase flow;
 * BillingManager sends each completed purchase to the server, after which the state is loaded
 * again. When billing is unavailable the screen says so and a tap only repeats the message.
 */
public class PaymentActivity extends AppCompatActivity {
    private BillingManager billingManager;
    private TextView stateView;
    private View unavailableView;
    private ViewGroup planContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment);
        Util.setBackButtonActionBar(this, getSupportActionBar(), getString(R.string.drawer_payment));

        stateView = findViewById(R.id.state);
        unavailableView = findViewById(R.id.billing_unavailable);
        planContainer = findViewById(R.id.plan_container);

        billingManager = new BillingManager(this, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished(BillingResult billingResult) {
                unavailableView.setVisibility(
                        billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                Toast.makeText(PaymentActivity.this, getString(R.string.payment_completed), Toast.LENGTH_SHORT).show();
                load();
            }
        });

        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        billingManager.processPurchases();
    }

    @Override
    protected void onDestroy() {
        billingManager.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void load() {
        final Dialog dialog = Util.createLoadingDialog(this);
        dialog.show();
        API.service.listBilling(GlobalData.teamId).enqueue(new API.APICallback<BillingResp>() {
            @Override
            public void onOK(BillingResp resp) {
                setPlans(resp);
            }

            @Override
            public void onFAIL(String msg, String code) {
                Toast.makeText(PaymentActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFINISH() {
                Util.dismissDialog(PaymentActivity.this, dialog);
            }
        });
    }

    /**
     * A subscription whose end has passed shows as the free plan.
     */
    private void setPlans(BillingResp resp) {
        if (resp.subscription != null && resp.subscription.isAfterNow()) {
            stateView.setText(String.format(getString(R.string.payment_state_subscribed),
                    GlobalData.formatMediumDate(resp.subscription)));
        } else {
            stateView.setText(getString(R.string.payment_state_free));
        }

        planContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final BillingResp.Plan plan : resp.items) {
            View row = inflater.inflate(R.layout.payment_plan_row, planContainer, false);
            ((TextView) row.findViewById(R.id.name)).setText(plan.name);
            ((TextView) row.findViewById(R.id.price)).setText(plan.price);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buy(plan);
                }
            });
            planContainer.addView(row);
        }
    }

    private void buy(BillingResp.Plan plan) {
        if (billingManager.isBillingAvailable()) {
            billingManager.initiatePurchaseFlow(plan.sku);
        } else {
            Toast.makeText(this, getString(R.string.payment_billing_unavailable), Toast.LENGTH_LONG).show();
        }
    }
}
