/*
 * Lists the current team's members in three role sections and lets the user change a member's role
 * or remove them. Team data comes from GlobalData through handler, which is registered only
 * between onStart and onStop. Its onOK groups members by role_type into members before refreshing
 * the adapter. Each change goes through a choice or confirm dialog, then an API call under a
 * loading dialog, then GlobalData.load(), whose result rebuilds the list through handler.
 * Swipe-to-refresh also calls GlobalData.load(), and onEND stops its spinner.
 */
package com.talvevik.beep.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talvevik.beep.API;
import com.talvevik.beep.GlobalData;
import com.talvevik.beep.R;
import com.talvevik.beep.model.Item;
import com.talvevik.beep.model.TeamInfoResp;
import com.talvevik.beep.ui.adapter.SectionItemAdapter;
import com.talvevik.beep.util.Util;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MemberListActivity extends AppCompatActivity {
    /**
     * Members grouped by role_type, with keys 0 to 2 read for the admin, member and viewer
     * sections. It is null before the first load and after a failed one, and getSectionCount then
     * returns null.
     */
    private SparseArray<List<TeamInfoResp.Member>> members;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Receives team info load events. onSTART swaps the title for the loading text, and onEND
     * restores the screen title and stops the refresh spinner.
     */
    private GlobalData.TeamInfoHandler handler = new GlobalData.TeamInfoHandler() {
        @Override
        public void onSTART() {
            Util.setBackButtonActionBar(MemberListActivity.this, getSupportActionBar(), getString(R.string.loading));
        }

        @Override
        public void onEND() {
            swipeRefreshLayout.setRefreshing(false);
            Util.setBackButtonActionBar(MemberListActivity.this,getSupportActionBar(), getString(R.string.member_toolbar_title));
        }

        @Override
        public void onOK(TeamInfoResp data, HashMap<Integer, List<Item>> itemsByGroup) {
            buildMemberData(data);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFAIL(String msg, String errorCode) {
            Toast.makeText(MemberListActivity.this, msg, Toast.LENGTH_SHORT).show();
            // Members are dropped rather than kept, so getSectionCount returns null until a later
            // load succeeds.
            members = null;
            adapter.notifyDataSetChanged();
            GlobalData.handleErrorCode(MemberListActivity.this, errorCode);
        }
    };

    /**
     * Rebuilds members from scratch on every load. get with a default returns a new list for an
     * unseen role, and put stores it back. So roles [0, 1, 0] give key 0 with the first and third
     * members and key 1 with the second. A role_type outside 0 to 2 is stored but never counted by
     * getSectionCount. data.members must be non-null.
     */
    private void buildMemberData(TeamInfoResp data) {
        members = new SparseArray<>();
        for (TeamInfoResp.Member member : data.members) {
            List<TeamInfoResp.Member> roleMembers = members.get(member.role_type, new ArrayList<>());
            roleMembers.add(member);
            members.put(member.role_type, roleMembers);
        }
    }

    /**
     * handler is registered only while the activity is started, and onStop removes it again.
     */
    protected void onStart() {
        super.onStart();
        GlobalData.registerHandler(handler);
    }

    protected void onStop() {
        super.onStop();
        GlobalData.unregisterHandler(handler);
    }

    /**
     * Row holder for one member: the name, the profile image and the more icon.
     */
    public static class MemberViewHolder extends SectionItemAdapter.ViewHolder {
        private final TextView name;
        private final ImageView more;
        private final SimpleDraweeView profile_img;

        public MemberViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.name);
            profile_img = v.findViewById(R.id.profile_img);
            more = v.findViewById(R.id.more);
        }
    }

    /**
     * Header holder for a role section. upperMargin is hidden only on the first section.
     */
    static class SeperatorViewHolder extends SectionItemAdapter.ViewHolder {
        private final TextView title;
        private final View upperMargin;

        SeperatorViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            upperMargin = itemView.findViewById(R.id.upper_margin);
        }
    }


    /**
     * Removes a member from GlobalData.teamId under a loading dialog. On success it reloads the
     * whole team info instead of removing the row locally, so the list is rebuilt from that load.
     */
    private void delete(int memberId) {
        Dialog dialog = Util.createLoadingDialog(MemberListActivity.this);
        dialog.show();
        API.service.deleteMember(GlobalData.teamId, memberId).enqueue(new API.APICallback<Object>() {
            @Override
            public void onOK(Object data) {
                GlobalData.load();
            }

            @Override
            public void onFAIL(String msg, String errorCode) {
                Toast.makeText(MemberListActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFINISH() {
                Util.dismissDialog(MemberListActivity.this, dialog);
            }
        });
    }
    /**
     * Asks for confirmation with the member's name filled into the string's format placeholder.
     * Only the delete button calls delete.
     */
    private void deleteMember(final TeamInfoResp.Member member) {
        new AlertDialog.Builder(this)
                .setMessage(String.format(getString(R.string.member_delete_member_confirm), member.name))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete(member.id);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Util.dismissDialog(MemberListActivity.this, dialog);
                    }
                })
                .show();
    }

    /**
     * Sends the chosen role for one member and, like delete, reloads team info on success.
     */
    private void editRole(int memberId, int roleType) {
        Dialog dialog = Util.createLoadingDialog(MemberListActivity.this);
        dialog.show();
        API.service.editMemberRole(GlobalData.teamId, memberId, roleType).enqueue(new API.APICallback<Object>() {
            @Override
            public void onOK(Object data) {
                GlobalData.load();
            }

            @Override
            public void onFAIL(String msg, String errorCode) {
                Toast.makeText(MemberListActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFINISH() {
                Util.dismissDialog(MemberListActivity.this, dialog);
            }
        });
    }
    /**
     * The dialog must be built before it can be handed to the adapter, so roleAdapter.dialog is
     * set afterwards, and row clicks can then dismiss it.
     */
    private void editRoleMember(TeamInfoResp.Member member) {
        RoleAdapter roleAdapter = new RoleAdapter(member);
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.member_popup_role_change)
                .adapter(roleAdapter, null)
                .build();
        roleAdapter.dialog = dialog;
        dialog.show();
    }

    /**
     * Fixed three-row list where the row position is the role_type: 0 is admin, 1 is member and 2
     * is viewer. The radio is checked on the row matching the member's current role, so role_type
     * 1 checks the middle row. Tapping the top row sends editRole(member.id, 0). Tapping the
     * already checked row still sends a request.
     */
    public class RoleAdapter extends RecyclerView.Adapter<RoleViewHolder> {
        private TeamInfoResp.Member member;
        private Dialog dialog;
        public RoleAdapter(TeamInfoResp.Member member) {
            this.member = member;
        }

        @Override
        public RoleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.role_row, parent, false);
            return new RoleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RoleViewHolder holder, final int position) {
            if ( position == 0 ) {
                holder.name.setText(getString(R.string.member_role_admin));
                holder.description.setText(R.string.member_role_admin_description);
            } else if ( position == 1 ) {
                holder.name.setText(getString(R.string.member_role_member));
                holder.description.setText(R.string.member_role_member_description);
            } else if ( position == 2 ) {
                holder.name.setText(getString(R.string.member_role_viewer));
                holder.description.setText(R.string.member_role_viewer_description);
            }

            holder.radio.setChecked(position == member.role_type);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editRole(member.id, position);
                    // dialog stays null until editRoleMember assigns it, hence the check.
                    if ( dialog != null ) {
                        Util.dismissDialog(MemberListActivity.this, dialog);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Must stay in step with the three position branches in onBindViewHolder.
            return 3;
        }
    }

    public static class RoleViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView description;
        private final RadioButton radio;

        public RoleViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.title);
            description = v.findViewById(R.id.description);
            radio = v.findViewById(R.id.radio);
        }
    }

    /**
     * adapter is created here, before onStart registers handler, because every handler result
     * callback calls notifyDataSetChanged on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Util.setBackButtonActionBar(MemberListActivity.this,getSupportActionBar(), getString(R.string.member_toolbar_title));

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                GlobalData.load();
            }
        });

        adapter = new ItemAdapter();

        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        GlobalData.ensureLoad();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.member_list, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home finishes this screen, invite opens InviteActivity on top of it, and any other item
        // goes to the default handling.
        switch ( id ) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.invite:
                Intent i = new Intent(MemberListActivity.this, InviteActivity.class);
                startActivity(i);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Set once in onCreate and refreshed by handler's onOK and onFAIL.
     */
    private ItemAdapter adapter;

    /**
     * Adapts members to SectionItemAdapter: three sections in role order, each with one header and
     * one row per member, all using view type 0.
     */
    public class ItemAdapter extends SectionItemAdapter {

        @Override
        protected SectionItemAdapter.ViewHolder onCreateSectionHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_section_row, parent, false);
            return new SeperatorViewHolder(view);
        }

        @Override
        protected void onBindSectionViewHolder(SectionItemAdapter.ViewHolder viewHolder, int section) {
            SeperatorViewHolder holder = (SeperatorViewHolder) viewHolder;
            // Titles are indexed by section, so their order must match the role_type keys read in
            // getSectionCount.
            String[] titles = new String[]{getString(R.string.member_role_admin), getString(R.string.member_role_member), getString(R.string.member_role_viewer)};
            holder.title.setText(titles[section]);

            // The first header sits at the top of the list, so its upper margin is hidden. Later
            // headers keep it to separate sections.
            if ( section == 0 ) {
                holder.upperMargin.setVisibility(View.GONE);
            } else {
                holder.upperMargin.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getSectionViewType(int section) {
            return 0;
        }

        @Override
        protected SectionItemAdapter.ViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_row, parent, false);
            return new MemberViewHolder(view);
        }

        @Override
        protected void onBindItemViewHolder(SectionItemAdapter.ViewHolder viewHolder, int section, int row) {
            MemberViewHolder holder = (MemberViewHolder)viewHolder;
            // section is the role_type key and row is the index within that role's list, matching
            // the counts from getSectionCount.
            final TeamInfoResp.Member member = members.get(section).get(row);
            holder.name.setText(member.name);

            holder.more.setImageDrawable(Util.getMoreIcon(MemberListActivity.this));
            Util.setClickableImage(MemberListActivity.this, holder.profile_img, 50, member.profile_img);

            // Tapping a row offers two actions: index 0 opens the role picker and index 1 the
            // delete confirmation. The list dialog is dismissed after either choice.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String[] items = new String[]{getString(R.string.member_popup_role_change), getString(R.string.member_popup_delete)};
                    new AlertDialog.Builder(MemberListActivity.this)
                            .setTitle(getString(R.string.member_popup_title))
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if ( which == 0 ) {
                                        editRoleMember(member);
                                    } else if ( which == 1 ) {
                                        deleteMember(member);
                                    }
                                    Util.dismissDialog(MemberListActivity.this, dialog);
                                }
                            })
                            .show();
                }
            });
        }

        @Override
        public int getItemViewType(int section, int row) {
            return 0;
        }

        /**
         * Returns one count per section in role order 0, 1, 2, using 0 for a role with no members,
         * so a loaded list always yields three counts. For example, two admins and one viewer give
         * [2, 0, 1]. It returns null while members is null.
         */
        @Override
        public List<Integer> getSectionCount() {
            if ( members == null ) return null;
            List<Integer> ret = new ArrayList<>();
            ret.add(members.get(0) != null ? members.get(0).size() : 0);
            ret.add(members.get(1) != null ? members.get(1).size() : 0);
            ret.add(members.get(2) != null ? members.get(2).size() : 0);
            return ret;
        }
    }
}
