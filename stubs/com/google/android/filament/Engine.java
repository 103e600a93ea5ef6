// Stand-in for Google Filament (com.google.android.filament), which is not served here. It draws
// nothing: it only keeps what the game hands it, so tests can see what reached the renderer.
package com.google.android.filament;

/** Creates and destroys the renderer's objects. */
public class Engine {
    private final RenderableManager renderables = new RenderableManager();
    private final LightManager lights = new LightManager();

    public static Engine create() {
        return new Engine();
    }

    public RenderableManager getRenderableManager() {
        return renderables;
    }

    public LightManager getLightManager() {
        return lights;
    }

    public Renderer createRenderer() {
        return new Renderer();
    }

    public SwapChain createSwapChain(Object surface) {
        return new SwapChain();
    }

    public View createView() {
        return new View();
    }

    public Scene createScene() {
        return new Scene();
    }

    public Camera createCamera(int entity) {
        return new Camera();
    }

    public void flushAndWait() {
    }

    public void destroyEntity(int entity) {
        renderables.destroy(entity);
        lights.destroy(entity);
    }

    public void destroyVertexBuffer(VertexBuffer vertexBuffer) {
    }

    public void destroyIndexBuffer(IndexBuffer indexBuffer) {
    }

    public void destroyMaterialInstance(MaterialInstance instance) {
    }

    public void destroyMaterial(Material material) {
    }

    public void destroyRenderer(Renderer renderer) {
    }

    public void destroySwapChain(SwapChain swapChain) {
    }

    public void destroyView(View view) {
    }

    public void destroyScene(Scene scene) {
    }

    public void destroyCameraComponent(int entity) {
    }

    public void destroy() {
    }
}
