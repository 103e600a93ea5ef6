// Stand-in for Google Filament (com.google.android.filament), which is not served here. It draws
// nothing: it only keeps what the game hands it, so tests can see what reached the renderer.
package com.google.android.filament;

import java.util.LinkedHashSet;
import java.util.Set;

/** Keeps the set of entities in the scene. */
public class Scene {
    private final Set<Integer> entities = new LinkedHashSet<>();

    public void addEntity(int entity) {
        entities.add(entity);
    }

    public void removeEntity(int entity) {
        entities.remove(entity);
    }

    public int getEntityCount() {
        return entities.size();
    }
}
