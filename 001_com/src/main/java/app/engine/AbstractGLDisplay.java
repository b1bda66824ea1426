/*
 * Binds a scene to a JOGL drawable and drives it through the GL callbacks. The scene, capabilities
 * and a per-display JogampApi are set once through init(IScene, ...), and they must be in place
 * before the drawable fires init, reshape or display. On each callback the shared glApi is first
 * pointed at the current drawable and context, and only then is the scene called. GL init can
 * start a shared loader context and apply vsync. When a re-init happens with no shared context,
 * the scene is told its context was lost. Fullscreen requests are stored by setFullscreenMode and
 * take effect only when flushFullscreenMode is called, which switches the NEWT window and its
 * first monitor's mode.
 */
package app.engine;

import com.ixledex.app.FullscreenMode;
import com.ixledex.app.IApplication;
import com.ixledex.camera.Viewport;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.RenderLoop;
import com.ixledex.opengl.jogamp.JogampApi;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;
import com.jogamp.newt.MonitorDevice;
import com.jogamp.newt.MonitorMode;
import com.jogamp.newt.Screen;
import com.jogamp.newt.opengl.GLWindow;
import com.jogamp.newt.util.MonitorModeUtil;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;

import java.awt.Component;
import java.util.List;

public abstract class AbstractGLDisplay<T extends Component> implements RenderLoop.IDisplayable, ISceneTarget, GLEventListener{

    private final IApplication application;

    private IScene scene;
    private DisplayCapabilities capabilities;
    private JogampApi glApi;

    private final RenderLoop renderLoop;
    private IGLLoaderContext loaderContext;
    /**
     * False after the first GL init. Any later init means the drawable was re-created and its GL
     * objects may be gone.
     */
    private boolean firstFrame = true;
    protected boolean destroyRequest = false;
    /**
     * Drops one display callback that arrives before the render loop has started. After that,
     * display always renders.
     */
    private boolean skipNextFrame = true;

    private FullscreenMode fullscreenMode;
    /**
     * Volatile so that a request stored by setFullscreenMode on one thread is seen by the thread
     * that calls flushFullscreenMode.
     */
    private volatile boolean fullscreenChanged;
    /**
     * Tracks whether the window is currently switched to fullscreen, so repeated flushes with an
     * unchanged mode do not switch it again.
     */
    protected boolean windowFullscreeen;

    public AbstractGLDisplay(IApplication application){
        this.fullscreenMode = new FullscreenMode();
        this.application = application;
        renderLoop = new RenderLoop(this);
    }

    /**
     * Can be called only once. It throws IllegalStateException when a scene has already been set,
     * so a display cannot be rebound to another scene.
     */
    public void init(IScene scene, DisplayCapabilities capabilities, JogampApi externAPI){
        if (this.scene != null) {
            throw new IllegalStateException();
        }
        this.scene = scene;
        this.capabilities = capabilities;
        // Wraps the external API together with this display and its capabilities. Every GL
        // callback below uses this wrapper.
        this.glApi = new JogampApi(this, externAPI, capabilities);
    }

    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height){
        glApi.update(drawable, drawable.getContext());
        scene.reshape(glApi, new Viewport(x, y, width, height));
    }

    @Override
    public void init(GLAutoDrawable drawable){
        // The loader context is created and started before glApi is updated. It receives the same
        // wrapper that getGLApi returns.
        if (capabilities != null && capabilities.isCreateLoaderContext()) {
            this.loaderContext = new SharedGLContextLoader(getGLApi(), drawable);
            this.loaderContext.start();
        }
        glApi.update(drawable, drawable.getContext());
        if (capabilities != null && capabilities.isForceVSync()) {
            // A swap interval of 1 waits for vertical refresh and 0 disables the wait. The
            // interval is set only when forcing is requested; otherwise the driver default stays.
            drawable.getGL().setSwapInterval(capabilities.isVSync() ? 1 : 0);
        }
        // On a second or later init without a shared context, the GL wrapper and the scene are
        // both told the context was lost, and this happens before scene.init rebuilds resources.
        if (!firstFrame && glApi.getSharedContext() == null) {
            glApi.getGL().getGLc().onContextLost();
            scene.onContextLost(glApi);
        }
        firstFrame = false;
        // Sends a reshape for the whole component at origin (0,0), so the scene has a viewport
        // before its init runs.
        final Size size = getComponent().getSize();
        reshape(drawable, 0, 0, size.width, size.height);
        this.scene.init(glApi);
    }

    @Override
    public void display(GLAutoDrawable drawable){
        // For example, the first display callback that arrives while the loop is not started
        // returns without rendering. Every later callback renders.
        if(skipNextFrame && !getRenderLoop().isStarted()){
            skipNextFrame = false;
            return;
        }
        glApi.update(drawable, drawable.getContext());
        // Anything thrown by the scene is logged and swallowed, so one failing frame does not
        // escape from the GL callback.
        try{
            scene.render(glApi);
        }
        catch (Throwable t) {
            Log.printStack(t);
        }
    }

    @Override
    public final void dispose(GLAutoDrawable drawable){
        if(this.loaderContext != null){
            this.loaderContext.stop();
        }
    }

    @Override
    public final boolean isDisplayInThread(){
        return true;
    }

    @Override
    public final GLApiName getGLApiName(){
        return GLApiName.JOGAMP;
    }

    public final void addKeyListener(KeyListener listener){
        getComponent().addKeyListener(listener);
    }

    public final void addMouseListener(MouseListener listener){
        getComponent().addMouseListener(listener);
    }

    public final void addMouseMotionListener(MouseMotionListener listener){
        getComponent().addMouseMotionListener(listener);
    }

    protected abstract GLWindow getGLWindow();

    public final void setFullscreenMode(FullscreenMode mode){
        this.fullscreenMode = mode;
        this.fullscreenChanged = true;
    }

    /**
     * Does nothing when no change is pending. If the screen reports no monitors, the flag stays
     * set and the request is tried again on the next call.
     */
    public final void flushFullscreenMode(){
        if(!this.fullscreenChanged){
            return;
        }
        final GLWindow window = getGLWindow();
        final Screen screen = window.getScreen();
        final List<MonitorDevice> list = screen.getMonitorDevices();
        if(list == null || list.isEmpty()){
            return;
        }
        // Only the first monitor device is switched, both when entering and when leaving
        // fullscreen.
        final MonitorDevice device = list.get(0);
        this.fullscreenChanged = false;
        if(this.fullscreenMode.isFullscreen()){
            if(!this.windowFullscreeen){
                // Ranks the screen's modes against the requested mode by surface width, height,
                // bits per pixel and refresh rate truncated to int.
                final List<MonitorMode> modes = screen.getMonitorModes();
                final List<MonitorMode> list2 = this.fullscreenMode.searchClosest(modes, modes.get(0),
                        mode -> mode.getSurfaceSize().getResolution().getWidth(),
                        mode -> mode.getSurfaceSize().getResolution().getHeight(),
                        mode -> mode.getSurfaceSize().getBitsPerPixel(),
                        mode -> (int)mode.getRefreshRate());
                // Prefers unrotated modes, and falls back to every ranked candidate when none of
                // them has rotation 0.
                List<MonitorMode> list3 = MonitorModeUtil.filterByRotation(list2, 0);
                if(list3.isEmpty()){
                    list3 = list2;
                }
                // With no candidate the monitor mode is left unchanged, but the window still goes
                // fullscreen below.
                if(!list3.isEmpty()){
                    device.setCurrentMode(list3.get(0));
                }
                this.windowFullscreeen = true;
                window.setFullscreen(this.windowFullscreeen);
            }
        }
        else{
            // When leaving fullscreen, the window is restored first, then the monitor's original
            // mode is set back if the device reports one.
            if(this.windowFullscreeen){
                this.windowFullscreeen = false;
                window.setFullscreen(this.windowFullscreeen);
                MonitorMode mode = device.getOriginalMode();
                if(mode != null){
                    device.setCurrentMode(mode);
                }
            }
        }
    }

    /**
     * Picks the GL profile from the external API. For example, GLES with version 30 gives GL2ES2
     * and GLES with 11 gives GL2ES1. Desktop with 45 gives GL4, 33 gives GL3 and 21 gives GL2. The
     * external API must be set or IllegalStateException is thrown.
     */
    public static final GLCapabilities createGLCapabilities(JogampApi externAPI, DisplayCapabilities capabilities){
        if(externAPI == null){
            throw new IllegalStateException("ISceneTarget not initialized");
        }
        final boolean isGLEs = externAPI.isGLEs();
        final int mainVersion = externAPI.getGLApiVersion();
        final String profile;
        if(isGLEs && mainVersion >= 20){
            profile = GLProfile.GL2ES2;
        }
        else if(isGLEs){
            profile = GLProfile.GL2ES1;
        }
        else if(!isGLEs && mainVersion >= 40){
            profile = GLProfile.GL4;
        }
        else if(!isGLEs && mainVersion >= 30){
            profile = GLProfile.GL3;
        }
        else{
            profile = GLProfile.GL2;
        }

        final GLCapabilities cap = new GLCapabilities(GLProfile.get(profile));
        // With null capabilities, the profile's default GLCapabilities are returned unchanged.
        if(capabilities != null){
            cap.setDepthBits(capabilities.getNumDepthBits());
            cap.setStencilBits(capabilities.getNumStencilBits());
            cap.setRedBits(capabilities.getNumRedBits());
            cap.setGreenBits(capabilities.getNumGreenBits());
            cap.setBlueBits(capabilities.getNumBlueBits());
            cap.setAlphaBits(capabilities.getNumAlphaBits());
            cap.setAccumRedBits(capabilities.getNumAccumRedBits());
            cap.setAccumGreenBits(capabilities.getNumAccumGreenBits());
            cap.setAccumBlueBits(capabilities.getNumAccumBlueBits());
            cap.setAccumAlphaBits(capabilities.getNumAccumAlphaBits());
            cap.setHardwareAccelerated(capabilities.isHardwareAcceleration());
            // Multisampling turns on only for a positive sample count. Zero or a negative count
            // explicitly turns sample buffers off.
            if(capabilities.getNumSamples() > 0){
                cap.setNumSamples(capabilities.getNumSamples());
                cap.setSampleBuffers(true);
            }
            else{
                cap.setNumSamples(0);
                cap.setSampleBuffers(false);
            }
            cap.setBackgroundOpaque(capabilities.isOpaque());
        }
        return cap;
    }

    @Override
    public IApplication getApplication(){
        return application;
    }

    @Override
    public IScene getScene(){
        return scene;
    }

    @Override
    public DisplayCapabilities getCapabilities(){
        return capabilities;
    }

    @Override
    public JogampApi getGLApi(){
        return glApi;
    }

    @Override
    public RenderLoop getRenderLoop(){
        return renderLoop;
    }

    @Override
    public IGLLoaderContext getLoaderContext(){
        return loaderContext;
    }

    public FullscreenMode getFullscreenMode(){
        return fullscreenMode;
    }
}
