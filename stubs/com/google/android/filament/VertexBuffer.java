// Stand-in for Google Filament (com.google.android.filament), which is not served here. It draws
// nothing: it only keeps what the game hands it, so tests can see what reached the renderer.
package com.google.android.filament;

import java.nio.Buffer;

/** Vertex data; keeps the last buffer set. */
public class VertexBuffer {
    public enum VertexAttribute { POSITION, UV0, COLOR }

    public enum AttributeType { FLOAT2, FLOAT3, FLOAT4 }

    public static class Builder {
        public Builder bufferCount(int count) {
            return this;
        }

        public Builder vertexCount(int count) {
            return this;
        }

        public Builder attribute(VertexAttribute attribute, int bufferIndex, AttributeType type,
                                 int byteOffset, int byteStride) {
            return this;
        }

        public VertexBuffer build(Engine engine) {
            return new VertexBuffer();
        }
    }

    private Buffer last;

    private VertexBuffer() {
    }

    public void setBufferAt(Engine engine, int bufferIndex, Buffer buffer) {
        last = buffer;
    }

    /** Stand-in only: the buffer of the last setBufferAt. */
    public Buffer lastBuffer() {
        return last;
    }
}
