package com.talvevik.beep.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvevik.beep.GlobalData;
import com.talvevik.beep.R;
import com.talvevik.beep.model.Item;
import com.talvevik.beep.model.TeamInfoResp;
import com.talvevik.beep.ui.adapter.ItemAdapter;
import com.talvevik.beep.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Finds the team's items whose name, memo or barcode holds the keyword, typed or read with
 * BarcodeScanActivity. Results show as on the main screen, and a row opens EditItemActivity.
 */
public class SearchActivity extends AppCompatActivity {
    private static final int REQUEST_BARCODE = 1;

    private EditText searchEdit;
    private ItemAdapter adapter;

    /**
     * Registered between onStart and onStop, so the results follow a reload after an edit.
     */
    private GlobalData.TeamInfoHandler handler = new GlobalData.TeamInfoHandler() {
        @Override
        public void onSTART() {
        }

        @Override
        public void onOK(TeamInfoResp resp, HashMap<Integer, List<Item>> itemsByGroup) {
            updateItems();
        }

        @Override
        public void onFAIL(String msg, String errorCode) {
            Toast.makeText(SearchActivity.this, msg, Toast.LENGTH_SHORT).show();
            GlobalData.handleErrorCode(SearchActivity.this, errorCode);
        }

        @Override
        public void onEND() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        Util.setBackButtonActionBar(this, getSupportActionBar(), getString(R.string.search));

        searchEdit = findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateItems();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.barcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchActivity.this, BarcodeScanActivity.class);
                intent.putExtra(BarcodeScanActivity.EXTRA_MODE, BarcodeScanActivity.ITEM_MODE_SEARCH);
                startActivityForResult(intent, REQUEST_BARCODE);
            }
        });

        adapter = new ItemAdapter(this);
        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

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
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The barcode read becomes the keyword.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BARCODE && resultCode == RESULT_OK) {
            searchEdit.setText(data.getStringExtra(BarcodeScanActivity.EXTRA_BARCODE));
        }
    }

    /**
     * Matches ignore case; an empty keyword lists every item.
     */
    private void updateItems() {
        List<Item> items = GlobalData.getItems();
        String keyword = searchEdit.getText().toString().toLowerCase(Locale.ROOT);
        List<Item> found = null;
        if (items != null) {
            found = new ArrayList<>();
            for (Item item : items) {
                if (contains(item.name, keyword) || contains(item.memo, keyword) || contains(item.barcode, keyword)) {
                    found.add(item);
                }
            }
        }
        adapter.setItems(found, GlobalData.getCategories(), ItemAdapter.BannerType.NONE);
    }

    private static boolean contains(String text, String keyword) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(keyword);
    }
}
