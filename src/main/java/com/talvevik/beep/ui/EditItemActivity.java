package com.talvevik.beep.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talvevik.beep.API;
import com.talvevik.beep.GlobalData;
import com.talvevik.beep.R;
import com.talvevik.beep.model.Item;
import com.talvevik.beep.util.Util;

import java.util.List;

import retrofit2.Call;

/**
 * Edits or deletes the item with the extra "item-id", as GlobalData has it; an unknown id closes
 * the screen. Save sends only the fields that changed.
 */
public class EditItemActivity extends AppCompatActivity {
    private Item item;
    private ItemForm form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        item = GlobalData.getItem(getIntent().getIntExtra("item-id", -1));
        if (item == null) {
            finish();
            return;
        }

        form = new ItemForm(this, GlobalData.getCategories(), item.name, item.photo_url, item.category_id,
                savedInstanceState);
        Util.setBackButtonActionBar(this, getSupportActionBar(), getString(R.string.item_edit_toolbar_title));
        form.memo.setText(item.memo);
        findViewById(R.id.add_date).setVisibility(View.GONE);
        form.addDate(item.expiration);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.save) {
            save();
            return true;
        } else if (id == R.id.item_delete) {
            confirmDelete();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * null when the value is the item's own (a null memo is the same as an empty one), so that
     * editItem leaves that field alone.
     */
    private static String changed(String value, String old) {
        if (value == null || value.equals(old == null ? "" : old)) return null;
        return value;
    }

    /**
     * A changed name of an item with a barcode is also sent with editItemName, after the edit, so
     * that later barcode lookups give the new name.
     */
    private void save() {
        List<String> dates = form.getDates();
        if (dates == null) {
            Toast.makeText(this, getString(R.string.item_wrong_date), Toast.LENGTH_SHORT).show();
            return;
        }
        final String name = changed(form.name.getText().toString(), item.name);
        Integer categoryId = form.getCategoryId();
        if (categoryId.equals(item.category_id)) categoryId = null;

        final Dialog dialog = Util.createLoadingDialog(this, getString(R.string.item_saving));
        dialog.show();
        Call<Object> call = API.service.editItem(GlobalData.teamId, item.id, name,
                changed(form.photoUrl, item.photo_url), changed(dates.get(0), item.expiration), categoryId,
                changed(form.memo.getText().toString(), item.memo));
        if (name == null || item.barcode == null || item.barcode.isEmpty()) {
            call.enqueue(closeWhenDone(dialog));
            return;
        }
        call.enqueue(new API.APICallback<Object>() {
            @Override
            public void onOK(Object resp) {
                API.service.editItemName(GlobalData.teamId, item.barcode, name).enqueue(closeWhenDone(dialog));
            }

            @Override
            public void onFAIL(String msg, String code) {
                Toast.makeText(EditItemActivity.this, msg, Toast.LENGTH_LONG).show();
                Util.dismissDialog(EditItemActivity.this, dialog);
            }

            @Override
            public void onFINISH() {
            }
        });
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setMessage(String.format(getString(R.string.main_item_delete_confirm_1), 1))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Util.dismissDialog(EditItemActivity.this, d);
                        Dialog dialog = Util.createLoadingDialog(EditItemActivity.this,
                                String.format(getString(R.string.main_item_deleting_1), 1));
                        dialog.show();
                        // The ids go as a JSON array, as ItemAdapter sends them.
                        API.service.deleteItems(GlobalData.teamId, "[" + item.id + "]").enqueue(closeWhenDone(dialog));
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Util.dismissDialog(EditItemActivity.this, d);
                    }
                })
                .show();
    }

    /**
     * Reloads the team and closes on success; a failure shows the server's message and keeps the
     * screen.
     */
    private API.APICallback<Object> closeWhenDone(final Dialog dialog) {
        return new API.APICallback<Object>() {
            @Override
            public void onOK(Object resp) {
                GlobalData.load();
                finish();
            }

            @Override
            public void onFAIL(String msg, String code) {
                Toast.makeText(EditItemActivity.this, msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFINISH() {
                Util.dismissDialog(EditItemActivity.this, dialog);
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        form.uploader.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        form.uploader.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        form.uploader.onActivityResult(requestCode, resultCode, data);
    }
}
