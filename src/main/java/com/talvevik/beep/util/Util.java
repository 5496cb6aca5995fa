package com.talvevik.beep.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.talvevik.beep.R;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers shared by the screens: dialogs, action bar icons and images.
 */
public class Util {

    /**
     * Initial consonants of Hangul syllables, in syllable order.
     */
    private static final String CHOSEONG = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

    public interface OnTextEditHandler {
        void onOK(DialogInterface dialog, String text);
    }

    public static Dialog createLoadingDialog(Activity activity) {
        return createLoadingDialog(activity, activity.getString(R.string.loading));
    }

    /**
     * A non-cancelable spinner with msg. The caller shows it.
     */
    public static Dialog createLoadingDialog(Activity activity, String msg) {
        return new MaterialDialog.Builder(activity)
                .content(msg)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    public static Dialog createLoadingDialog(Activity activity, String title, String msg) {
        return new MaterialDialog.Builder(activity)
                .title(title)
                .content(msg)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    /**
     * OK hands the text to handler and leaves the dialog open; the caller closes it. Cancel
     * closes it.
     */
    public static Dialog createBarcodeInputDialog(Activity activity, String title, final OnTextEditHandler handler) {
        return new MaterialDialog.Builder(activity)
                .title(title)
                .input("", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        handler.onOK(dialog, input.toString());
                    }
                })
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .autoDismiss(false)
                .build();
    }

    /**
     * Does nothing once the activity is finishing or destroyed, or when the dialog is not showing.
     */
    public static void dismissDialog(Activity activity, DialogInterface dialog) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (dialog instanceof Dialog && !((Dialog) dialog).isShowing()) return;
        dialog.dismiss();
    }

    public static void setBackButtonActionBar(Activity activity, ActionBar actionBar, String title) {
        setBackButtonActionBar(activity, actionBar, title, Color.WHITE);
    }

    /**
     * Shows title and a back arrow in iconColor (-1 is white).
     */
    public static void setBackButtonActionBar(Activity activity, ActionBar actionBar, String title, int iconColor) {
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(new IconDrawable(activity, MaterialIcons.md_arrow_back)
                .color(iconColor)
                .actionBarSize());
    }

    public static Drawable getActionbarIcon(Context context, Icon icon) {
        return new IconDrawable(context, icon).color(Color.WHITE).actionBarSize();
    }

    public static Drawable getMoreIcon(Context context) {
        return new IconDrawable(context, MaterialIcons.md_more_vert).color(0xFF9B9B9B).sizeDp(24);
    }

    /**
     * Loads url decoded at about sizeDp square; a tap shows it full width in a dialog. A null or
     * empty url clears the image and the tap.
     */
    public static void setClickableImage(final Activity activity, SimpleDraweeView view, int sizeDp, final String url) {
        if (url == null || url.isEmpty()) {
            view.setImageURI((Uri) null);
            view.setOnClickListener(null);
            view.setClickable(false);
            return;
        }
        int px = (int) (sizeDp * activity.getResources().getDisplayMetrics().density);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(new ResizeOptions(px, px))
                .build();
        view.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(view.getController())
                .setImageRequest(request)
                .build());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDraweeView full = new SimpleDraweeView(activity);
                full.setAspectRatio(1);
                full.setImageURI(url);
                new AlertDialog.Builder(activity).setView(full).show();
            }
        });
    }

    /**
     * Section key of a name: the initial consonant of a Hangul syllable (김 gives ㄱ), otherwise
     * the upper-cased first character. "" for an empty name.
     */
    public static String getFirstChar(String name) {
        if (name == null || name.isEmpty()) return "";
        char c = name.charAt(0);
        if (c >= 0xAC00 && c <= 0xD7A3) {
            return String.valueOf(CHOSEONG.charAt((c - 0xAC00) / (21 * 28)));
        }
        return String.valueOf(Character.toUpperCase(c));
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A "YYYY-MM-DD" date in the device locale's medium style, e.g. "Nov 3, 2018".
     */
    public static String localizedDateFormat(String date) {
        return DateTimeFormat.mediumDate().print(new LocalDate(date));
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text, or null when MD5 is unavailable.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
