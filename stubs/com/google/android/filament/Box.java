// Stand-in for Google Filament (com.google.android.filament), which is not served here. It draws
// nothing: it only keeps what the game hands it, so tests can see what reached the renderer.
package com.google.android.filament;

/** Axis-aligned box: centre and half extent (nothing reads it here). */
public class Box {
    public Box(float centerX, float centerY, float centerZ, float halfX, float halfY, float halfZ) {
    }
}
