/*
 * Shows the splash layout, stores any invite code from the launch link, then after one second
 * opens the main screen when both a session and a team are known, or the tutorial otherwise. It
 * finishes itself so back does not return here.
 */
package com.talvevik.beep.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.talvevik.beep.GlobalData;
import com.talvevik.beep.R;
import com.talvevik.beep.util.InviteCode;

public class SplashActivity extends AppCompatActivity {

    private ViewPager pager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // Saved before the delayed jump, so the screen opened next can read it through InviteCode.
        String inviteCode = getFromDeepLink();
        if (inviteCode != null) {
            InviteCode.saveCode(this, inviteCode);
        }

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (GlobalData.getSession() != null && GlobalData.teamId != null) {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                } else {
                    startActivity(new Intent(SplashActivity.this,TutorialActivity.class));
                }
                finish();
            }
        },1000);
    }

    /**
     * Returns the launch URI's "invite_code" query value, or null when there is no URI, no such
     * parameter, or an empty value; e.g. "?invite_code=abc" gives "abc" and "?invite_code=" gives
     * null.
     */
    private String getFromDeepLink() {
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            String value = data.getQueryParameter("invite_code");
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }
}
