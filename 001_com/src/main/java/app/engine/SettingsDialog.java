/*
 * Shows a modal Swing dialog for editing the fullscreen flag, screen resolution, windowed scene
 * size and OpenGL API held in an ApplicationSettings, and writes them back when Save is pressed.
 * The static show swaps in the system look and feel for the dialog's lifetime. Each control is
 * built lazily by its getter, and getContentPanel, called from the constructor, pulls them all
 * into a grid. Save copies the controls into settings and disposes the dialog; closing the window
 * or typing Escape in the dialog ends the process instead.
 */
package app.engine;

import com.ixledex.app.ApplicationSettings;
import com.ixledex.awt.display.AwtDisplay;
import com.ixledex.io.log.Log;
import com.ixledex.math.Size;
import com.ixledex.opengl.GLApiName;
import com.ixledex.util.Array;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public final class SettingsDialog extends JDialog implements KeyListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Because the dialog is modal, setVisible blocks until it is disposed, so the saved look and
     * feel is restored only after the user is done. Failures to switch look and feel are ignored
     * and the dialog opens with whatever is active.
     */
    public static void show(ApplicationSettings settings)
    {
        LookAndFeel savedLAF = UIManager.getLookAndFeel();
    	
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch(Throwable e) {}
        
        SettingsDialog dialog = new SettingsDialog(settings);
        // With no API available the constructor has already shown a message and disposed the
        // dialog, so it is not shown.
        if (!dialog.apis.isEmpty())
            dialog.setVisible(true);
        
        try {
            UIManager.setLookAndFeel(savedLAF);
        } catch(Throwable e) {}
    }
    
    private final ApplicationSettings settings;
    /**
     * Filled by getResolutionList; the list model and the Save handler both index into it, so its
     * order is the order shown.
     */
    private List<Size> screenResolutions = null;
    /**
     * Evaluated before the constructor body runs, so the emptiness check there and getApiList can
     * use it.
     */
    private final Array<GLApiName> apis = GLApiName.getApiAvailables();
    
    private JPanel contentPanel = null;
    
    private JLabel resolutionLabel = null;
    private JList<String> resolutionList = null;
    
    private JLabel fullscreenLabel = null;
    private JCheckBox fullscreenCheckBox = null;
    
    private JButton saveButton = null;
    
    private JLabel glSizeLabel = null;
    private JLabel apiLabel = null;
    
    private JList<GLApiName> apiList = null;
    
    private JTextField widthField = null;
    private JTextField heightField = null;
    
    private JLabel xLabel = null;

    /**
     * Fullscreen enables the resolution picker; windowed mode enables the width and height fields
     * instead. Calling it builds any of these controls not yet made.
     */
    private void refreshEnabledState()
    {
        final boolean fullscreen = getFullscreenCheckBox().isSelected();
        
        getResolutionLabel().setEnabled(fullscreen);
        getResolutionList().setEnabled(fullscreen);
        getGlSizeLabel().setEnabled(!fullscreen);
        getWidthField().setEnabled(!fullscreen);
        getXLabel().setEnabled(!fullscreen);
        getHeightField().setEnabled(!fullscreen);
    }
    
    /**
     * A null size leaves the fields untouched.
     */
    private void showSize(Size size)
    {
        if (size != null)
        {
            getHeightField().setText(Integer.toString(size.height));
            getWidthField().setText(Integer.toString(size.width));
        }
    }
    
    /**
     * Returns -1 for any text that is not an int, including an empty field; callers treat -1 as no
     * value.
     */
    private int parseWidth()
    {
        try {
            return Integer.parseInt(getWidthField().getText());
        } catch(Exception e) {
            return -1;
        }
    }
    
    private int parseHeight()
    {
        try {
            return Integer.parseInt(getHeightField().getText());
        } catch(Exception e) {
            return -1;
        }
    }
    
	private SettingsDialog(ApplicationSettings settings)
    {
	    // Must be set first, since getContentPanel below reads settings while building controls.
	    this.settings = settings;
	    
	    setModal(true);
		setAlwaysOnTop(true);
		setContentPane(getContentPanel());
        setTitle("Settings - Bonzai Engine - www.studio.example");
		setSize(320, 260);
		setLocationRelativeTo(null);
        setContentPane(getContentPanel());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		// Every focusable control also registers this dialog as a key listener, so keyTyped sees
		// Escape wherever focus is.
		addKeyListener(this);
		
		// Closing the settings window quits the application
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});

		// The panel is still built when no API exists; show then skips setVisible because the list
		// is empty.
		if (apis.isEmpty())
		{
		    JOptionPane.showMessageDialog(null, "OpenGL Api not found, please contact support.");
		    
		    dispose();
		}
    }
    
	private JPanel getContentPanel()
    {
        if (contentPanel == null)
        {
            GridBagConstraints constraints;
            contentPanel = new JPanel();
            contentPanel.setLayout(new GridBagLayout());
            
			// Rows 1 to 5 hold, in order, API, fullscreen, resolution, scene size and the Save
			// button; column 0 holds labels and the rest span columns 1 to 3. Only the resolution
			// row and the two size fields have nonzero weights, so they take any extra space.
			constraints = new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(4, 18, 0, 0), 0, 0);
			contentPanel.add(getApiLabel(), constraints);
			
            constraints = new GridBagConstraints(1, 1, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 0, 18), 0, 0);
            contentPanel.add(getApiList(), constraints);
            
            constraints = new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 18, 0, 0), 0, 0);
            contentPanel.add(getFullscreenLabel(), constraints);
            
            constraints = new GridBagConstraints(1, 2, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(4, 0, 0, 18), 0, 0);
            contentPanel.add(getFullscreenCheckBox(), constraints);

            constraints = new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 18, 0, 0), 0, 0);
            contentPanel.add(getResolutionLabel(), constraints);

            constraints = new GridBagConstraints(1, 3, 3, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 0, 18), 0, 0);
            contentPanel.add(new JScrollPane(getResolutionList()), constraints);
            

            constraints = new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 18, 4, 0), 0, 0);
            contentPanel.add(getGlSizeLabel(), constraints);

            constraints = new GridBagConstraints(1, 4, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0);
            contentPanel.add(getWidthField(), constraints);
            
            constraints = new GridBagConstraints(2, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0);
            contentPanel.add(getXLabel(), constraints);
            
            constraints = new GridBagConstraints(3, 4, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 4, 18), 0, 0);
            contentPanel.add(getHeightField(), constraints);

            constraints = new GridBagConstraints(0, 5, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 18, 10, 18), 0, 0);
            contentPanel.add(getSaveButton(), constraints);
            
            // A missing scene size is shown as 640x480; that default reaches settings only if Save
            // is pressed.
            Size size = settings.getSceneSize();
            if (size == null)
                size = new Size(640, 480);
            showSize(size);
            
        	{
        		// The resolution list was first built inside refreshEnabledState, before it was
        		// wrapped in the scroll pane, so the scroll done by setSelectedValue had no
        		// viewport; scrolling again now brings the stored resolution into view.
        		int inx = getResolutionList().getSelectedIndex();
        		
                if (inx != -1)
                    getResolutionList().ensureIndexIsVisible(inx);
        	}
        }
        
        return contentPanel;
    }
	
	private JLabel getApiLabel()
	{
		if (apiLabel == null)
		    apiLabel = new JLabel("OpenGL Api");
		
		return apiLabel;
	}
	
    private JLabel getFullscreenLabel()
    {
        if (fullscreenLabel == null)
            fullscreenLabel = new JLabel("Fullscreen");
        
        return fullscreenLabel;
    }
    
    private JCheckBox getFullscreenCheckBox()
    {
        if (fullscreenCheckBox == null)
        {
            fullscreenCheckBox = new JCheckBox();
            fullscreenCheckBox.setHorizontalAlignment(SwingConstants.CENTER);
            fullscreenCheckBox.setSelected(settings.getFullscreenMode().isFullscreen());
            fullscreenCheckBox.addKeyListener(this);
            
            // The field is already assigned, so the getFullscreenCheckBox call inside
            // refreshEnabledState returns it instead of recursing. This call creates the
            // resolution, size and label controls and sets their enabled state from the stored
            // fullscreen mode; the change listener keeps them in step as the box is toggled.
            refreshEnabledState();
            
            fullscreenCheckBox.addChangeListener(e ->
            {
                refreshEnabledState();
            });
        }
        
        return fullscreenCheckBox;
    }
    
    private JLabel getResolutionLabel()
    {
        if (resolutionLabel == null)
        {
            resolutionLabel = new JLabel();
            resolutionLabel.setText("Screen resolution");
            // Starts disabled, but refreshEnabledState, which calls this getter, sets the real
            // state right after.
            resolutionLabel.setEnabled(false);
        }
        
        return resolutionLabel;
    }

    private JList<String> getResolutionList()
    {
        if (resolutionList == null)
        {
            // Copies the display's resolutions into a list so the model can read them by index.
            screenResolutions = AwtDisplay.getScreenResolutions().stream().collect(Collectors.toList());
            
            resolutionList = new JList<String>(new AbstractListModel<String>() {
                @Override
                public int getSize() {
                    return screenResolutions.size();
                }
                @Override
                public String getElementAt(int index)
                {
                	Size size = screenResolutions.get(index);
                	
                	// Entries read as width*height, e.g. 1920*1080; the stored resolution is
                	// selected below by matching this same text, so both must use the same format.
                	return size.width + "*" + size.height;
                }
            });
            resolutionList.setVisible(true);
            resolutionList.setEnabled(false);
            resolutionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            resolutionList.addKeyListener(this);
            
            
        	{
        		// If the stored resolution is null or matches no entry, nothing is selected and
        		// Save leaves the stored resolution unchanged unless the user picks a row.
        		Size size = settings.getFullscreenMode().getResolution();
        				
				if (size != null)
				{
	        		String value = size.width + "*" + size.height;
	        		
					resolutionList.setSelectedValue(value, true);
				}
        	}
    	}
        
        return resolutionList;
    }
    
    private JButton getSaveButton()
    {
        if (saveButton == null)
        {
            saveButton = new JButton("Save");
            saveButton.addKeyListener(this);
            
            saveButton.addActionListener((event) ->
            {
            	// The fullscreen flag is always written; the resolution only when a row is
            	// selected, and the scene size only when both fields parse.
            	settings.getFullscreenMode().setFullscreen(getFullscreenCheckBox().isSelected());
                
            	{
            		int inx = getResolutionList().getSelectedIndex();
            		
					if (inx >= 0)
					    settings.getFullscreenMode().setResolution(screenResolutions.get(inx));
            	}
            	
            	{
            		int width = parseWidth();
            		int height = parseHeight();
            		
            		// For example, fields "800" and "600" store 800x600, while an empty height
            		// leaves the old scene size.
            		Size newSize = (width != -1 && height != -1) ? new Size(width, height) : null;
            		
            		if (newSize != null)
            		    settings.setSceneSize(newSize);
            	}
            	
                // In read-only mode the list shows one fixed entry and the API is not written.
                if (!settings.isGLApiReadOnly())
                {
                    try {
                        // A RuntimeException from the lookup or the setter is logged below and
                        // does not stop the handler, so the dialog is still disposed.
                        GLApiName newApiName = apis.get(getApiList().getSelectedIndex());
                        
        				if (GLApiName.isSupported(newApiName))
        				{
        					settings.setOpenGLApi(newApiName);
        				}
        				else
        				{
        					// An unsupported choice keeps the current API and only logs it.
        					Log.printf("Renderer not supported (%s), using: %s\n", newApiName.toString(), settings.getOpenGLApi().toString());
        				}
                    } catch(RuntimeException e) {
                        Log.printStack(e, "while selecting renderer");
                    }
                }
            	
                // Disposing ends the modal loop, letting show restore the look and feel and
                // return.
                dispose();
            });

        }
        
        return saveButton;
    }
    
    private JLabel getGlSizeLabel()
    {
        if (glSizeLabel == null)
            glSizeLabel = new JLabel("OpenGL size");
        
        return glSizeLabel;
    }
    
    private JTextField getWidthField()
    {
        if (widthField == null)
        {
            widthField = new JTextField();
            
            widthField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent event)
                {
                    // After each key release, text that is not an int is cleared, and at four
                    // characters focus moves on; longer text, e.g. a pasted "12345", is cut to
                    // "1234" first.
                    final int width = parseWidth();

                    if (width == -1)
                        getWidthField().setText("");
                    else {
                        if (getWidthField().getText().length() == 4)
                            getWidthField().transferFocus();
                        else if (getWidthField().getText().length() > 4)
                        {
                            getWidthField().setText(getWidthField().getText().substring(0, 4));
                            getWidthField().transferFocus();
                        }
                    }
                }
            });
            widthField.addKeyListener(this);
        }
        
        return widthField;
    }
    
    private JLabel getXLabel()
    {
        if (xLabel == null)
        {
            xLabel = new JLabel();
            xLabel.setText("x");
            xLabel.setHorizontalAlignment(SwingConstants.CENTER);
            xLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        }
        
        return xLabel;
    }
    
    private JTextField getHeightField()
    {
        if (heightField == null)
        {
            heightField = new JTextField();
            
            heightField.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyReleased(KeyEvent event)
                {
                    // Same rules as the width field: non-numeric text is cleared, and text is
                    // capped at four characters, with focus moving on once four are reached.
                    int height = parseHeight();
                    
                    if (height == -1)
                        getHeightField().setText("");
                    else {
                        if (getHeightField().getText().length() == 4)
                            getHeightField().transferFocus();
                        else if (getHeightField().getText().length() > 4)
                        {
                            getHeightField().setText(getHeightField().getText().substring(0, 4));
                            getHeightField().transferFocus();
                        }
                    }
                }
            });
            heightField.addKeyListener(this);
        }
        
        return heightField;
    }
    
    private JList<GLApiName> getApiList()
    {
        if (apiList == null)
        {
            if (!settings.isGLApiReadOnly())
            {
                apiList = new JList<GLApiName>(new AbstractListModel<GLApiName>()
                {
                    private static final long serialVersionUID = 1L;
                    
                    @Override
                    public int getSize() {
                        return apis.size();
                    }
                    @Override
                    public GLApiName getElementAt(int index) {
                        return apis.get(index);
                    }
                });
                
                // Selects the entry that is the very same object as the stored API, compared with
                // == rather than equals.
                int selectedIndex = -1;
                
                for(int i = 0; i < apis.size(); i += 1)
                {
                    if (apis.get(i) == settings.getOpenGLApi())
                    {
                        selectedIndex = i;
                        
                        break;
                    }
                }
                
                // With no match, index 0 is chosen after logging; on an empty list
                // setSelectedIndex with an out-of-range index does nothing.
                if (selectedIndex == -1)
                {
                    Log.println("OpenGL Api not found, please contact support.");

                    selectedIndex = 0;
                }
                
                apiList.setSelectedIndex(selectedIndex);
            }
            else
            {
                // A one-row model that returns the stored API whatever the index.
                apiList = new JList<GLApiName>(new AbstractListModel<GLApiName>()
                {
                    @Override
                    public int getSize() {
                        return 1;
                    }
                    @Override
                    public GLApiName getElementAt(int index) {
                        return settings.getOpenGLApi();
                    }
                });
            }
            
            apiList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            apiList.addKeyListener(this);
        }
        
        return apiList;
    }

    // Escape quits the application
    @Override
    public void keyTyped(KeyEvent e)
    {
        if (e.getKeyChar() == 27)
            System.exit(0);
    }
    @Override
    public void keyPressed(KeyEvent e) {}
    @Override
    public void keyReleased(KeyEvent e) {}
}
