package com.talvevik.beep.ui;

import android.app.Dialog;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.talvevik.beep.API;
import com.talvevik.beep.GlobalData;
import com.talvevik.beep.R;
import com.talvevik.beep.model.Item;
import com.talvevik.beep.model.TeamInfoResp;
import com.talvevik.beep.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

/**
 * Lists the team's categories in rank order and adds, renames, deletes and reorders them. A tap
 * opens CategoryEditActivity for the category's alarm offset.
 */
public class CategoryActivity extends AppCompatActivity {
    /**
     * The categories as team info last gave them; null before the first load or after a failure.
     */
    private List<TeamInfoResp.Category> categories;
    private ItemAdapter adapter;

    /**
     * Registered only between onStart and onStop, like the other team screens.
     */
    private GlobalData.TeamInfoHandler handler = new GlobalData.TeamInfoHandler() {
        @Override
        public void onSTART() {
            Util.setBackButtonActionBar(CategoryActivity.this, getSupportActionBar(), getString(R.string.loading));
        }

        @Override
        public void onEND() {
            Util.setBackButtonActionBar(CategoryActivity.this, getSupportActionBar(), getString(R.string.category_toolbar_title));
        }

        @Override
        public void onOK(TeamInfoResp resp, HashMap<Integer, List<Item>> items) {
            categories = resp.categories;
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFAIL(String msg, String errorCode) {
            Toast.makeText(CategoryActivity.this, msg, Toast.LENGTH_SHORT).show();
            categories = null;
            adapter.notifyDataSetChanged();
            GlobalData.handleErrorCode(CategoryActivity.this, errorCode);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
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
        setContentView(R.layout.category_list);
        Util.setBackButtonActionBar(this, getSupportActionBar(), getString(R.string.category_toolbar_title));

        adapter = new ItemAdapter();
        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        GlobalData.ensureLoad();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.category_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.add:
                askName(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends one change with a loading dialog. On success team info is reloaded, which redraws the
     * list; on failure the server's message is shown.
     */
    private <T> void send(Call<T> call) {
        final Dialog dialog = Util.createLoadingDialog(this);
        dialog.show();
        call.enqueue(new API.APICallback<T>() {
            @Override
            public void onOK(T resp) {
                GlobalData.load();
            }

            @Override
            public void onFAIL(String msg, String errorCode) {
                Toast.makeText(CategoryActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFINISH() {
                Util.dismissDialog(CategoryActivity.this, dialog);
            }
        });
    }

    /**
     * Asks for a name: with no category it adds one, otherwise it renames that category and keeps
     * its day offset. A blank name sends nothing.
     */
    private void askName(final TeamInfoResp.Category category) {
        new MaterialDialog.Builder(this)
                .title(getString(category == null ? R.string.category_add : R.string.category_rename))
                .input("", category == null ? "" : category.name, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String name = input.toString().trim();
                        if (name.isEmpty()) return;
                        if (category == null) {
                            send(API.service.addCategory(GlobalData.teamId, name));
                        } else {
                            send(API.service.editCategory(GlobalData.teamId, category.id, name, category.push_day_offset));
                        }
                    }
                })
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .show();
    }

    private void delete(final TeamInfoResp.Category category) {
        new AlertDialog.Builder(this)
                .setMessage(String.format(getString(R.string.category_delete_confirm), category.name))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send(API.service.deleteCategory(GlobalData.teamId, category.id));
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * Swaps the category at position with its neighbour at position + step (-1 up, 1 down) and
     * sends the whole order as a JSON array of ids, e.g. "[12,10,11]".
     */
    private void move(int position, int step) {
        List<Integer> ids = new ArrayList<>();
        for (TeamInfoResp.Category c : categories) ids.add(c.id);
        ids.add(position + step, ids.remove(position));

        String data;
        try {
            data = API.mapper.writeValueAsString(ids);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.alarm_data_error), Toast.LENGTH_SHORT).show();
            return;
        }
        send(API.service.editCategoryRank(GlobalData.teamId, data));
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView offset;
        private final ImageView up;
        private final ImageView down;
        private final ImageView more;

        CategoryViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.name);
            offset = v.findViewById(R.id.offset);
            up = v.findViewById(R.id.up);
            down = v.findViewById(R.id.down);
            more = v.findViewById(R.id.more);
        }
    }

    public class ItemAdapter extends RecyclerView.Adapter<CategoryViewHolder> {
        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.category_row, parent, false));
        }

        @Override
        public void onBindViewHolder(final CategoryViewHolder holder, int position) {
            final TeamInfoResp.Category category = categories.get(position);
            holder.name.setText(category.name);
            holder.offset.setText(String.format(getString(category.push_day_offset == 1
                    ? R.string.category_offset_1 : R.string.category_offset_many), category.push_day_offset));

            // The first row cannot move up and the last cannot move down.
            holder.up.setImageDrawable(new IconDrawable(CategoryActivity.this, MaterialIcons.md_keyboard_arrow_up).color(0xFF9B9B9B).sizeDp(24));
            holder.down.setImageDrawable(new IconDrawable(CategoryActivity.this, MaterialIcons.md_keyboard_arrow_down).color(0xFF9B9B9B).sizeDp(24));
            holder.up.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
            holder.down.setVisibility(position < categories.size() - 1 ? View.VISIBLE : View.INVISIBLE);
            holder.up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    move(holder.getAdapterPosition(), -1);
                }
            });
            holder.down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    move(holder.getAdapterPosition(), 1);
                }
            });

            holder.more.setImageDrawable(Util.getMoreIcon(CategoryActivity.this));
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item order fixes `which`: 0 renames and 1 deletes.
                    String[] items = new String[]{getString(R.string.category_rename), getString(R.string.delete)};
                    new AlertDialog.Builder(CategoryActivity.this)
                            .setTitle(category.name)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        askName(category);
                                    } else {
                                        delete(category);
                                    }
                                }
                            })
                            .show();
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CategoryActivity.this, CategoryEditActivity.class);
                    intent.putExtra(CategoryEditActivity.EXTRA_CATEGORY_ID, category.id);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return categories == null ? 0 : categories.size();
        }
    }
}
