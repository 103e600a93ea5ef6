// Stand-in for Google Filament (com.google.android.filament), which is not served here. It draws
// nothing: it only keeps what the game hands it, so tests can see what reached the renderer.
package com.google.android.filament;

/** A camera: projection and placement (nothing reads them here). */
public class Camera {
    public enum Fov { VERTICAL, HORIZONTAL }

    Camera() {
    }

    public void setProjection(double fovInDegrees, double aspect, double near, double far, Fov direction) {
    }

    public void lookAt(double eyeX, double eyeY, double eyeZ, double centerX, double centerY, double centerZ,
                       double upX, double upY, double upZ) {
    }
}
