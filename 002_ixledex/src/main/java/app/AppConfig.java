package app;

/**
 * Labels used by the application UI.
 */
public interface AppConfig
{
	/*-----
	Label
	-----*/
	String
		standardViewLabel = "Standard view", // label of the standard view
		galleryViewLabel  = "Gallery view",  // label of the gallery view
		emptyFolderLabel  = "Empty folder",  // label shown for an empty folder
		noLabel           = null;            // 'no label'
}
