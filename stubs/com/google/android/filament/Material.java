// Stand-in for Google Filament (com.google.android.filament), which is not served here. It draws
// nothing: it only keeps what the game hands it, so tests can see what reached the renderer.
package com.google.android.filament;

/**
 * A material. The real one is built from a compiled material package; this stand-in is built
 * from nothing (new Material.Builder().build(engine)) and shades nothing.
 */
public class Material {
    public static class Builder {
        public Material build(Engine engine) {
            return new Material();
        }
    }

    public MaterialInstance createInstance() {
        return new MaterialInstance();
    }
}
