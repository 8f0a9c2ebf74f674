package com.valvidex.game.ui;

/** SKELETON: to be written (issue 6). */
public class HudEditorDialog {
    public static native void setChatEditorOpen(boolean open);
}
