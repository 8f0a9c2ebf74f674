package com.valvidex.launcher.activities;

import androidx.appcompat.app.AppCompatActivity;

/** SKELETON: to be written (issue 4). */
public class ChooseServerActivity extends AppCompatActivity {
}
