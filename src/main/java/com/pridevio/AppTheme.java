package com.pridevio;

/**
 * Colours shared by the screens, as opaque ARGB values.
 */
public final class AppTheme {
    public static final int DARK_BG = 0xFF030303;
    public static final int TEXT_PRIMARY = 0xFFFFFFFF;
    public static final int TEXT_SECONDARY = 0xFFB0B0B0;

    private AppTheme() {
    }
}
