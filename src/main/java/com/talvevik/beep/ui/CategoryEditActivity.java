/*
 * Screen for choosing and saving a category's push-day offset. onCreate reads the category id and
 * builds five rows: presets of 1, 3, 7 and 30 days plus a custom row. While the screen is started,
 * a registered team-info handler fills in the category's name and current offset and redraws the
 * list. Tapping a row marks the screen as changed and sets the offset, or opens a 1–365 day picker
 * for the custom row. The save menu item, or the back-press prompt, sends the name and offset to
 * the server, reloads global data and closes the screen on success.
 */
package com.talvevik.beep.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talvevik.beep.API;
import com.talvevik.beep.GlobalData;
import com.talvevik.beep.R;
import com.talvevik.beep.model.Item;
import com.talvevik.beep.model.TeamInfoResp;
import com.talvevik.beep.ui.adapter.SectionItemAdapter;
import com.talvevik.beep.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryEditActivity extends AppCompatActivity {
    /**
     * Int extra naming the category to edit. If it is absent or -1, the activity finishes before
     * any view is set up.
     */
    public static final String EXTRA_CATEGORY_ID = "category-id";
    private int categoryId;
    /**
     * Days of offset for the category. It stays null until the handler finds the category, and
     * while null no row is checked.
     */
    private Integer selectedDay;
    /**
     * Rows in display order. The last entry is the custom row, identified by CUSTOM_VALUE.
     */
    private ArrayList<Alarm> dayItems;
    /**
     * Set by any row tap. Decides whether back shows the save prompt.
     */
    private boolean changed = false;
    /**
     * Sentinel for the custom row. The picker only yields 1 to 365, so a picked day never equals
     * it.
     */
    private Integer CUSTOM_VALUE = 0;

    private ItemAdapter adapter;
    private String categoryName;

    /**
     * Receives global team-info load events only between onStart and onStop, while it is
     * registered.
     */
    private GlobalData.TeamInfoHandler handler = new GlobalData.TeamInfoHandler() {

        @Override
        public void onSTART() {
            Util.setBackButtonActionBar(CategoryEditActivity.this, getSupportActionBar(), getString(R.string.loading));
        }

        @Override
        public void onEND() {
            Util.setBackButtonActionBar(CategoryEditActivity.this, getSupportActionBar(), getString(R.string.category_edit_toolbar));
        }

        @Override
        public void onOK(TeamInfoResp resp, HashMap<Integer, List<Item>> items) {
            // The first category whose id matches wins. If none matches, categoryName and
            // selectedDay keep their earlier values.
            for (TeamInfoResp.Category category : resp.categories) {
                if (category.id.equals(categoryId)) {
                    categoryName = category.name;
                    selectedDay = category.push_day_offset;
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFAIL(String message, String errorCode) {
            Toast.makeText(CategoryEditActivity.this, message, Toast.LENGTH_SHORT).show();
            adapter.notifyDataSetChanged();
            GlobalData.handleErrorCode(CategoryEditActivity.this, errorCode);
        }
    };


    /**
     * Shows a blocking loading dialog for the request, and onFINISH dismisses it. On success,
     * global data is reloaded and the screen closes. On failure, only a toast is shown and the
     * screen stays open, so the user can retry.
     */
    private void editCategory(Integer id, String name, Integer offset) {
        final Dialog dialog = Util.createLoadingDialog(this, getString(R.string.category_editing));
        dialog.show();
        API.service.editCategory(GlobalData.teamId, id, name, offset).enqueue(new API.APICallback<Object>() {
            @Override
            public void onOK(Object resp) {
                Toast.makeText(CategoryEditActivity.this, getString(R.string.category_edit_complete), Toast.LENGTH_LONG).show();
                GlobalData.load(); // load global data
                finish();
            }
            @Override
            public void onFAIL(String message, String errorCode) {
                Toast.makeText(CategoryEditActivity.this, message, Toast.LENGTH_LONG).show();
            }
            @Override
            public void onFINISH() {
                Util.dismissDialog(CategoryEditActivity.this, dialog);
            }
        });
    }

    private void edit() {
        // Sends whatever name and offset the handler and row taps have set so far.
        editCategory(categoryId, categoryName, selectedDay);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here means team-info updates only reach this screen while it is started.
        // Unregistering in onStop pairs with it.
        GlobalData.registerHandler(handler);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalData.unregisterHandler(handler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_edit);

        Bundle extras = getIntent().getExtras();
        // The activity cannot work without a category id, so it closes and skips the view setup.
        if (extras == null) {
            finish();
            return;
        } else {
            categoryId = extras.getInt(EXTRA_CATEGORY_ID, -1);
            if (categoryId == -1) {
                finish();
                return;
            }
        }

        setSupportActionBar(findViewById(R.id.toolbar));
        Util.setBackButtonActionBar(this, getSupportActionBar(), getString(R.string.category_edit_toolbar));

        this.adapter = new ItemAdapter();
        RecyclerView recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        recyclerview.setAdapter(adapter);

        // Preset offsets in days. Their labels come from string resources.
        dayItems = new ArrayList<>();
        dayItems.add(new Alarm(1, getString(R.string.alarm_date_1)));
        dayItems.add(new Alarm(3, getString(R.string.alarm_date_3)));
        dayItems.add(new Alarm(7, getString(R.string.alarm_date_7)));
        dayItems.add(new Alarm(30, getString(R.string.alarm_date_30)));
        dayItems.add(new Alarm(CUSTOM_VALUE, getString(R.string.alarm_date_custom)));
    }

    /**
     * Returns true when selectedDay holds a value that matches none of the presets. The custom row
     * is skipped so its sentinel is not compared. Examples: 14 gives true, 7 gives false, and null
     * gives false.
     */
    private boolean isCustomSelectedValue() {
        if(selectedDay == null)
            return false;

        for (int i=0;i<dayItems.size();i++) {
            Alarm item = dayItems.get(i);
            if (item.value.equals(CUSTOM_VALUE))
                continue;
            if (item.value.equals(selectedDay))
                return false;
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.category, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow goes through onBackPressed, so the unsaved-changes prompt
            // applies to it as well.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.save:
                edit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        // Save runs edit, which only closes the screen if the request succeeds. Cancel discards
        // the changes and closes at once.
        if (changed) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.alarm_save_changes))
                    .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Util.dismissDialog(CategoryEditActivity.this, dialog);
                            edit();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Util.dismissDialog(CategoryEditActivity.this, dialog);
                            finish();
                        }
                    })
                    .show();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * A preset row sets the offset directly. The custom row opens a picker instead.
     */
    private void setDays(Alarm item) {
        if (!item.value.equals(CUSTOM_VALUE)) {
            selectedDay = item.value;
            adapter.notifyDataSetChanged();
            return;
        }

        // Label i shows i+1 days, using the singular string only when the day count is 1. Index 0
        // reads as 1 day and index 364 as 365 days.
        final int MAX = 365;
        List<String> list = new ArrayList<>(MAX);
        for (int i=0;i<MAX;i++)
            list.add(i, String.format(getString((i + 1) == 1 ? R.string.alarm_date_custom_choices_1 : R.string.alarm_date_custom_choices_many), i + 1));

        new MaterialDialog.Builder(this)
                .title(getString(R.string.alarm_date_custom_title))
                .items(list)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The index maps to days as which+1. If the day equals a preset, that
                        // preset's value is used, so the preset row is checked rather than the
                        // custom row. For example, index 6 gives 7, which checks the 7-day row.
                        // selectedDay changes as soon as a choice is made, before the user
                        // confirms.
                        if (which >= 0) {
                            int day = which + 1;
                            for (int i=0;i<dayItems.size();i++) {
                                Alarm item = dayItems.get(i);
                                if (item.value.equals(day)) {
                                    selectedDay = item.value;
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }

                            selectedDay = day;
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                        return false;
                    }
                })
                .positiveText(getString(R.string.confirm))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    // Nothing is left to do on confirm, because onSelection has already stored the
                    // chosen day.
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    }
                })
                .negativeText(getString(R.string.cancel))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Cancel only redraws the list. A day chosen before cancelling remains in
                        // selectedDay.
                        adapter.notifyDataSetChanged();
                    }
                })
                .show();
    }

    /**
     * One selectable row. value is the offset in days, or CUSTOM_VALUE for the custom row, and
     * desc is its label.
     */
    private class Alarm {
        Integer value;
        String desc;
        Alarm(Integer value, String desc) {
            this.value = value;
            this.desc = desc;
        }
    }

    /**
     * Sectioned list whose item rows come from dayItems and whose state comes from selectedDay and
     * isCustomSelectedValue.
     */
    public class ItemAdapter extends SectionItemAdapter {

        @Override
        protected ViewHolder onCreateSectionHolder(ViewGroup parent, int viewType) {
            return new SeperatorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_section_row, parent, false));
        }

        @Override
        protected void onBindSectionViewHolder(ViewHolder holder, int section) {
            SeperatorViewHolder seperatorHolder = (SeperatorViewHolder) holder;
            // Header text is picked by section index from these two titles.
            String[] titles = new String[] { getString(R.string.alarm_date_setting), getString(R.string.alarm_time_setting) };
            seperatorHolder.title.setText(titles[section]);

            // The first header hides its top spacing, and later headers show it.
            if (section == 0)
                seperatorHolder.upperMargin.setVisibility(View.GONE);
            else
                seperatorHolder.upperMargin.setVisibility(View.VISIBLE);
        }

        @Override
        protected ViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
            // View type 1 matches the item type getItemViewType returns for section 0.
            if (viewType == 1)
                return new DayViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_day_row, parent, false));
            return null;
        }

        @Override
        protected void onBindItemViewHolder(ViewHolder holder, int section, int row) {
            if (holder instanceof DayViewHolder) {
                DayViewHolder itemHolder = (DayViewHolder) holder;
                // row indexes dayItems directly, since the single section holds every entry of the
                // list.
                final Alarm item = dayItems.get(row);
                if (selectedDay == null) {
                    itemHolder.title.setText(item.desc);
                    itemHolder.selected.setChecked(false);
                } else if (item.value.equals(CUSTOM_VALUE) && isCustomSelectedValue()) {
                    itemHolder.title.setText(String.format(getString(selectedDay == 1 ? R.string.alarm_date_custom_format_1 : R.string.alarm_date_custom_format_many), item.desc, selectedDay));
                    itemHolder.selected.setChecked(true);
                } else {
                    itemHolder.title.setText(item.desc);
                    // Otherwise a row is checked only when its value equals the stored offset.
                    itemHolder.selected.setChecked(selectedDay.equals(item.value));
                }

                // Holders are recycled, so the listener is reattached on every bind, capturing
                // this row's item. Taps on the row and on the radio button both lead to setDays.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changed = true;
                        setDays(item);
                    }
                };

                itemHolder.itemView.setOnClickListener(onClickListener);
                itemHolder.selected.setOnClickListener(onClickListener);

                // The last row hides its divider line.
                if (row == dayItems.size() - 1)
                    itemHolder.bottomLine.setVisibility(View.GONE);
                else
                    itemHolder.bottomLine.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public List<Integer> getSectionCount() {
            ArrayList<Integer> counts = new ArrayList<>();
            counts.add(dayItems.size());
            return counts;
        }

        @Override
        public int getItemViewType(int section, int row) {
            // Item view types are the section index plus one, so section 0 uses type 1.
            return section+1;
        }

        @Override
        public int getSectionViewType(int section) {
            // Every header uses view type 0, which is distinct from the item types.
            return 0;
        }
    }


    /**
     * Holds the header's title and the spacer above it, which is hidden for the first section.
     */
    static class SeperatorViewHolder extends SectionItemAdapter.ViewHolder {

        private final TextView title;
        private final View upperMargin;

        SeperatorViewHolder(View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.title);
            this.upperMargin = itemView.findViewById(R.id.upper_margin);
        }
    }

    /**
     * Holds a day row's label, radio button and bottom divider.
     */
    class DayViewHolder extends SectionItemAdapter.ViewHolder {

        private final TextView title;
        private final RadioButton selected;
        private final View bottomLine;

        public DayViewHolder(View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.title);
            this.selected = itemView.findViewById(R.id.radio_selected);
            this.bottomLine = itemView.findViewById(R.id.bottom_line);
        }
    }
}
