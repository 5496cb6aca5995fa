package com.talvevik.beep.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talvevik.beep.API;
import com.talvevik.beep.Config;
import com.talvevik.beep.GlobalData;
import com.talvevik.beep.R;
import com.talvevik.beep.model.AddTeamResp;
import com.talvevik.beep.util.Util;

import java.util.TimeZone;

/**
 * Creates a team from the entered name in the device time zone and opens it. Opened with
 * "no-close" (an account with no team yet, from login) it offers neither up nor back.
 */
public class AddTeamActivity extends AppCompatActivity {
    private boolean noClose;
    private EditText nameInput;

    /**
     * An empty name only shows a message. On failure the screen stays with the name intact.
     */
    private void addTeam() {
        String name = nameInput.getText().toString();
        if (name.isEmpty()) {
            Toast.makeText(this, getString(R.string.add_team_empty_name), Toast.LENGTH_SHORT).show();
            return;
        }
        final Dialog dialog = Util.createLoadingDialog(this);
        dialog.show();
        TimeZone tz = TimeZone.getDefault();
        API.service.addTeam(name, tz.getID(), tz.getRawOffset() / 1000, Config.teamVersion).enqueue(new API.APICallback<AddTeamResp>() {
            @Override
            public void onOK(AddTeamResp resp) {
                GlobalData.startMain(AddTeamActivity.this, resp.id);
                finish();
            }

            @Override
            public void onFAIL(String msg, String errorCode) {
                Toast.makeText(AddTeamActivity.this, msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFINISH() {
                Util.dismissDialog(AddTeamActivity.this, dialog);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_team);
        noClose = getIntent().getBooleanExtra("no-close", false);
        if (noClose) {
            getSupportActionBar().setTitle(getString(R.string.add_team));
        } else {
            Util.setBackButtonActionBar(this, getSupportActionBar(), getString(R.string.add_team));
        }

        nameInput = findViewById(R.id.team_name_input);
        findViewById(R.id.create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTeam();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!noClose) {
            super.onBackPressed();
        }
    }
}
