/*
 * Holds only compile-time String keys, so the intent that starts the browser and the intent it
 * returns share one spelling of each extra.
 */
package browser;

/**
 * Keys of the extras that FileAndDirBrowser takes and gives back.
 */
public class IntentExtras {
    public static final String ROOT_PATH = "rootPath";
    public static final String CURRENT_PATH = "currentPath";
    public static final String WRITABLE_ONLY = "writableOnly";
    public static final String TITLE = "title";
    public static final String BUTTON_LABEL = "buttonLabel";
    public static final String EXTENSION_FILTER = "extensionFilter";
    public static final String SHOW_OTHER_FILES = "showOtherFiles";
    public static final String ALLOW_SELECT = "allowSelect";
    public static final String SHOW_FILES = "showFiles";
    /**
     * The literal values are what travel in the intents, so renaming a value breaks any caller
     * still using the old spelling.
     */
    public static final String SELECTED_FILE_PATH = "selectedFilePath";
    public static final String SELECTED_DIRECTORY_PATH = "selectedDirectoryPath";
}
