package com.valvidex.game.ui;

/** Редактор HUD на стороне движка: пока он открыт, движок не принимает ввод чата. */
public class HudEditorDialog {
    public static native void setChatEditorOpen(boolean open);
}
