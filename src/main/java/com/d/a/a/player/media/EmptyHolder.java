/*
 * Empty type used as OpenTask's progress type parameter.
 */
package com.d.a.a.player.media;

class EmptyHolder {
}
