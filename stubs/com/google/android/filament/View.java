// Stand-in for Google Filament (com.google.android.filament), which is not served here. It draws
// nothing: it only keeps what the game hands it, so tests can see what reached the renderer.
package com.google.android.filament;

/** What to render: scene, camera and viewport (nothing reads them here). */
public class View {
    public void setScene(Scene scene) {
    }

    public void setCamera(Camera camera) {
    }

    public void setViewport(Viewport viewport) {
    }
}
