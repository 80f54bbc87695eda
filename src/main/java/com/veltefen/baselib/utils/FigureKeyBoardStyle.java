package com.veltefen.baselib.utils;

/**
 * The keyboard style FigureKeyBoardView is used with: password (digits only, no submit row).
 */
public enum FigureKeyBoardStyle {
    PASSWORD(4);

    private final int style;

    FigureKeyBoardStyle(int style) {
        this.style = style;
    }

    public int getStyle() {
        return style;
    }
}
