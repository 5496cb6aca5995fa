/*
 * Shows the user's teams from the API in a pull-to-refresh list, marks the row matching
 * GlobalData.teamId, and opens the main screen for a tapped team through GlobalData.startMain.
 * load() is the one fetch path: it runs once from onCreate and again on each swipe. It stores the
 * reply in resp, which the adapter reads for every count and bind. The toolbar offers adding a
 * team and going back.
 */
package com.talvevik.beep.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talvevik.beep.API;
import com.talvevik.beep.GlobalData;
import com.talvevik.beep.R;
import com.talvevik.beep.model.Team;
import com.talvevik.beep.model.TeamResp;
import com.talvevik.beep.util.Util;

public class TeamActivity extends AppCompatActivity {


    private ItemAdapter adapter;
    /**
     * Latest list reply; null before the first answer and after a failed fetch, and while it or
     * its items list is null the adapter reports zero rows.
     */
    private TeamResp resp;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Shows the spinner and requests the list. Success replaces resp, failure shows the message
     * and clears resp so old rows vanish, and onFINISH hides the spinner. It must run after
     * onCreate has set swipeRefreshLayout and adapter, since the callbacks use both.
     */
    private void load() {
        swipeRefreshLayout.setRefreshing(true);
        API.service.listTeam().enqueue(new API.APICallback<TeamResp>() {
            @Override
            public void onOK(TeamResp resp) {
                TeamActivity.this.resp = resp;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFAIL(String msg, String code) {
                Toast.makeText(TeamActivity.this, msg, Toast.LENGTH_SHORT).show();
                TeamActivity.this.resp = null;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFINISH() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Util.setBackButtonActionBar(this, getSupportActionBar(), getString(R.string.team_toobar_title));


        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load();
            }
        });

        // The adapter is set before the first load so onOK has something to notify.
        adapter = new ItemAdapter();
        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        load();
    }

    public class ItemAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.team_row, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Only reached for positions below getItemCount, which is zero unless resp and its
            // items are present.
            final Team team = resp.items.get(position);
            holder.teamName.setText(team.name);
            holder.teamCreated.setText(GlobalData.formatMediumDate(team.created_time));
            holder.categories.setText(String.valueOf(team.category_count));
            holder.products.setText(String.valueOf(team.item_count));
            holder.members.setText(String.valueOf(team.member_count));
            // teamId is tested for null first so equals is never called on null; with no current
            // team every row shows the off icon.
            if (GlobalData.teamId != null && GlobalData.teamId.equals(team.id)) {
                holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.team_on));
            } else {
                holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.team_off));
            }
            // A listener is made on each bind and captures this row's team, so a recycled view
            // opens the team it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GlobalData.startMain(TeamActivity.this, team.id);
                }
            });
        }

        @Override
        public int getItemCount() {
            if (resp != null && resp.items != null) {
                return resp.items.size();
            } else {
                return 0;
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView teamName;
        private final TextView teamCreated;
        private final TextView categories;
        private final TextView products;
        private final TextView members;
        private final ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);
            teamName = itemView.findViewById(R.id.team_name);
            teamCreated = itemView.findViewById(R.id.team_created);
            categories = itemView.findViewById(R.id.team_categories);
            products = itemView.findViewById(R.id.team_products);
            members = itemView.findViewById(R.id.team_members);
            icon = itemView.findViewById(R.id.selected_icon);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.team, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Add opens AddTeamActivity; nothing reloads the list on return except a swipe.
            case R.id.add:
                startActivity(new Intent(this, AddTeamActivity.class));
                return true;
            // The toolbar back arrow closes the screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
