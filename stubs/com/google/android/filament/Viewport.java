// Stand-in for Google Filament (com.google.android.filament), which is not served here. It draws
// nothing: it only keeps what the game hands it, so tests can see what reached the renderer.
package com.google.android.filament;

/** A pixel rectangle, origin bottom left. */
public class Viewport {
    public Viewport(int left, int bottom, int width, int height) {
    }
}
