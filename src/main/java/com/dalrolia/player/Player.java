package com.dalrolia.player;

/**
 * A player as its info listener sees it.
 */
public interface Player {
}
