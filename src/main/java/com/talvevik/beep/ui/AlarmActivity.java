/*
 * Lets the user switch team push notifications on or off and pick the hours of the day to be
 * notified, then saves both choices to the server. The state lives in pushEnabled and
 * selectedTime; onCreate starts them at false and empty, and the GlobalData handler replaces them
 * when team info arrives, but only while the activity sits between onStart and onStop. Every row
 * tap or switch flip edits that state, marks it changed and redraws the list. Saving goes through
 * editPush, from the menu or from the back prompt, which reloads global data and closes the screen
 * on success.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvevik.beep.API;
import com.talvevik.beep.GlobalData;
import com.talvevik.beep.R;
import com.talvevik.beep.model.Item;
import com.talvevik.beep.model.TeamInfoResp;
import com.talvevik.beep.ui.adapter.SectionItemAdapter;
import com.talvevik.beep.util.Util;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AlarmActivity extends AppCompatActivity {

    /**
     * True once the user edits anything; cleared only by a successful save, and read by
     * onBackPressed to decide whether to prompt.
     */
    private boolean changed = false;
    /**
     * Boxed value that is unboxed when sent to the server and when bound to the switch.
     */
    private Boolean pushEnabled;
    /**
     * Hours of the day (0 to 23) the user wants notifications for; a set, so toggling the same
     * hour twice leaves no duplicate.
     */
    private HashSet<Integer> selectedTime;
    /**
     * Fixed list of the 24 hour rows, in which each row's index equals its hour value.
     */
    private ArrayList<Alarm> timeItems;
    private ItemAdapter adapter;

    /**
     * Receives GlobalData team-info load events; it is registered in onStart, after onCreate has
     * built the adapter it redraws.
     */
    private GlobalData.TeamInfoHandler handler = new GlobalData.TeamInfoHandler() {
        @Override
        public void onSTART() {
            Util.setBackButtonActionBar(AlarmActivity.this, getSupportActionBar(), getString(R.string.loading));
        }

        @Override
        public void onEND() {
            Util.setBackButtonActionBar(AlarmActivity.this, getSupportActionBar(), getString(R.string.alarm_toolbar_title));
        }

        @Override
        public void onOK(TeamInfoResp teamInfo, HashMap<Integer, List<Item>> items) {
            // Server values replace whatever the user has edited so far, but the changed flag is
            // left as it is.
            pushEnabled = teamInfo.user.push;
            selectedTime = new HashSet<>(teamInfo.user.push_time_offsets);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFAIL(String desc, String code) {
            Toast.makeText(AlarmActivity.this, desc, Toast.LENGTH_SHORT).show();
            // Redraws with the current local state so the rows stay consistent after a failed
            // load.
            adapter.notifyDataSetChanged();
            GlobalData.handleErrorCode(AlarmActivity.this, code);
        }
    };

    /**
     * Sends the enabled flag as 1 or 0 plus the hour set as a JSON array, for example hours 8 and
     * 20 as "[8,20]" in the set's iteration order.
     */
    private void editPush() {
        String value;
        try {
            value = API.mapper.writeValueAsString(selectedTime);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            Toast.makeText(AlarmActivity.this, getString(R.string.alarm_data_error), Toast.LENGTH_SHORT).show();
            // Serialization failure aborts before any dialog or request, so nothing is left to
            // dismiss.
            return;
        }

        final Dialog dialog = Util.createLoadingDialog(this);
        dialog.show();
        API.service.editPush(GlobalData.teamId, (pushEnabled ? 1 : 0), value).enqueue(new API.APICallback<Object>() {
            @Override
            public void onOK(Object response) {
                // Clearing the flag before finish keeps a later back press from prompting again.
                AlarmActivity.this.changed = false;
                Toast.makeText(AlarmActivity.this, getString(R.string.alarm_edit_complete), Toast.LENGTH_LONG).show();
                // Refreshes shared team data so other screens see the new push settings.
                GlobalData.load();
                finish();
            }

            @Override
            public void onFAIL(String errorDesc, String errorCode) {
                // On failure the activity stays open with the user's edits intact, so they can
                // retry.
                Toast.makeText(AlarmActivity.this, errorDesc, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFINISH() {
                // Hides the loading dialog for both outcomes.
                Util.dismissDialog(AlarmActivity.this, dialog);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop so load events never reach a stopped activity.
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
        setContentView(R.layout.alarm);
        setSupportActionBar(findViewById(R.id.toolbar));
        Util.setBackButtonActionBar(AlarmActivity.this, getSupportActionBar(), getString(R.string.alarm_toolbar_title));

        adapter = new ItemAdapter();
        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Defaults shown until the handler's onOK delivers the stored settings.
        selectedTime = new HashSet<>();
        pushEnabled = false;

        timeItems = new ArrayList<>();

        // Hour 0 is labelled with 12 in the AM format, so row 0 reads as midnight.
        timeItems.add(new Alarm(0, String.format(getString(R.string.alarm_time_am), 12)));
        for (int i = 1; i < 12; i++) {
            timeItems.add(new Alarm(i, String.format(getString(R.string.alarm_time_am), i)));
        }

        // Hour 12 uses 12 in the PM format; the loop then maps i to hour i + 12, so i = 3 gives
        // hour 15 with a PM label of 3.
        timeItems.add(new Alarm(12, String.format(getString(R.string.alarm_time_pm), 12)));
        for (int i = 1; i < 12; i++) {
            timeItems.add(new Alarm(i + 12, String.format(getString(R.string.alarm_time_pm), i)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alarm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.save:
                editPush();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // A tap on an hour row or a flip of the push switch sets changed.
        if (changed) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.alarm_save_changes))
                    .setPositiveButton(getString(R.string.save),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Util.dismissDialog(AlarmActivity.this, dialog);
                                    // The activity closes only if the save succeeds; on failure it
                                    // stays open.
                                    editPush();
                                }
                            })
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Util.dismissDialog(AlarmActivity.this, dialog);
                                    // Leaves without saving and drops the edits.
                                    finish();
                                }
                            }).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Two sections: section 0 holds the single push switch row and section 1 holds the 24 hour
     * rows. Each row's view type is its section number, which picks the holder.
     */
    public class ItemAdapter extends SectionItemAdapter {

        @Override
        public int getSectionViewType(int section) {
            return 0;
        }

        @Override
        public int getItemViewType(int section, int row) {
            return section;
        }

        @Override
        protected ViewHolder onCreateSectionHolder(ViewGroup parent, int viewType) {
            return new SeperatorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_section_row, parent, false));
        }

        @Override
        protected void onBindSectionViewHolder(ViewHolder holder, int section) {
            SeperatorViewHolder sectionHolder = (SeperatorViewHolder) holder;
            String[] titles = new String[]{
                    getString(R.string.alarm_enable_setting),
                    getString(R.string.alarm_time_setting),
            };
            // The section number indexes titles directly, so there must be one title per entry
            // returned by getSectionCount.
            sectionHolder.title.setText(titles[section]);
            if (section == 0) {
                // The first header drops its top margin so the list starts flush.
                sectionHolder.upperMargin.setVisibility(View.GONE);
            } else {
                sectionHolder.upperMargin.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new RowBoolViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_bool_row, parent, false));
            } else {
                return new TimeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_time_row, parent, false));
            }
        }

        @Override
        protected void onBindItemViewHolder(ViewHolder holder, int section, final int row) {
            if (holder instanceof TimeViewHolder) {
                TimeViewHolder timeHolder = (TimeViewHolder) holder;
                // row indexes timeItems directly because the hour rows form section 1 and start at
                // row 0.
                final Alarm item = timeItems.get(row);
                timeHolder.title.setText(item.desc);
                // The check state comes from the set, not from the view, so recycled rows always
                // show the current selection.
                timeHolder.checkbox.setChecked(selectedTime.contains(item.value));

                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changed = true;
                        if (selectedTime.contains(item.value)) {
                            selectedTime.remove(item.value);
                        } else {
                            selectedTime.add(item.value);
                        }
                        // Full redraw rebinds every checkbox from selectedTime, including the one
                        // just clicked.
                        adapter.notifyDataSetChanged();
                    }
                };
                timeHolder.itemView.setOnClickListener(clickListener);
                // The same listener on the checkbox keeps a tap on the box itself on the same
                // toggle path as a tap on the row.
                timeHolder.checkbox.setOnClickListener(clickListener);
                // Hides the divider under the last hour (row 23) only.
                if (row == timeItems.size() - 1) {
                    timeHolder.bottomLine.setVisibility(View.GONE);
                } else {
                    timeHolder.bottomLine.setVisibility(View.VISIBLE);
                }
            } else if (holder instanceof RowBoolViewHolder) {
                RowBoolViewHolder switchHolder = (RowBoolViewHolder) holder;
                switchHolder.title.setText(getString(R.string.alarm_enable));
                // Detaching the listener before setChecked stops rebinding from firing it, which
                // would otherwise set changed and trigger another redraw.
                switchHolder.switchButton.setOnCheckedChangeListener(null);
                switchHolder.switchButton.setChecked(pushEnabled);
                switchHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        changed = true;
                        pushEnabled = isChecked;
                        adapter.notifyDataSetChanged();
                    }
                });
                switchHolder.bottomLine.setVisibility(View.GONE);
            }
        }

        @Override
        public List<Integer> getSectionCount() {
            ArrayList<Integer> result = new ArrayList<>();
            result.add(1);
            // Row counts per section, in section order: 1 switch row, then 24 hour rows.
            result.add(timeItems.size());
            return result;
        }
    }

    private class Alarm {
        /**
         * Hour of the day, 0 to 23, as stored in selectedTime.
         */
        Integer value;
        String desc;

        Alarm(Integer value, String desc) {
            this.value = value;
            this.desc = desc;
        }
    }

    public static class TimeViewHolder extends SectionItemAdapter.ViewHolder {
        private final TextView title;
        private final CheckBox checkbox;
        private final View bottomLine;

        public TimeViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            checkbox = itemView.findViewById(R.id.check);
            bottomLine = itemView.findViewById(R.id.bottom_line);
        }
    }

    private static class RowBoolViewHolder extends SectionItemAdapter.ViewHolder {
        private final TextView title;
        private final SwitchCompat switchButton;
        private final View bottomLine;

        RowBoolViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            switchButton = view.findViewById(R.id.switch_button);
            bottomLine = view.findViewById(R.id.bottom_line);
        }
    }

    static class SeperatorViewHolder extends SectionItemAdapter.ViewHolder {
        private final TextView title;
        private final View upperMargin;

        SeperatorViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            upperMargin = view.findViewById(R.id.upper_margin);
        }
    }
}
