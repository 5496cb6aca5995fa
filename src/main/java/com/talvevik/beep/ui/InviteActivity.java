package com.talvevik.beep.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talvevik.beep.API;
import com.talvevik.beep.GlobalData;
import com.talvevik.beep.R;
import com.talvevik.beep.model.InviteResp;
import com.talvevik.beep.util.Util;

/**
 * Invites people to the current team: either shares the server's invitation message through any
 * app, or opens ContactListActivity to send it by SMS.
 */
public class InviteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite);
        Util.setBackButtonActionBar(this, getSupportActionBar(), getString(R.string.invite));

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
        findViewById(R.id.contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(InviteActivity.this, ContactListActivity.class));
            }
        });
    }

    /**
     * Asks the server for an invitation message, which carries the invite link, and offers it to
     * the apps that take plain text. The loading dialog is closed in onFINISH either way.
     */
    private void share() {
        final Dialog dialog = Util.createLoadingDialog(this, getString(R.string.contact_generating_link));
        dialog.show();
        API.service.inviteMember(GlobalData.teamId).enqueue(new API.APICallback<InviteResp>() {
            @Override
            public void onOK(InviteResp resp) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, resp.msg);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.invite_share)));
            }

            @Override
            public void onFAIL(String msg, String errorCode) {
                Toast.makeText(InviteActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFINISH() {
                Util.dismissDialog(InviteActivity.this, dialog);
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
}
