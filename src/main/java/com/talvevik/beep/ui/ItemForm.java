package com.talvevik.beep.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.talvevik.beep.GlobalData;
import com.talvevik.beep.R;
import com.talvevik.beep.model.TeamInfoResp;
import com.talvevik.beep.util.ExpirationTextWatcher;
import com.talvevik.beep.util.Util;
import com.talvevik.beep.util.uploader.ImageUploader;
import com.talvevik.beep.util.uploader.S3ImageUploader;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * The item form (layout item_form) that AddItemActivity and EditItemActivity share: photo, name,
 * memo, category and expiration dates. A tap on the photo opens the uploader's popup; the host
 * forwards its state, permission and result calls to uploader.
 */
class ItemForm implements ImageUploader.ImageUploadHandler {
    final ImageUploader uploader;
    final EditText name;
    final EditText memo;
    /**
     * The url of the shown photo: the one given, then the last uploaded one.
     */
    String photoUrl;

    private final Activity activity;
    private final SimpleDraweeView photo;
    private final Spinner category;
    private final ViewGroup dates;
    private final List<TeamInfoResp.Category> categories;
    private final int method = GlobalData.getExpInputMethod();

    ItemForm(Activity activity, List<TeamInfoResp.Category> categories, String name, String photoUrl,
             Integer categoryId, Bundle savedInstanceState) {
        this.activity = activity;
        this.categories = categories;
        activity.setContentView(R.layout.item_form);
        this.name = activity.findViewById(R.id.name);
        this.name.setText(name);
        this.memo = activity.findViewById(R.id.memo);
        this.dates = activity.findViewById(R.id.dates);

        this.photoUrl = photoUrl;
        this.photo = activity.findViewById(R.id.photo);
        this.photo.setImageURI(photoUrl);
        this.uploader = new S3ImageUploader(activity, this);
        this.uploader.restoreSavedInstanceState(savedInstanceState);
        this.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploader.openPopup();
            }
        });

        String[] names = new String[categories.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = categories.get(i).name;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.category = activity.findViewById(R.id.category);
        this.category.setAdapter(adapter);
        this.category.setSelection(GlobalData.getCategoryIndex(categoryId));
    }

    Integer getCategoryId() {
        return categories.get(category.getSelectedItemPosition()).id;
    }

    /**
     * Adds an expiration date field, set to date ("YYYY-MM-DD") unless it is null. It is typed
     * with ExpirationTextWatcher or, as GlobalData.getExpInputMethod says, picked in a dialog: a
     * calendar, or spinners (the Holo theme's date picker).
     */
    void addDate(String date) {
        final TextView field;
        if (method == GlobalData.EXP_INPUT_TEXT) {
            field = new EditText(activity);
            field.setHint(R.string.item_exp_hint);
            field.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
            field.addTextChangedListener(new ExpirationTextWatcher());
            field.setText(date);
        } else {
            // Looks like the text field but only opens the picker; the picked date is its tag.
            field = new TextView(activity, null, android.R.attr.editTextStyle);
            field.setFocusable(false);
            field.setHint(R.string.item_exp_choose);
            if (date != null) setPicked(field, new LocalDate(date));
            field.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocalDate d = field.getTag() != null ? (LocalDate) field.getTag()
                            : LocalDate.now(GlobalData.getTimeZone());
                    int theme = method == GlobalData.EXP_INPUT_SPINNER ? android.R.style.Theme_Holo_Light_Dialog : 0;
                    new DatePickerDialog(activity, theme, (picker, year, month, day) ->
                            setPicked(field, new LocalDate(year, month + 1, day)),
                            d.getYear(), d.getMonthOfYear() - 1, d.getDayOfMonth()).show();
                }
            });
        }
        dates.addView(field);
    }

    private static void setPicked(TextView field, LocalDate date) {
        field.setTag(date);
        field.setText(Util.localizedDateFormat(date.toString()));
    }

    /**
     * The dates of the fields as "YYYY-MM-DD", or null when one was not picked or its text is not
     * a date.
     */
    List<String> getDates() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < dates.getChildCount(); i++) {
            TextView field = (TextView) dates.getChildAt(i);
            if (method != GlobalData.EXP_INPUT_TEXT) {
                if (field.getTag() == null) return null;
                list.add(field.getTag().toString());
                continue;
            }
            try {
                list.add(DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDate(field.getText().toString()).toString());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return list;
    }

    /**
     * Shows the picked picture while it uploads.
     */
    @Override
    public void beforeUpload(String uri) {
        photo.setImageURI(uri);
    }

    @Override
    public void uploadOK(String imgUrl) {
        photoUrl = imgUrl;
        photo.setImageURI(imgUrl);
    }

    /**
     * The uploader has shown the reason; the photo goes back to the one before.
     */
    @Override
    public void uploadFAIL(String reason) {
        photo.setImageURI(photoUrl);
    }
}
