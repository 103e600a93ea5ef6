// Stand-in for Google Filament (com.google.android.filament), which is not served here. It draws
// nothing: it only keeps what the game hands it, so tests can see what reached the renderer.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

/** Lights by entity; keeps each one's position and intensity. */
public class LightManager {
    public enum Type { POINT }

    public static class Builder {
        private float intensity;

        public Builder(Type type) {
        }

        public Builder color(float r, float g, float b) {
            return this;
        }

        public Builder intensity(float intensity) {
            this.intensity = intensity;
            return this;
        }

        public Builder falloff(float radius) {
            return this;
        }

        public void build(Engine engine, int entity) {
            engine.getLightManager().lights.put(entity, new float[] {0, 0, 0, intensity});
        }
    }

    // entity -> x, y, z, intensity; the instance is the entity itself
    private final Map<Integer, float[]> lights = new HashMap<>();

    public int getInstance(int entity) {
        return lights.containsKey(entity) ? entity : 0;
    }

    public void setPosition(int instance, float x, float y, float z) {
        float[] l = lights.get(instance);
        l[0] = x;
        l[1] = y;
        l[2] = z;
    }

    public void setIntensity(int instance, float intensity) {
        lights.get(instance)[3] = intensity;
    }

    public float getIntensity(int instance) {
        return lights.get(instance)[3];
    }

    void destroy(int entity) {
        lights.remove(entity);
    }
}
