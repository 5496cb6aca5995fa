package com.talvevik.beep.ui;

import androidx.appcompat.app.AppCompatActivity;

public class CameraScanActivity extends AppCompatActivity {
}
