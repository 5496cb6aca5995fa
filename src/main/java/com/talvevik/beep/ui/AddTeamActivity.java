package com.talvevik.beep.ui;

import androidx.appcompat.app.AppCompatActivity;

public class AddTeamActivity extends AppCompatActivity {
}
