/*
 * Main screen: shows the current team's items in a list, filtered by a category picked from a
 * navigation drawer, and opens other screens for adding items, inviting members, searching,
 * settings and payment. Data arrives through a handler registered with GlobalData in onStart and
 * removed in onStop. onSTART shows a loading title. onOK stores the response and the items grouped
 * by category id, then chains popups: a team upgrade dialog, a notice web page shown once per URL,
 * and then a coupon dialog. onEND rebuilds the drawer rows and reapplies the selected category.
 * groupId is the shared selection state, where null means all items.
 */
package com.talvevik.beep.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingResult;
import com.talvevik.beep.API;
import com.talvevik.beep.BuildConfig;
import com.talvevik.beep.Config;
import com.talvevik.beep.GlobalData;
import com.talvevik.beep.PrefKeys;
import com.talvevik.beep.R;
import com.talvevik.beep.model.Item;
import com.talvevik.beep.model.TeamInfoResp;
import com.talvevik.beep.model.VersionResp;
import com.talvevik.beep.ui.adapter.ItemAdapter;
import com.talvevik.beep.ui.billing.BillingManager;
import com.talvevik.beep.util.InviteCode;
import com.talvevik.beep.util.SharePopup;
import com.talvevik.beep.util.UploadDialog;
import com.talvevik.beep.util.Util;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class MainActivity extends AppCompatActivity {
    public final static String TAG = MainActivity.class.getName();
    /**
     * Latest team info from GlobalData; null until the first successful load, which is why most
     * readers below check it first.
     */
    private TeamInfoResp resp;
    /**
     * Selected category id; null means the "all items" view, and setCategoryId resets it to null
     * when the id is no longer among the categories.
     */
    private Integer groupId;
    private NavigationView navigationView;
    /**
     * Maps each category id to its drawer row, with the null key holding the "all" row; filled by
     * setDrawerMenus and read by updateCategorySelected to find the row to highlight.
     */
    private HashMap<Integer, View> categoryViews;
    private DrawerLayout drawerLayout;
    private ItemAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyView;
    private BillingManager billingManager;
    /**
     * Items grouped by category id, as handed over by GlobalData alongside resp.
     */
    private HashMap<Integer, List<Item>> itemsByGroup;
    /**
     * Callbacks GlobalData invokes around each load; they are attached only between onStart and
     * onStop.
     */
    private GlobalData.TeamInfoHandler handler = new GlobalData.TeamInfoHandler() {
        @Override
        public void onSTART() {
            MainActivity.this.getSupportActionBar().setTitle(
                    MainActivity.this.getString(R.string.loading));
        }

        @Override
        public void onEND() {
            // Ends the pull-to-refresh spinner started from onRefresh.
            MainActivity.this.swipeRefreshLayout.setRefreshing(false);

            // The drawer is rebuilt before setCategoryId so categoryViews already holds the new
            // rows when the highlight is applied.
            MainActivity.this.setDrawerMenus();
            MainActivity.this.setCategoryId(MainActivity.this.groupId);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onOK(TeamInfoResp resp, HashMap<Integer, List<Item>> itemsByGroup) {
            MainActivity.this.resp = resp;
            MainActivity.this.itemsByGroup = itemsByGroup;

            // The empty view follows the team's total item count, not the selected category, so an
            // empty category still shows the list.
            if (resp.items.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }

            // The payment entry in the drawer is hidden for enterprise teams and shown otherwise.
            navigationView.findViewById(R.id.payment).setVisibility(
                    resp == null || resp.enterprise == null ? View.VISIBLE : View.GONE);

            // For a version 1 team, the server is asked to move the team to Config.teamVersion and
            // data reloads on success; failures are ignored silently.
            if (resp.team.version.equals(1)) { // Old Team
                API.service.editTeamVersion(GlobalData.teamId, Config.teamVersion).enqueue(new API.APICallback<Object>() {
                    @Override
                    public void onOK(Object ignored) {
                        GlobalData.load();
                    }

                    @Override
                    public void onFAIL(String ignored1, String ignored2) {
                    }

                    @Override
                    public void onFINISH() {
                    }
                });

                // The explanation dialog appears right away, without waiting for the upgrade
                // request, and its confirm button opens CategoryActivity.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getString(R.string.main_team_v1_popup_title))
                        .setMessage(getString(R.string.main_team_v1_popup_content))
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.startActivity(
                                        new Intent(MainActivity.this, CategoryActivity.class));
                                dialog.dismiss();
                            }
                        }).show();
            }

            // The notice page shows once per distinct URL: the preference key is the prefix plus
            // the MD5 of the URL, or the raw URL if hashing returns null. A new URL gives a new
            // key, which defaults to true and shows again.
            if (resp.notice_url != null) {
                String hash = Util.md5(resp.notice_url);
                if (hash == null) hash = resp.notice_url;

                if (Prefs.getBoolean(PrefKeys.BILLING_POPUP_SHOW + hash, true)) {
                    // The popup takes at least 98% of the visible frame; a 1080x2000 frame gives a
                    // minimum of 1058x1960 pixels after truncation.
                    Rect rect = new Rect();
                    MainActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    View popupView = inflater.inflate(R.layout.notice_popup, null);
                    popupView.setMinimumWidth((int) (rect.width() * 0.98f));
                    popupView.setMinimumHeight((int) (rect.height() * 0.98f));

                    WebView webView = popupView.findViewById(R.id.webview);
                    webView.loadUrl(resp.notice_url);

                    // Copied into an effectively final local so the dismiss listener can capture
                    // it.
                    String finalHash = hash;
                    final Dialog dialog = new AlertDialog.Builder(MainActivity.this).setView(popupView)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    Log.i("MainActivity", "Dismiss billing popup");
                                    // Recorded only on dismiss, so the notice keeps reappearing
                                    // until the user closes it with the button.
                                    Prefs.putBoolean(PrefKeys.BILLING_POPUP_SHOW + finalHash, false);
                                    // The coupon popup is chained after the notice closes so the
                                    // two dialogs never stack; every branch here ends in
                                    // showCouponPopup, either now or on dismiss.
                                    MainActivity.this.showCouponPopup();
                                }
                            }).create();

                    popupView.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dialog.isShowing()) dialog.dismiss();
                        }
                    });

                    // With cancel and outside touch disabled, the button below is the only way to
                    // close the dialog and set the flag.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    MainActivity.this.showCouponPopup();
                }
            } else {
                MainActivity.this.showCouponPopup();
            }
        }

        @Override
        public void onFAIL(String reason, String code) {
            Toast.makeText(MainActivity.this, reason, Toast.LENGTH_SHORT).show();
            // The failure reason is shown as a toast, and the error code goes to
            // GlobalData.handleErrorCode for any code-specific handling.
            GlobalData.handleErrorCode(MainActivity.this, code);
        }
    };

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (!isGranted) {
                    Toast.makeText(this, "FCM can't post notifications without POST_NOTIFICATIONS permission",
                            Toast.LENGTH_LONG).show();
                }
            });

    @Override
    protected void onStart() {
        super.onStart();
        // Registration pairs with unregisterHandler in onStop, so load callbacks touch this
        // activity's views only while it is visible.
        GlobalData.registerHandler(handler);

        // The push token is fetched on every start and sent to the server; a failed fetch is
        // logged and skipped without retrying.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        Log.d(TAG, "Push token received");
                        API.registerFcmToken(token);
                    }
                });

        askNotificationPermission();
    }

    /**
     * On API 33 and above, asks for notification permission only when it is not granted and no
     * rationale is called for; when a rationale should be shown, nothing is requested. Below 33
     * nothing happens.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Push enabled");
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                Log.d(TAG, "try to enable push");
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalData.unregisterHandler(handler);
    }

    /**
     * Offers only the first promo in the list. Closing the dialog, which only its button can do,
     * applies the coupon: a progress dialog runs while the request is made, completing and
     * reloading data on success, or closing with a toast of the reason on failure. Expects resp to
     * be set, as it is when called from onOK.
     */
    private void showCouponPopup() {
        if (this.resp.promos != null && this.resp.promos.size() > 0) {
            final TeamInfoResp.Coupon c = this.resp.promos.get(0);

            LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
            View popupView = inflater.inflate(R.layout.coupon_popup, null);
            ((TextView) popupView.findViewById(R.id.title)).setText(c.title);
            ((TextView) popupView.findViewById(R.id.desc)).setText(c.description);

            final Dialog dialog = new AlertDialog.Builder(this).setView(popupView)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            final UploadDialog d = new UploadDialog(
                                    MainActivity.this,
                                    MainActivity.this.getString(R.string.main_coupon_applying),
                                    MainActivity.this.getString(R.string.main_coupon_completed));
                            d.show();

                            API.service.useCoupon(GlobalData.teamId, c.id).enqueue(
                                    new API.APICallback<Object>() {
                                        @Override
                                        public void onOK(Object ignored) {
                                            d.complete();
                                            GlobalData.load();
                                        }

                                        @Override
                                        public void onFAIL(String reason, String ignored) {
                                            d.dismiss();
                                            Toast.makeText(MainActivity.this, reason, Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onFINISH() {
                                        }
                                    });
                        }
                    }).create();

            popupView.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing()) dialog.dismiss();
                }
            });

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Stores the selection, refreshes the drawer highlight, then fills the list. Without data it
     * shows a loading title and an empty list. A matching category shows its items under its name.
     * Any other id, including null, falls back to all items titled with the team name or a generic
     * label, and groupId is reset to null.
     */
    private void setCategoryId(Integer categoryId) {
        this.groupId = categoryId;
        updateCategorySelected();

        if (this.resp == null) {
            getSupportActionBar().setTitle(getString(R.string.loading));
            adapter.setItems(null, null, ItemAdapter.BannerType.NONE);
        } else {
            if (categoryId != null) {
                // Linear scan, so the first category with an equal id wins.
                for (TeamInfoResp.Category category : resp.categories) {
                    if (category.id.equals(categoryId)) {
                        getSupportActionBar().setTitle(category.name);
                        adapter.setItems(itemsByGroup.get(categoryId), resp.categories, getBannerType());
                        return;
                    }
                }
            }

            this.groupId = null;
            String title = this.resp.team.name != null ? this.resp.team.name :
                    getString(R.string.all_items);
            getSupportActionBar().setTitle(title);
            adapter.setItems(resp.items, resp.categories, getBannerType());
        }
    }

    /**
     * Checks run in order: no data or an enterprise team gives no banner; a paid team with 7 or
     * fewer days left gets the renew banner; an unpaid team with no or expired subscription gets a
     * random banner. Because remainDays can be negative, a paid team that expired 10 days ago
     * (-10) or has no end date (-1) also gets the renew banner.
     */
    private ItemAdapter.BannerType getBannerType() {
        if (resp == null || resp.team == null)
            return ItemAdapter.BannerType.NONE;
        if (isEnterprise())
            return ItemAdapter.BannerType.NONE;
        if (resp.team.paid && remainDays() <= 7)
            return ItemAdapter.BannerType.RENEW;
        if (resp.team.subscription == null || resp.team.subscription.isBefore(DateTime.now()))
            return randomBannerType();
        return ItemAdapter.BannerType.NONE;
    }

    /**
     * When the checked package is installed, the first banner type is always chosen; otherwise it
     * is a coin flip with a new Random each call, so the banner can change on every setCategoryId.
     */
    private ItemAdapter.BannerType randomBannerType() {
        if (Util.isPackageInstalled("com.talvevik.boxhero", this)) {
            return ItemAdapter.BannerType.BEEP;
        } else {
            Random random = new Random();
            if (random.nextBoolean()) {
                return ItemAdapter.BannerType.BEEP;
            } else {
                return ItemAdapter.BannerType.BOXHERO;
            }
        }
    }

    /**
     * Whole days from now to the subscription end, with partial days truncated: 36 hours ahead
     * gives 1. Returns -1 when there is no end date.
     */
    private int remainDays() {
        if (resp == null || resp.team == null || resp.team.subscription == null) return -1;
        return Days.daysBetween(DateTime.now(), resp.team.subscription).getDays();
    }

    private boolean isEnterprise() {
        return resp != null && resp.enterprise != null;
    }

    /**
     * Wires the toolbar, drawer entries, add button, list, refresh and empty-state buttons, then
     * starts the invite join, version check, first data load and billing setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        // The home button shows a menu icon and opens the drawer (see onOptionsItemSelected)
        // instead of navigating up.
        actionBar.setHomeAsUpIndicator(Util.getActionbarIcon(this, MaterialIcons.md_menu));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        drawerLayout = findViewById(R.id.drawer_layout);

        // NavigationView
        navigationView = findViewById(R.id.navigation_view);
        navigationView.findViewById(R.id.team_selection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.startActivity(new Intent(MainActivity.this, TeamActivity.class));
            }
        });
        navigationView.findViewById(R.id.edit_category).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.startActivity(new Intent(MainActivity.this, CategoryActivity.class));
            }
        });
        navigationView.findViewById(R.id.payment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.startActivity(new Intent(MainActivity.this, PaymentActivity.class));
            }
        });
        navigationView.findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });
        navigationView.findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help entry does nothing until a load has supplied a docs URL.
                if (resp != null && resp.docs_url != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(resp.docs_url));
                    MainActivity.this.startActivity(i);
                }
            }
        });

        // FloatingActionButton
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setImageDrawable(new IconDrawable(this, MaterialIcons.md_add)
                .color(Color.WHITE)
                .actionBarSize());
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addItem();
            }
        });

        // Recycler View
        adapter = new ItemAdapter(this);
        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Swipe Refresh layout
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // A pull triggers a reload; the spinner is stopped by the handler's onEND.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                GlobalData.load();
            }
        });

        this.emptyView = findViewById(R.id.empty_view);
        // Hidden until onOK decides from the item count, so it does not flash during the first
        // load.
        this.emptyView.setVisibility(View.GONE);
        findViewById(R.id.empty_add_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addItem();
            }
        });
        findViewById(R.id.empty_add_member).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addMember();
            }
        });

        // Tries to join a team with a previously saved invite code.
        InviteCode.joinWithSavedCode(this);

        // The version check runs asynchronously and independently of the data load below.
        this.checkVersionCode();

        GlobalData.load();

        // The setup callback is empty; purchases are handled in onResume through processPurchases.
        billingManager = new BillingManager(this, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished(BillingResult billingResult) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pending purchases are processed on every resume, including after returning from other
        // screens.
        if (billingManager != null)
            billingManager.processPurchases();
    }

    @Override
    protected void onDestroy() {
        // The billing manager is released before super.onDestroy.
        if (billingManager != null)
            billingManager.destroy();
        super.onDestroy();
    }

    private void checkVersionCode() {
        int versionCode = BuildConfig.VERSION_CODE;
        Log.d("Version Code", String.format("Version code : %d", versionCode));

        API.service.version()
                .enqueue(new API.APICallback<VersionResp>() {
                    @Override
                    public void onOK(VersionResp resp) {
                        // Only a server value above this build's version code forces the update
                        // dialog. Failed requests are ignored, so the app keeps running without the
                        // check.
                        if (resp.android <= BuildConfig.VERSION_CODE) return;

                        // Both buttons finish the activity: the positive button opens the store
                        // page through the market scheme and falls back to the web store page when
                        // no app handles that scheme.
                        new MaterialDialog.Builder(MainActivity.this)
                                .title(getString(R.string.main_force_update_title))
                                .content(getString(R.string.main_force_update_desc))
                                .positiveText(getString(R.string.main_force_update_ok))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        final String appPackageName = getPackageName();
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                    "market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                    "https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                        MainActivity.this.finish();
                                    }
                                }).negativeText(getString(R.string.main_force_update_exit))
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        MainActivity.this.finish();
                                    }
                                }).show();
                    }

                    @Override
                    public void onFAIL(String ignored1, String ignored2) {
                    }

                    @Override
                    public void onFINISH() {
                    }
                });
    }

    /**
     * Selected rows get the highlight background, a 10dp green dot and white text; others get a
     * transparent background, no dot and grey text.
     */
    private void setCategorySelected(View row, boolean selected) {
        TextView title = row.findViewById(R.id.title);
        ImageView circle = row.findViewById(R.id.circle);
        if (selected) {
            row.setBackgroundColor(ContextCompat.getColor(this, R.color.category_selected_bg));
            circle.setImageDrawable(new IconDrawable(this, MaterialIcons.md_brightness_1)
                    .color(ContextCompat.getColor(this, R.color.green))
                    .sizeDp(10));
            title.setTextColor(Color.WHITE);
        } else {
            row.setBackgroundColor(Color.TRANSPARENT);
            circle.setImageDrawable(null);
            title.setTextColor(0xFF9b9b9b);
        }
    }

    /**
     * Compares each drawer row by identity with the row mapped to groupId, so exactly that row is
     * highlighted. Requires categoryViews to have been filled by setDrawerMenus.
     */
    private void updateCategorySelected() {
        ViewGroup container = navigationView.findViewById(R.id.category_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            boolean selected = categoryViews.get(this.groupId) == row;
            setCategorySelected(row, selected);
        }
    }

    /**
     * Fills the drawer header with team, user and profile image, then rebuilds the category rows:
     * an "all" row first, then one row per category. Without data it shows placeholders and
     * returns, leaving existing rows in place.
     */
    private void setDrawerMenus() {
        TextView teamName = navigationView.findViewById(R.id.team_name);
        TextView userName = navigationView.findViewById(R.id.user_name);
        SimpleDraweeView profile = navigationView.findViewById(R.id.profile_img);

        if (this.resp == null) {
            teamName.setText(getString(R.string.loading));
            userName.setText("");
            Util.setClickableImage(this, profile, 50, "");
            return;
        }

        teamName.setText(this.resp.team.name);
        userName.setText(this.resp.user.name);
        Util.setClickableImage(this, profile, 50, this.resp.user.profile_img);

        // A new map and a cleared container keep repeated loads from duplicating rows or keeping
        // stale ones.
        categoryViews = new HashMap<Integer, View>();

        ViewGroup layout = navigationView.findViewById(R.id.category_container);
        layout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);
        View categoryRow = inflater.inflate(R.layout.drawer_category_row, null);
        ((ImageView) categoryRow.findViewById(R.id.icon)).setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.icon_all));
        ((TextView) categoryRow.findViewById(R.id.title)).setText(getString(R.string.menu_all));
        categoryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.setCategoryId(null);
                MainActivity.this.drawerLayout.closeDrawers();
            }
        });
        layout.addView(categoryRow);
        // HashMap allows the null key, which matches groupId being null for the "all" view.
        categoryViews.put(null, categoryRow);

        // Each label shows the category's item count from itemsByGroup, e.g. "- Tools (4)" for a
        // category named Tools holding four items.
        for (final TeamInfoResp.Category g : this.resp.categories) {
            categoryRow = inflater.inflate(R.layout.drawer_category_row, null);
            ((TextView) categoryRow.findViewById(R.id.title)).setText(
                    "- " + g.name + " (" + itemsByGroup.get(g.id).size() + ")");
            categoryRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.setCategoryId(g.id);
                    MainActivity.this.drawerLayout.closeDrawers();
                }
            });
            // Rows start unselected; the real highlight is applied afterwards by setCategoryId in
            // onEND.
            setCategorySelected(categoryRow, false);
            layout.addView(categoryRow);
            categoryViews.put(g.id, categoryRow);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        menu.findItem(R.id.invite).setIcon(Util.getActionbarIcon(this, MaterialIcons.md_person_add));
        menu.findItem(R.id.action_search).setIcon(Util.getActionbarIcon(this, MaterialIcons.md_search));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button opens the drawer from the start edge.
        if (id == android.R.id.home) {
            drawerLayout.openDrawer(Gravity.START);
            return true;
        } else if (id == R.id.invite) {
            addMember();
            return true;
        } else if (id == R.id.action_search) {
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void addMember() {
        startActivity(new Intent(this, InviteActivity.class));
    }

    /**
     * Checks run in order: no categories shows a retry toast; a free team may first get the share
     * popup; a free team at or above its item limit gets the payment dialog (with a limit of 50,
     * the 50th item blocks further adds). Otherwise the target category is the only one, a choice
     * from a picker when viewing all, or the current one, with a toast if it has disappeared.
     */
    private void addItem() {
        if (resp == null || resp.categories == null || resp.categories.size() <= 0) {
            Toast.makeText(this, getString(R.string.main_not_found_category_retry), Toast.LENGTH_SHORT).show();
        } else if (resp.team.isFree() && SharePopup.isShow()) {
            SharePopup.show(this);
        } else if (resp.team.isFree() && resp.items.size() >= resp.free_max_count) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.main_need_payment_popup_title))
                    .setMessage(String.format(
                            getString(R.string.main_need_payment_popup_content), resp.free_max_count))
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.startActivity(new Intent(MainActivity.this, PaymentActivity.class));
                            dialog.dismiss();
                        }
                    }).show();
        } else if (resp.categories.size() == 1) {
            gotoAddItem(resp.categories.get(0));
        } else if (groupId == null) { // All
            final String[] categoryNames = new String[resp.categories.size()];
            for (int i = 0; i < resp.categories.size(); i++)
                categoryNames[i] = resp.categories.get(i).name;

            new MaterialDialog.Builder(this)
                    .title(getString(R.string.main_choose_category))
                    .items(categoryNames)
                    .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            if (which >= 0) {
                                gotoAddItem(MainActivity.this.resp.categories.get(which));
                                Util.dismissDialog(MainActivity.this, dialog);
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }).show();
        } else {
            boolean isFound = false;
            for (TeamInfoResp.Category category : resp.categories) {
                if (category.id.equals(groupId)) {
                    gotoAddItem(category);
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                Toast.makeText(this, getString(R.string.main_not_found_current_category), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the barcode scanner in add mode for the given category id.
     */
    private void gotoAddItem(TeamInfoResp.Category category) {
        Intent intent = new Intent(this, BarcodeScanActivity.class);
        intent.putExtra(BarcodeScanActivity.EXTRA_MODE, BarcodeScanActivity.ITEM_MODE_ADD);
        intent.putExtra(BarcodeScanActivity.EXTRA_CATEGORY_ID, category.id);
        startActivity(intent);
    }
}
