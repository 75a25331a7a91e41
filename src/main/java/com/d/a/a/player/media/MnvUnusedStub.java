package com.d.a.a.player.media;

/**
 * Declares an empty package-private class with no fields or methods.
 */
class MnvUnusedStub
{
}
