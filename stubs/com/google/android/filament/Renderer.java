// Stand-in for Google Filament (com.google.android.filament), which is not served here. It draws
// nothing: it only keeps what the game hands it, so tests can see what reached the renderer.
package com.google.android.filament;

/** Renders a view into a swap chain; here a frame starts only with a swap chain and draws nothing. */
public class Renderer {
    public boolean beginFrame(SwapChain swapChain, long frameTimeNanos) {
        return swapChain != null;
    }

    public void render(View view) {
    }

    public void endFrame() {
    }
}
