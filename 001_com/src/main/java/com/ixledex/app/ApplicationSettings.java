/*
 * Holds everything needed to build a rendering application: the OpenGL api, the scene class, size,
 * background colour, fullscreen mode, display capabilities and a shared context. It then turns
 * these into an IApplication. Both initApp and createAppOffscreen first call verifyOpenGLApi,
 * which may replace an unsupported api with the first available one unless the api is read only.
 * Next, a scene target class is chosen by api name and loaded reflectively. A scene is
 * instantiated for that target, and the target is initialized with it. Finally the application's
 * init receives the target and these settings. Failures after the api check are logged and
 * returned as a null application.
 */
package com.ixledex.app;

import app.engine.SettingsDialog;

import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.util.Array;
import com.ixledex.util.Reflection;

import java.lang.reflect.Constructor;
import java.util.function.Consumer;

/**
 * Application and scene settings to create scene and window.
 * Contains OpenGL api, display capabilities and user scene.
 */
public final class ApplicationSettings {
    // Disable DirectDraw usage of Java2D.
    static
    {
        // Any Throwable from setting the property is only logged, so loading this class never
        // fails because of it; the property is set once, when the class is first loaded.
        try
        {
            System.setProperty("sun.java2d.noddraw", "true");
        }
        catch(Throwable e)
        {
            Log.printStack(e);
        }
    }
    
    private GLApiName openGLApi;
    /**
     * When true, setOpenGLApi throws and verifyOpenGLApi will not substitute an available api.
     */
    private boolean glApiReadOnly;
    /**
     * Instantiated reflectively. It may stay null for initApp, in which case the target is
     * initialized with a null scene, but createAppOffscreen rejects null.
     */
    private Class<? extends IScene> scene;
    
    /**
     * Defaults to 640x480. Offscreen creation passes it to the offscreen class and rejects null.
     */
    private Size sceneSize = new Size(640,480);
    private Color4 backgroundColor = Color4.BLACK;
    private Consumer<IApplication> closingFunction = null;
    private FullscreenMode fullscreenMode = new FullscreenMode();

    /**
     * May be null when the one-argument constructor is used; verifyOpenGLApi then logs the api
     * without the Es or version parts.
     */
    private final DisplayCapabilities displayCapabilities;
    // Thread shared OpenGL context.
    private final IGLApi glContextShared;
    /**
     * Only read for LWJGL, where it selects GLCanvas_lwjgl instead of GLCanvasDisplay_lwjgl.
     */
    private boolean useMultipleContext;
    
    public ApplicationSettings(GLApiName openGLApi)
    {
        this(openGLApi, null, null);
    }
    
    public ApplicationSettings(GLApiName openGLApi, DisplayCapabilities displayCapabilities, IGLApi glContextShared)
    {
        this.openGLApi = openGLApi;
        this.displayCapabilities = displayCapabilities;
        this.glContextShared = glContextShared;
    }
    
    /**
     * Read only mode throws before anything is stored. Otherwise the value is stored and then
     * checked with GLApiName.isSupported, which may throw.
     */
    public final void setOpenGLApi(GLApiName openGLApi)
    {
        if(glApiReadOnly == false)
        {
            this.openGLApi = openGLApi;
        }
        else
            throw new RuntimeException("Renderer is read only");
        
        if(GLApiName.isSupported(openGLApi) == false)
            throw unsupportedApiError();
    }
    
    public final void showDialog()
    {
        SettingsDialog.show(this);
    }
    
    public final IApplication createApp()
    {
        // Passing null makes initApp build a GLFrame host and request a non-embedded target.
        return this.initApp(null);
    }
    
    /**
     * Initialize the application.
     * 
     * @param initializator - Application hosting the scene target, or null to create a new {@link GLFrame}.
     * 
     * @return - The scene target if it is itself an application, otherwise the given or new application; null on failure.
     */
    public final IApplication initApp(IApplication initializator)
    {
        // This call sits outside any try block, so an unsupported api throws instead of returning
        // null.
        verifyOpenGLApi();
        
        // Computed before a GLFrame may replace the null argument, so it is true only for a host
        // supplied by the caller. For example, JOGAMP then gets NativeCanvas_jogamp and LWJGL3 is
        // refused.
        final boolean embedded = initializator != null;
        
        if(initializator == null)
        {
            try
            {
                initializator = new GLFrame();
            }
            catch (Throwable e)
            {
                Log.printStack(e);
                return null;
            }
        }
        
        ISceneTarget sceneTarget = null;
        try
        {
            sceneTarget = createSceneTarget(initializator, embedded);
        }
        catch (Throwable e)
        {
            Log.printStack(e);
            return null;
        }
        
        // A target that is itself an application takes over the host role; otherwise the
        // initializator is returned.
        IApplication application = sceneTarget instanceof IApplication ? 
                (IApplication)sceneTarget : initializator;
        
        // Runs outside the try blocks, so exceptions from init reach the caller.
        application.init(sceneTarget, this);
        return application;
    }
    
    public final IApplication createAppOffscreen()
    {
        // Scene and size are checked before the api, so missing inputs fail with
        // IllegalArgumentException before any api substitution or logging.
        Class<? extends IScene> sceneClass = getScene();
        
        if(sceneClass == null)
            throw new IllegalArgumentException("Scene missing");
        
        if(getSceneSize() == null)
            throw new IllegalArgumentException("Offscreen requires scene size");
        
        verifyOpenGLApi();
        
        IApplication app = null;
        try
        {
            // Order matters: the offscreen app supplies its own scene target, the scene is built
            // for that target, the target is initialized with it, and only then does the app
            // receive the target.
            app = createOffscreenApp();
        
            ISceneTarget sceneTarget = app.getSceneTarget();
            IScene scene = createSceneInstance(sceneClass, sceneTarget);
            sceneTarget.init(scene, getDisplayCapabilities(), getGLContextShared());
            app.init(sceneTarget, this);
        }
        catch (Throwable e)
        {
            Log.printStack(e);
            return null;
        }
        
        return app;
    }

    /**
     * Create scene target and scene with settings.
     * 
     * @exception Exception - Returned the same instance of the exception as <code>ISceneTarget.init</code>.
     * 
     * @see ISceneTarget#init(IScene, DisplayCapabilities, IGLApi)
     */
    public final ISceneTarget createSceneTarget(IApplication initializator, boolean embedded) throws Exception
    {
        // Only failures creating the target are logged here. Scene and init failures are rethrown
        // as is and logged by initApp.
        ISceneTarget sceneTarget = null;
        try
        {
            sceneTarget = createTargetInstance(initializator, embedded);
        }
        catch(Exception e)
        {
            Log.printStack(e);
            throw e;
        }
        
        IScene scene = null;
        if(getScene() != null) // Scene maybe initialized after createSceneTarget().
        {
            try
            {
                scene = createSceneInstance(getScene(), sceneTarget);
            }
            catch(Exception e)
            {
                throw e;
            }
        }
            
        try
        {
            // The scene may be null here when no scene class was set.
            sceneTarget.init(scene, getDisplayCapabilities(), getGLContextShared());
        }
        catch(Exception e)
        {
            throw e;
        }
        
        return sceneTarget;
    }
    
    /**
     * Keeps a supported api, otherwise picks the first entry of GLApiName.getApiAvailables(). For
     * example, with a null api, read only off and a list starting with LWJGL3, the settings switch
     * to LWJGL3. setOpenGLApi still rechecks support, and an empty list or read only mode ends in
     * the unsupported error.
     */
    private final void verifyOpenGLApi()
    {
        boolean supported = false;
        if(getOpenGLApi() != null)
        {
            if(GLApiName.isSupported(getOpenGLApi()))
                supported = true;
        }
        
        if(supported == false && isGLApiReadOnly() == false)
        {
            Array<GLApiName> apiAvailables = GLApiName.getApiAvailables();
            if(apiAvailables.isEmpty() == false)
            {
                setOpenGLApi(apiAvailables.get(0));
                supported = true;
            }
        }
        
        if(supported == false)
            throw unsupportedApiError();
        
        // With ES capabilities and api version 3, the log reads "OpenGL Es 3 api: " followed by
        // the api name; without capabilities it is "OpenGL api: " plus the name.
        String es = "";
        String version = "";
        
        if(displayCapabilities != null)
        {
            if(displayCapabilities.isGLEsApi())
                es = " Es";
            
            if(displayCapabilities.getGLApiVersion() > 0)
                version = " " + displayCapabilities.getGLApiVersion();
        }
        
        Log.printf("OpenGL%s%s api: %s\n", es, version, getOpenGLApi());
    }
    
    private static RuntimeException unsupportedApiError()
    {
        return new RuntimeException("OpenGL api not supported");
    }

    @SuppressWarnings("unchecked")
    private ISceneTarget createTargetInstance(IApplication initializator, boolean embedded) throws Exception
    {
        Class<? extends ISceneTarget> targetClass;
        // Each api maps to a target class loaded by name, so a backend whose classes are not on
        // the classpath fails here with ClassNotFoundException.
        switch(getOpenGLApi())
        {
            case LWJGL :
            {
                if(isUseMultipleContext())
                    targetClass = (Class<? extends ISceneTarget>)Class.forName("com.ixledex.scene.target.lwjgl.GLCanvas_lwjgl");
                else
                    targetClass = (Class<? extends ISceneTarget>)Class.forName("com.ixledex.scene.target.lwjgl.GLCanvasDisplay_lwjgl");
                
                break;
            }
            case LWJGL3 :
            {
                // LWJGL3 only supports its own window, so a caller-supplied host is refused.
                if(embedded)
                    throw new UnsupportedOperationException("Use legacy LWJGL to use custom window");
                
                targetClass = (Class<? extends ISceneTarget>)Class.forName("com.ixledex.scene.target.lwjgl3.GlfWindow_lwjgl");
                break;
            }
            case JOGAMP :
            {
                if(embedded)
                    targetClass = (Class<? extends ISceneTarget>)Class.forName("com.ixledex.scene.target.jogamp.NativeCanvas_jogamp");
                else
                    targetClass = (Class<? extends ISceneTarget>)Class.forName("com.ixledex.scene.target.jogamp.NativeWindow_jogamp");
                
                break;
            }
            case ANDROID :
            {
                targetClass = (Class<? extends ISceneTarget>)Class.forName("com.ixledex.scene.target.android.SceneTarget_android");
                break;
            }
            default :
                throw unsupportedApiError();
        }
       
        /* 
         * Prefer a constructor taking the application, otherwise use the default constructor.
         */
        Constructor<? extends ISceneTarget> constructor;
        // The lookup uses the host's runtime class. If the matching constructor throws, the error
        // is logged and the no-argument constructor is used instead, so the target may be created
        // without its host.
        if((constructor = Reflection.getConstructor(targetClass, initializator.getClass())) != null)
        {
            try
            {
                return Reflection.newInstance(constructor, initializator);
            }
            catch(Throwable e)
            {
                Log.printStack(e);
            }
        }
        
        return targetClass.newInstance();
    }
    
    private static IScene createSceneInstance(Class<? extends IScene> sceneClass, ISceneTarget target) throws Exception
    {
        /*
         * Prefer a constructor taking the scene target, otherwise use the default constructor.
         */
        Constructor<? extends IScene> constructor;
        // A null target skips the lookup and always uses the no-argument constructor; a failing
        // target constructor falls back the same way.
        if(target != null && (constructor = Reflection.getConstructor(sceneClass, target.getClass())) != null)
        {
            try
            {
                return Reflection.newInstance(constructor, target);
            }
            catch(Throwable e)
            {
                Log.printStack(e);
            }
        }
        
        return sceneClass.newInstance();
    }
    
    /**
     * Create the offscreen application of the current OpenGL api.
     * 
     * @return - Not null.
     * 
     * @exception InstantiationException - If no found constructor of offscreen class (no args).
     */
    @SuppressWarnings("unchecked")
    private IApplication createOffscreenApp() throws Exception 
    {
        Class<? extends IApplication> sceneClass;
        // There is no ANDROID case, so offscreen creation on Android ends in the unsupported api
        // error.
        switch(getOpenGLApi())
        {
            case LWJGL :
            {
                sceneClass = (Class<? extends IApplication>)Class.forName("com.ixledex.scene.target.lwjgl.Offscreen_lwjgl");
                break;
            }
            case LWJGL3 :
            {
                sceneClass = (Class<? extends IApplication>)Class.forName("com.ixledex.scene.target.lwjgl3.Offscreen_lwjgl");
                break;
            }
            case JOGAMP :
            {
                sceneClass = (Class<? extends IApplication>)Class.forName("com.ixledex.scene.target.jogamp.Offscreen_jogamp");
                break;
            }
            default :
                throw unsupportedApiError();
        }
        
        /*
         * Prefer a constructor taking the scene size.
         */
        Constructor<? extends IApplication> constructor;
        // Uses the Size constructor when one exists, passing the scene size checked non-null by
        // createAppOffscreen; otherwise it falls back to the no-argument constructor.
        if((constructor = Reflection.getConstructor(sceneClass, Size.class)) != null)
        {
            try
            {
                return Reflection.newInstance(constructor, getSceneSize());
            }
            catch(Throwable e)
            {
                Log.printStack(e);
            }
        }
        
        return sceneClass.newInstance();
    }
    
    public final GLApiName getOpenGLApi()
    {
        return openGLApi;
    }

    public final boolean isGLApiReadOnly()
    {
        return glApiReadOnly;
    }

    public final Class<? extends IScene> getScene()
    {
        return scene;
    }

    public final Size getSceneSize()
    {
        return sceneSize;
    }

    public final Color4 getBackgroundColor()
    {
        return backgroundColor;
    }

    public final Consumer<IApplication> getClosingFunction()
    {
        return closingFunction;
    }

    public final FullscreenMode getFullscreenMode()
    {
        return fullscreenMode;
    }

    public final DisplayCapabilities getDisplayCapabilities()
    {
        return displayCapabilities;
    }

    public final IGLApi getGLContextShared()
    {
        return glContextShared;
    }
    
    public final boolean isUseMultipleContext()
    {
        return useMultipleContext;
    }

    /**
     * Only affects later calls to setOpenGLApi and verifyOpenGLApi.
     */
    public final void setGLApiReadOnly(boolean glApiReadOnly)
    {
        this.glApiReadOnly = glApiReadOnly;
    }

    public final void setScene(Class<? extends IScene> scene)
    {
        this.scene = scene;
    }

    public final void setSceneSize(Size sceneSize)
    {
        this.sceneSize = sceneSize;
    }

    public final void setBackgroundColor(Color4 backgroundColor)
    {
        this.backgroundColor = backgroundColor;
    }

    public final void setClosingFunction(Consumer<IApplication> closingFunction)
    {
        this.closingFunction = closingFunction;
    }

    public final void setFullscreenMode(FullscreenMode fullscreenMode)
    {
        this.fullscreenMode = fullscreenMode;
    }

    public final void setUseMultipleContext(boolean useMultipleContext)
    {
        this.useMultipleContext = useMultipleContext;
    }

}
