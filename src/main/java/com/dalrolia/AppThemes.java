package com.dalrolia;

/**
 * The themes that the library's dialogs use, from appcompat-v7.
 */
public final class AppThemes {
    public static final int Theme_AppCompat_Dialog = android.support.v7.appcompat.R.style.Theme_AppCompat_Dialog;
}
