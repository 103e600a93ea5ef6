// Stand-in for Google Filament (com.google.android.filament), which is not served here. It draws
// nothing: it only keeps what the game hands it, so tests can see what reached the renderer.
package com.google.android.filament;

import java.nio.Buffer;

/** Triangle indices (nothing reads them here). */
public class IndexBuffer {
    public static class Builder {
        public enum IndexType { USHORT, UINT }

        public Builder bufferType(IndexType type) {
            return this;
        }

        public Builder indexCount(int count) {
            return this;
        }

        public IndexBuffer build(Engine engine) {
            return new IndexBuffer();
        }
    }

    private IndexBuffer() {
    }

    public void setBuffer(Engine engine, Buffer buffer) {
    }
}
