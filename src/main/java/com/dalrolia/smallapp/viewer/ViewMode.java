/*
 * Display modes; shareItem sends all selected items only in GRID_SELECT_MODE.
 */
package com.dalrolia.smallapp.viewer;

public enum ViewMode {
    GRID_MODE,
    GRID_SELECT_MODE,
    PAGER_MODE
}
