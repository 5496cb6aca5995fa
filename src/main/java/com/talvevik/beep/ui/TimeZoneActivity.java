/*
 * Lets the user choose a time zone for the current team from a filtered list sorted by offset,
 * then saves it through the API. updateFilterTimeZone fills timeZoneList once in onCreate. The
 * adapter draws one radio row per zone and records the tapped row in selectedPosition. Saving can
 * start from the menu or from the prompt shown on back when a row is chosen. It sends the zone ID
 * and the raw offset in seconds, then reloads GlobalData and closes on success.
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
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvevik.beep.API;
import com.talvevik.beep.GlobalData;
import com.talvevik.beep.R;
import com.talvevik.beep.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class TimeZoneActivity extends AppCompatActivity {

    private ItemAdapter adapter;
    private List<TimeZone> timeZoneList = new ArrayList<>();
    /**
     * Adapter index of the chosen row; -1 means nothing is chosen, which both the back prompt and
     * editTimeZone test.
     */
    private int selectedPosition = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timezone);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Util.setBackButtonActionBar(this, getSupportActionBar(), getString(R.string.tz_toolbar_title));
        updateFilterTimeZone();
        adapter = new ItemAdapter();
        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.timezone, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.save:
                editTimeZone();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Any choice counts as unsaved, even one equal to the team's current zone; Save goes
        // through editTimeZone and Cancel closes without saving.
        if (selectedPosition >= 0) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.tz_save_changes))
                    .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Util.dismissDialog(TimeZoneActivity.this, dialog);
                            editTimeZone();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Util.dismissDialog(TimeZoneActivity.this, dialog);
                            finish();
                        }
                    })
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The first pass keeps only the first ID seen for each display name, so IDs sharing a name
     * become one row. The second keeps only IDs under the listed region prefixes, dropping forms
     * such as "UTC" or "Etc/GMT+1". Deduping runs over all IDs first, so a name whose first ID
     * lacks those prefixes is dropped entirely.
     */
    private void updateFilterTimeZone() {
        String[] ids = TimeZone.getAvailableIDs();
        ArrayList<String> added = new ArrayList<>();
        ArrayList<String> filter = new ArrayList<>();
        for(String id : ids){
            if(!added.contains(TimeZone.getTimeZone(id).getDisplayName())){
                added.add(TimeZone.getTimeZone(id).getDisplayName());
                filter.add(id);
            }
        }
        for(String id : filter){
            if(id.matches("^(Africa|America|Asia|Atlantic|Australia|Europe|Indian|Pacific)/.*")){
                timeZoneList.add(TimeZone.getTimeZone(id));
            }
        }
        // Ascending raw offset, so -5h sorts before +1h; daylight saving is ignored, and ties keep
        // their filtered order because Collections.sort is stable.
        Collections.sort(timeZoneList, new Comparator<TimeZone>() {
            @Override
            public int compare(TimeZone p1, TimeZone p2) {
                return (p1.getRawOffset() - p2.getRawOffset());
            }
        });
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView shortName;
        private final RadioButton radio;

        ItemHolder(final View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            shortName = itemView.findViewById(R.id.short_name);
            radio = itemView.findViewById(R.id.radio_selected);
        }
    }

    public class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.timezone_row, parent, false);
            return new ItemHolder(v);
        }

        @Override
        public void onBindViewHolder(final ItemHolder holder, final int position) {
            final TimeZone tz = timeZoneList.get(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Redraws the previously chosen row so its radio clears, then the new one so
                    // it shows checked.
                    notifyItemChanged(selectedPosition);
                    // Read from the holder at tap time instead of the bound position, which can be
                    // out of date once rows move.
                    selectedPosition = holder.getAdapterPosition();
                    notifyItemChanged(selectedPosition);
                }
            });
            holder.name.setText(tz.getDisplayName());
            holder.shortName.setText(tz.getDisplayName(false, TimeZone.SHORT));
            // Radio state comes only from selectedPosition, so a recycled row never keeps an old
            // check.
            holder.radio.setChecked(selectedPosition == position);
        }

        @Override
        public int getItemCount() {
            return timeZoneList.size();
        }

    }

    private void editTimeZone() {
        if (selectedPosition < 0) {
            Toast.makeText(TimeZoneActivity.this, getString(R.string.tz_choose_tz), Toast.LENGTH_SHORT).show();
            return;
        }
        // Stays up until onFINISH dismisses it.
        final Dialog progress = Util.createLoadingDialog(this, getString(R.string.tz_saving));
        progress.show();
        TimeZone timeZone = timeZoneList.get(selectedPosition);
        String timeZoneId = timeZone.getID();
        // getRawOffset is in milliseconds, so one hour east of UTC, 3600000, becomes 3600;
        // daylight saving is not included.
        int utcOffset = timeZone.getRawOffset()/1000;
        API.service.editTeamTz(GlobalData.teamId, timeZoneId, utcOffset).enqueue(new API.APICallback<Object>() {
            @Override
            public void onOK(Object resp) {
                // On failure the screen stays open with the choice kept, so saving can be retried.
                GlobalData.load();
                finish();
            }

            @Override
            public void onFAIL(String message, String errorCode) {
                Toast.makeText(TimeZoneActivity.this, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFINISH() {
                Util.dismissDialog(TimeZoneActivity.this, progress);
            }
        });
    }
}
