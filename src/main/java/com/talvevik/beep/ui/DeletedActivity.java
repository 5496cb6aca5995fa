/*
 * Lists the current team's deleted items from the server, filters them locally by a search box and
 * restores one after the user confirms. load stores the server response in resp, updateItems
 * derives the shown items from resp and the search text, and ItemAdapter displays items. A pull to
 * refresh and a successful restore both call load again, and a restore also reloads GlobalData.
 */
package com.talvevik.beep.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talvevik.beep.API;
import com.talvevik.beep.GlobalData;
import com.talvevik.beep.R;
import com.talvevik.beep.model.Deleted;
import com.talvevik.beep.model.DeletedResp;
import com.talvevik.beep.util.Util;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class DeletedActivity extends AppCompatActivity {
  private SwipeRefreshLayout swipeRefreshLayout;
  /**
   * Last server response; null before the first load and after a failed load.
   */
  private DeletedResp resp;
  private EditText searchEdit;
  /**
   * The filtered list the adapter shows; null shows an empty list.
   */
  private ArrayList<Deleted> items;
  private ItemAdapter adapter;

  class ItemHolder extends RecyclerView.ViewHolder {
    private final TextView name;
    private final TextView memo;
    private final TextView date;
    private final TextView categoryName;
    private final SimpleDraweeView item_img;
    private final TextView deletedTime;
    private final TextView deletedUser;

    ItemHolder(View view) {
      super(view);
      this.name = view.findViewById(R.id.item_name);
      this.memo = view.findViewById(R.id.memo);
      this.date = view.findViewById(R.id.date);
      this.categoryName = view.findViewById(R.id.category);
      this.item_img = view.findViewById(R.id.item_img);
      this.deletedTime = view.findViewById(R.id.deleted_time);
      this.deletedUser = view.findViewById(R.id.deleted_user);
    }
  }

  public class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.deleted_row, parent, false);
      return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
      // Tapping a row opens the restore confirmation for that item.
      final Deleted pi = items.get(position);
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          confirmRestore(pi);
        }
      });
      holder.name.setText(pi.name);
      // When the memo is null or empty the barcode is shown in its place.
      if (pi.memo == null || pi.memo.isEmpty()) {
        holder.memo.setText(pi.barcode);
      } else {
        holder.memo.setText(pi.memo);
      }
      holder.date.setText(Util.localizedDateFormat(pi.expiration));
      holder.categoryName.setText(pi.category_name);
      // The deleted-time field is blanked when absent, so a reused row does not keep an earlier
      // item's time.
      if (pi.deleted_time != null) {
        holder.deletedTime.setText(GlobalData.formatMediumDateTime(pi.deleted_time));
      } else {
        holder.deletedTime.setText("");
      }
      holder.deletedUser.setText(pi.deleted_user_name);
      Util.setClickableImage(DeletedActivity.this, holder.item_img, 50, pi.photo_url);
    }

    @Override
    public int getItemCount() {
      if (items != null) {
        return items.size();
      } else {
        return 0;
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.deleted);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    Util.setBackButtonActionBar(this, getSupportActionBar(), getString(R.string.deleted_toolbar_title));

    searchEdit = findViewById(R.id.search_edit);
    // Every keystroke filters the last response again locally without a server call.
    searchEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateItems();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    // A pull to refresh fetches the list again from the server.
    swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
    swipeRefreshLayout.setOnRefreshListener(
        new SwipeRefreshLayout.OnRefreshListener() {
          @Override
          public void onRefresh() {
            load();
          }
        }
    );

    adapter = new ItemAdapter();
    RecyclerView rv = findViewById(R.id.recyclerview);
    rv.setLayoutManager(new LinearLayoutManager(this));
    rv.setAdapter(adapter);

    load();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * An empty keyword keeps every item. Otherwise an item is kept on a case-sensitive substring
   * match on barcode, name or memo, and the else-if chain adds it at most once; e.g. keyword
   * "milk" keeps name "Oat milk" but not "Milk".
   */
  protected void updateItems() {
    if (resp == null) {
      items = null;
      adapter.notifyDataSetChanged();
      return;
    }
    String keyword = searchEdit.getText().toString();
    ArrayList<Deleted> filtered = new ArrayList<>();
    for (Deleted pi : resp.items) {
      if (keyword.isEmpty()) {
        filtered.add(pi);
      } else if (pi.barcode != null && pi.barcode.contains(keyword)) {
        filtered.add(pi);
      } else if (pi.name != null && pi.name.contains(keyword)) {
        filtered.add(pi);
      } else if (pi.memo != null && pi.memo.contains(keyword)) {
        filtered.add(pi);
      }
    }
    items = filtered;
    adapter.notifyDataSetChanged();
  }

  /**
   * Turns the refresh spinner on and fetches the list. Success stores the response and filters it;
   * failure shows the message and clears resp so the list empties; onFINISH turns the spinner off.
   */
  private void load() {
    swipeRefreshLayout.setRefreshing(true);
    API.service.listDeleted(GlobalData.teamId)
        .enqueue(new API.APICallback<DeletedResp>() {
          @Override
          public void onOK(DeletedResp payload) {
            resp = payload;
            updateItems();
          }

          @Override
          public void onFAIL(String message, String detail) {
            Toast.makeText(DeletedActivity.this, message, Toast.LENGTH_SHORT).show();
            resp = null;
            updateItems();
          }

          @Override
          public void onFINISH() {
            swipeRefreshLayout.setRefreshing(false);
          }
        });
  }

  /**
   * Shows a loading dialog and asks the server to restore the item by team and item id. On success
   * both GlobalData and this list are reloaded; on failure the message is shown for longer; the
   * dialog is closed in onFINISH.
   */
  private void restore(final Deleted item) {
    final Dialog dialog = Util.createLoadingDialog(this, getString(R.string.deleted_restoring));
    dialog.show();
    API.service.restoreItem(GlobalData.teamId, item.id)
        .enqueue(new API.APICallback<Object>() {
          @Override
          public void onOK(Object payload) {
            GlobalData.load();
            load();
          }

          @Override
          public void onFAIL(String message, String detail) {
            Toast.makeText(DeletedActivity.this, message, Toast.LENGTH_LONG).show();
          }

          @Override
          public void onFINISH() {
            Util.dismissDialog(DeletedActivity.this, dialog);
          }
        });
  }

  /**
   * Puts the item's name into the prompt through the format string when it has one, otherwise uses
   * the nameless prompt. Confirming closes the prompt before starting the restore, and cancelling
   * only closes it.
   */
  private void confirmRestore(final Deleted item) {
    String message;
    if (item.name != null && !item.name.isEmpty()) {
      message = String.format(getString(R.string.deleted_restore_confirm_with_name), item.name);
    } else {
      message = getString(R.string.deleted_restore_confirm_no_name);
    }
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(getString(R.string.restore), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int i) {
            Util.dismissDialog(DeletedActivity.this, dialog);
            restore(item);
          }
        })
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int i) {
            Util.dismissDialog(DeletedActivity.this, dialog);
          }
        })
        .show();
  }
}
