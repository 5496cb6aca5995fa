package com.talvevik.beep.ui;

import androidx.appcompat.app.AppCompatActivity;

public class InviteActivity extends AppCompatActivity {
}
