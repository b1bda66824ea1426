/*
 * Hosts a scene target inside a Swing applet. The applet's init reads the applet parameters into
 * ApplicationSettings and schedules initApp on the event dispatch thread with this applet as host.
 * initApp calls back init(ISceneTarget, ApplicationSettings), which puts the target's AWT canvas
 * in glPanel, wires focus and mouse events and applies the scene size. run is then called on the
 * returned application, which is this applet unless the target is itself an application. run shows
 * the applet and starts the render loop. stop, destroy and exit all end in stopRenderLoop, which
 * leaves fullscreen before stopping the loop.
 */
package com.ixledex.app;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Applet container for a scene target. Rendering code is responsibility of the scene target.
 * 
 * Applet parameters:
 * renderer - Name of the OpenGL api ({@link GLApiName}).
 * glScene - Class name of the scene.
 * multipleContext - true or false.
 * capabilities - "-fsaa=N" and/or "-vsync=on|off".
 */
public class GLApplet extends JApplet implements IApplication, MouseListener
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * True only when both the renderer and glScene parameters are present; without them init sets
	 * nothing up.
	 */
	private boolean configured;
    private ISceneTarget sceneTarget;
    private final JPanel glPanel = new JPanel();
    /**
     * Set by setFullscreenMode, which only records the mode. run re-applies the stored mode when
     * this flag is true.
     */
    private boolean fullscreenReady;
    private FullscreenMode fullscreenMode = new FullscreenMode();
    
    @Override
    public void init()
    {
        String openGLApi = getParameter("renderer");
        String className = getParameter("glScene");
        
        configured = openGLApi != null && className != null;
        if(configured == false)
            return;
        
        String multipleContext = getParameter("multipleContext");
        
        String parameters;
        parameters = getParameter("capabilities");
        DisplayCapabilities capabilities = new DisplayCapabilities();
        
        if(parameters != null)
        {
            StringTokenizer tokenizer = new StringTokenizer(parameters);
            while(tokenizer.hasMoreTokens())
            {
                String token = tokenizer.nextToken();
                // For example, "-fsaa=4" gives substring "4" and four samples. A non-numeric value
                // is logged and ignored, leaving the default.
                if(token.startsWith("-fsaa="))
                {
                    String samples = token.substring(6);
                    try
                    {
                        capabilities.setNumSamples(Integer.parseInt(samples));
                    }
                    catch(Throwable e)
                    {
                        Log.printStack(e, "Wrong parameter");
                    }
                }
                else if(token.startsWith("-vsync="))
                {
                    // Only "on" and "off" change the vsync mode; any other value leaves the
                    // capabilities untouched.
                    String vsync = token.substring(7);
                    if(vsync.equals("on"))
                    {
                        capabilities.setVSyncMode(true, true);
                    }
                    else if(vsync.equals("off"))
                        capabilities.setVSyncMode(true, false);
                }
            }
        }
        
        try
        {
            // An unknown api name makes valueOf throw IllegalArgumentException, and a missing
            // scene class makes forName throw. Both are logged below and the applet stays empty.
            final ApplicationSettings applicationSettings = new ApplicationSettings(GLApiName.valueOf(openGLApi), capabilities, null);
            @SuppressWarnings("unchecked")
            Class<? extends IScene> sceneClass = (Class<? extends IScene>)Class.forName(className);
            applicationSettings.setScene(sceneClass);
            // A missing value, or anything other than "true" ignoring case, gives false.
            applicationSettings.setUseMultipleContext(multipleContext != null && Boolean.parseBoolean(multipleContext));
            
        // Settings is valid. Create the scene. 
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Deferred to the event dispatch thread so the Swing components are built
                    // there. run is invoked on whatever application initApp returns.
                    applicationSettings.initApp(GLApplet.this).run();
                }
            });
        }
        catch(Exception e)
        {
            Log.printStack(e);
        }
    }
    
    @Override
    public void start()
    {
    }
    
    @Override
    public void run()
    {
        // Making the applet visible also refocuses the scene. The panel is sized and laid out
        // before the render loop starts.
        this.setVisible(true);
        glPanel.setSize(getWidth(), getHeight());
        validate();
        
        if(fullscreenReady)
            setFullscreenMode(fullscreenMode);
        
        if(sceneTarget != null)
            sceneTarget.getRenderLoop().start();
    }
    
    @Override
    public void stop()
    {
        stopRenderLoop();
    }
    
    @Override
    public void destroy()
    {
        exit();
    }

    @Override
    public void exit()
    {
        // The constructor does the work, so the created object is not kept.
        new ExitRunner();
    }
    
    /**
     * Stops the render loop, on the event dispatch thread unless the render loop is current.
     */
    final class ExitRunner implements Runnable
    {
        private GLApplet applet;
        
        public ExitRunner()
        {
            applet = GLApplet.this;
            
            // JOGAMP targets, and any render loop that is not current, are stopped later on the
            // event dispatch thread. Otherwise, or when there is no target, the stop runs at once
            // in the calling thread.
            if(sceneTarget == null)
                run();
            else if(sceneTarget.getGLApiName() == GLApiName.JOGAMP || sceneTarget.getRenderLoop().isCurrent() == false)
                SwingUtilities.invokeLater(this);
            else
                run();
        }
        
        @Override
        public final void run()
        {
            applet.stopRenderLoop();
        }
    }
    
    private final void stopRenderLoop()
    {
        // Fullscreen is switched off and re-applied before the loop stops.
        if(fullscreenMode.isFullscreen())
        {
            fullscreenMode.setFullscreen(false);
            setFullscreenMode(fullscreenMode);
        }

        if(sceneTarget != null)
            sceneTarget.getRenderLoop().stop();
    }

    @Override
    public void setAppLocation(Point point)
    {
        if(fullscreenMode.isFullscreen() == false)
            this.setLocation(point.x, point.y);
    }

    @Override
    public Point getAppLocation()
    {
        return new Point(getX(), getY());
    }

    @Override
    public void setAppSize(Size size)
    {
        if(fullscreenMode.isFullscreen() == false)
            setSize(size.width, size.height);
    }

    @Override
    public Size getAppSize()
    {
        return new Size(getWidth(), getHeight());
    }
    
    @Override
    public void setFullscreenMode(FullscreenMode fullscreen)
    {
        fullscreenReady = false;
        fullscreenMode = fullscreen;
        fullscreenReady = true;
    }
    
    @Override
    public void setTitle(String title)
    {
    }
    
    @Override
    public void init(ISceneTarget sceneTarget, ApplicationSettings settings)
    {
        this.sceneTarget = sceneTarget;
        
        Color4 backgroundColor = settings.getBackgroundColor();
        glPanel.setBackground(new Color(
                GLFrame.toColorComponent(backgroundColor.r), 
                GLFrame.toColorComponent(backgroundColor.g), 
                GLFrame.toColorComponent(backgroundColor.b), 
                GLFrame.toColorComponent(backgroundColor.a)));
        
        glPanel.setLayout(new BorderLayout());
        glPanel.setBackground(Color.black);
        
        // Sized to the applet before becoming the content pane, so the canvas added at CENTER
        // fills it.
        glPanel.setSize(getWidth(), getHeight());
        setContentPane(glPanel);
        
        // Get a platform specific component.
        IComponent component;
        if((component = sceneTarget.getComponent()) != null)
        {
            // Add canvas at the center of the panel.
            Canvas canvas;
            // A component without an AWT canvas adds nothing to the panel, but still gets focus
            // and the mouse listener.
            if((canvas = (Canvas)component.getAwtCanvas()) != null) 
            {
                // Set min size of glPanel to 0.
                glPanel.setMinimumSize(new Dimension(0,0));
                glPanel.add(canvas, BorderLayout.CENTER);
            }
            
            // Focus the scene and listen to the mouse.
            component.requestFocus();
            // Listening lets mouseEntered give focus back to the scene.
            component.addMouseListener(this);
        }
        
        validate();
        
        setFullscreenMode(settings.getFullscreenMode());
        
        // In windowed mode the scene size, 640x480 unless changed, is applied to the target's
        // component.
        if(settings.getFullscreenMode().isFullscreen() == false)
        {
            Size sceneSize = settings.getSceneSize();
            sceneTarget.getComponent().setSize(sceneSize.width, sceneSize.height);
        }
    }
    
    protected final JPanel getGLPanel()
    {
        return glPanel;
    }
    
    @Override
    public ISceneTarget getSceneTarget()
    {
        return sceneTarget;
    }
    
    private final void focusScene()
    {
        ISceneTarget sceneTarget;
        IComponent component;
        // Copies the field once and checks both the target and its component for null before
        // focusing.
        if((sceneTarget = this.sceneTarget) != null && (component = sceneTarget.getComponent()) != null)
            component.requestFocus();
    }
    
    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        
        if(visible)
            focusScene();
    }

    @Override
    public void mouseEntered(MouseEvent mouseEvent)
    {
        // Focus moves to the scene only while the applet is active.
        if(isActive())
            focusScene();
    }

    @Override
    public boolean mouseClicked(MouseEvent mouseEvent)
    {
        return false;
    }

    @Override
    public void mouseExited(MouseEvent mouseEvent)
    {
    }

    @Override
    public boolean mousePressed(MouseEvent mouseEvent)
    {
        return false;
    }

    @Override
    public boolean mouseReleased(MouseEvent mouseEvent)
    {
        return false;
    }

    @Override
    public FullscreenMode getFullscreenMode()
    {
        return fullscreenMode;
    }
    
}
