/*
 * Exercises PaymentActivity as it is reached from MainActivity: a free team at its item limit is
 * sent there from the add button, and the drawer's payment row opens it directly. Without a store,
 * the plans still list with their prices and buying only shows the unavailable message. A purchase
 * is delivered by calling onPurchasesUpdated on the activity's private BillingManager, after which
 * both screens show the team as premium.
 */
package com.talvevik.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.talvevik.beep.server.BeepServer;
import com.talvevik.beep.ui.BarcodeScanActivity;
import com.talvevik.beep.ui.MainActivity;
import com.talvevik.beep.ui.PaymentActivity;
import com.talvevik.beep.ui.billing.BillingManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * No store answers here, so Play Billing's setup fails; a purchase reaches BillingManager only when
 * a test hands it one, as the store's purchase flow would.
 */
public class PaymentTest extends AppTestBase {
	@Test
	public void aFreeTeamAtItsLimitIsSentToPaymentAndAPurchaseLiftsTheLimit() throws Exception {
		int[] ids = signedInWithTeam("Kitchen");
		// With a free limit of one, the single Milk item already fills the team.
		BeepServer.setFreeMaxCount(1);
		BeepServer.addItem(ids[1], BeepServer.addCategory(ids[1], "Fridge", 3), "Milk", "1", "2030-01-01");
		MainActivity main = launch(MainActivity.class);
		waitFor(() -> screenText(main).contains("Milk"));

		// At the limit, the add button asks first, and the dialog's positive button leads to
		// payment.
		main.findViewById(R.id.fab).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PaymentActivity pay = next(main);
		// Each plan reads as its name, a newline, then its price.
		waitFor(() -> screenText(pay).contains("Premium, 6 months\n$14.99"));
		assertTrue(screenText(pay).contains("Free plan"));

		// Reached by reflection because the store's purchase flow would normally call
		// onPurchasesUpdated itself.
		BillingManager billing = ReflectionHelpers.getField(pay, "billingManager");
		// An OK result carrying one purchase of the six-month product, built from the same JSON
		// form the store returns.
		billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
				Collections.singletonList(new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.talvevik.beep\","
						+ "\"productId\":\"beep_premium_6m\",\"purchaseToken\":\"tok-1\",\"purchaseState\":1}", "sig")));
		// Premium until takes the place of Free plan once the server has recorded the purchase.
		waitFor(() -> screenText(pay).contains("Premium until"));
		// The team info was reloaded too: the team is no longer free, so adding goes on to scanning.
		waitFor(() -> !screenText(main).contains(main.getString(R.string.loading)));
		main.findViewById(R.id.fab).performClick();
		assertEquals(BarcodeScanActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutBillingTheDrawersPaymentListsThePlansAndBuyingShowsTheMessage() {
		signedInWithTeam("Kitchen");
		MainActivity main = launch(MainActivity.class);
		// The drawer's payment row opens the screen even while the team still has room.
		main.findViewById(R.id.payment).performClick();
		PaymentActivity pay = next(main);
		waitFor(() -> screenText(pay).contains("Premium, 1 month\n$2.99"));
		// Billing setup failed, so the unavailable message shows alongside the plan list.
		assertTrue(screenText(pay).contains(pay.getString(R.string.payment_billing_unavailable)));

		((ViewGroup) pay.findViewById(R.id.plan_container)).getChildAt(0).performClick();
		idle();
		// Tapping the first plan only toasts the message, and the plan stays Free.
		assertEquals(pay.getString(R.string.payment_billing_unavailable), ShadowToast.getTextOfLatestToast());
		assertTrue(screenText(pay).contains("Free plan"));
	}
}
