package com.veltefen.baselib.utils;

/**
 * The keyboard styles FigureKeyBoardView knows: free number, money (two decimals), no point, and
 * password (digits only, no submit row).
 */
public enum FigureKeyBoardStyle {
    NORMAL(1), MONEY(2), NOPOINT(3), PASSWORD(4);

    private final int style;

    FigureKeyBoardStyle(int style) {
        this.style = style;
    }

    public int getStyle() {
        return style;
    }
}
