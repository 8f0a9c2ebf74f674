package com.valvidex.game;

import androidx.appcompat.app.AppCompatActivity;

/** SKELETON: to be written (issue 6). */
public class SAMP extends AppCompatActivity {
    public void showDialog(int id, int style, byte[] caption, byte[] info, byte[] button1, byte[] button2) {}
    public void sendInventoryDialogResponse(int button, int dialogId, int listItem, byte[] input) {}
}
