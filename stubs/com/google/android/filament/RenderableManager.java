// Stand-in for Google Filament (com.google.android.filament), which is not served here. It draws
// nothing: it only keeps what the game hands it, so tests can see what reached the renderer.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

/** Renderables by entity; keeps the index count of each one's geometry. */
public class RenderableManager {
    public enum PrimitiveType { TRIANGLES }

    public static class Builder {
        private int count;

        public Builder(int primitiveCount) {
        }

        public Builder boundingBox(Box box) {
            return this;
        }

        public Builder culling(boolean enabled) {
            return this;
        }

        public Builder castShadows(boolean enabled) {
            return this;
        }

        public Builder receiveShadows(boolean enabled) {
            return this;
        }

        public Builder priority(int priority) {
            return this;
        }

        public Builder geometry(int index, PrimitiveType type, VertexBuffer vertices, IndexBuffer indices,
                                int offset, int count) {
            this.count = count;
            return this;
        }

        public Builder material(int index, MaterialInstance material) {
            return this;
        }

        public void build(Engine engine, int entity) {
            RenderableManager rm = engine.getRenderableManager();
            rm.counts.put(entity, count);
        }
    }

    // entity -> index count of its geometry; the instance is the entity itself
    private final Map<Integer, Integer> counts = new HashMap<>();

    public int getInstance(int entity) {
        return counts.containsKey(entity) ? entity : 0;
    }

    public void setGeometryAt(int instance, int primitiveIndex, PrimitiveType type, VertexBuffer vertices,
                              IndexBuffer indices, int offset, int count) {
        counts.put(instance, count);
    }

    /** Stand-in only: the index count last given for the entity's geometry, 0 if none. */
    public int indexCount(int entity) {
        return counts.getOrDefault(entity, 0);
    }

    void destroy(int entity) {
        counts.remove(entity);
    }
}
