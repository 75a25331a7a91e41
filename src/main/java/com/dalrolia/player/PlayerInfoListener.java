package com.dalrolia.player;

public interface PlayerInfoListener {
    /**
     * A text to show, such as a subtitle, and how long to show it in milliseconds.
     */
    void onInfo(Player player, CharSequence text, int duration);
}
