package valvovo;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.opencsv.CSVReader;

import valvovo.view.RootLayoutController;
import valvovo.view.TaskUIController;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main application controller: loads tasks from the Google Tasks API into gTasks and gTasksList,
 * builds the JavaFX layout, applies the light or dark theme, and pushes edited tasks back with
 * syncToGoogle.
 */
public class ValvoVo  {
    
    private Tasks service;
    private Stage primaryStage;
    private BorderPane rootLayout;
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();   
    /**
     * Static but set only in initialize(), so getCredentials and disconnect must not run before
     * initialize.
     */
    private static String TOKENS_DIRECTORY_PATH;
    private ArrayList<TaskList> taskListList;
    /**
     * Task list title to list id; because the key is the title, two lists with the same title keep
     * only the id seen last.
     */
    public Map<String, String> taskListMap = new HashMap<>();
    private TaskUIController taskuicontroller;
    private RootLayoutController rootController;
    private NSMenuIntegration nsMenuIntegration;
    public boolean userStatus = false;  
    /**
     * Built from a String so the value is exactly 1.17; it is compared with the server's reply in
     * initLayout.
     */
    public static BigDecimal VERSION = new BigDecimal("1.17");
    public Preferences preferences;
    private FXMLLoader rootloader;
    private static final String COMMA_DELIMITER = ",";
    /**
     * CRLF is written on every platform, so exported files end lines the same way everywhere.
     */
    private static final String NEW_LINE_SEPARATOR = "\r\n";
    private Main mainLauncher;
    /**
     * tasksLoaded and layoutInitialized must both be true before checkAndShowWindow shows the
     * window on Windows.
     */
    private boolean tasksLoaded = false;
    private boolean layoutInitialized = false;
    
    public RootLayoutController getRootController() {
        return rootController;
    }
    public NSMenuIntegration getNSMenuIntegration() {
        return nsMenuIntegration;
    }
    
    public void setMainLauncher(Main mainLauncher) {
        this.mainLauncher = mainLauncher;
    }
    
    public ObservableList<GTask> gTasks = FXCollections.observableArrayList();
    public ObservableList<GTaskList> gTasksList = FXCollections.observableArrayList();
    
    /**
     * Nine columns in the order importTasks reads them: 0 list name, 1 task id, 2 title, 3 notes,
     * 4 status, 5 unix date, 8 parent id. In the ninth field "TaskId" comes after "Parent ", at a
     * position above 0, which is how importTasks recognises this line and skips it.
     */
    private static final String FILE_HEADER = "List Name, TaskId, Task Title, Notes, Status, Unix Date, Date, Completed Date, Parent TaskId";
    /**
     * Full read and write access to Tasks. The stored token was granted for these scopes, so after
     * changing them the token in TOKENS_DIRECTORY_PATH has to be deleted (see disconnect) to
     * prompt for consent again.
     */
    private static final List<String> SCOPES = Collections.singletonList("https://www.googleapis.com/auth/tasks");
    /**
     * Resolved by getResourceAsStream relative to the valvovo package, not the working
     * directory.
     */
    private static final String CREDENTIALS_FILE_PATH = "credentials.json";    

    /**
     * Order matters: preferences and the token path must be set before prepareTasks, and the scene
     * must exist before dark mode styles it. The stage is not shown here; prepareTasks shows it
     * once loading succeeds.
     */
    public void initialize(Stage primaryStage) throws GeneralSecurityException, IOException {
        // Preferences setup
        preferences = Preferences.userNodeForPackage(ValvoVo.class);
        // The token store lives under the user's home directory, so it survives reinstalls and is
        // shared by every copy of the app run by that user.
        TOKENS_DIRECTORY_PATH = System.getProperty("user.home") + "/.valvovo/tokens";
        
        // Initialize NSMenuFX for macOS
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            // A failure here only logs, leaving nsMenuIntegration null, and every later macOS menu
            // step checks for that null.
            try {
                nsMenuIntegration = new NSMenuIntegration(this);
                System.out.println("NSMenuFX integration initialized");
            } catch (Exception e) {
                System.err.println("Error initializing NSMenuFX: " + e.getMessage());
                e.printStackTrace();
            }
        }
        
        // Stage setup
        this.primaryStage = primaryStage;
        // Matches the 1024 default width in restoreWindowSize, so a window with no saved size
        // opens at the minimum width.
        this.primaryStage.setMinWidth(1024);
        this.primaryStage.setTitle("ValvoVo " + VERSION);
        
        // Set application icon
        Image gtticon = new Image(ValvoVo.class.getResourceAsStream("resources/valvovo.png"));
        primaryStage.getIcons().add(gtticon);
        
        rootloader = new FXMLLoader();
        rootloader.setLocation(ValvoVo.class.getResource("view/RootLayout.fxml"));
        // Only the root layout loads here; the task table is loaded in initLayout after the tasks
        // arrive.
        rootLayout = rootloader.load();
        rootController = rootloader.getController();
        rootController.setMainApp(this);
        
        Scene scene = new Scene(rootLayout);
        primaryStage.setScene(scene);
        
        // Set up NSMenuFX on macOS
        if (System.getProperty("os.name").toLowerCase().contains("mac") && nsMenuIntegration != null) {
            // The menu bar is handed to the native menu here, while it is still the top of the
            // layout; initLayout later removes it from the layout on macOS.
            try {
                // Get the menu bar from the FXML
                Node menuBar = rootLayout.getTop();
                
                // Only set it up if it's actually a MenuBar
                if (menuBar instanceof MenuBar) {
                    nsMenuIntegration.setMenuBar((MenuBar)menuBar);
                    System.out.println("NSMenuFX: Setting up native menu for macOS");
                }
            } catch (Exception e) {
                System.err.println("Error setting up NSMenuFX menu: " + e.getMessage());
                e.printStackTrace();
            }
        }
        
        // Initialize dark mode and apply styles
        // Both themes need main.css at startup. taskuicontroller is still null at this point, so
        // initLayout repeats the text field styling once the task UI exists.
        initializeDarkModeGlobally();
        
        // Start the task loading process
        prepareTasks(true, true);
    }
    
    /**
     * Initializes dark mode globally on application startup.
     * Sets stylesheets directly on the primary stage's scene.
     * Also applies Windows-specific window frame dark mode if available.
     */
    private void initializeDarkModeGlobally() {
        // Ensure we have a reference to the primary stage
        if (primaryStage == null) {
            // Both guards make this a no-op when called before the stage or scene exists.
            return;
        }
        
        // Get the scene
        Scene scene = primaryStage.getScene();
        if (scene == null) {
            return;
        }
        
        // Check if dark mode is enabled
        boolean isDarkMode = preferences.getBoolean("darkMode", false);
        
        // Clear existing stylesheets and add base stylesheet
        scene.getStylesheets().clear();
        // main.css is added first and dark-mode.css second, so for rules of equal specificity the
        // dark sheet wins.
        scene.getStylesheets().add(getClass().getResource("resources/main.css").toExternalForm());
        
        // Add dark mode stylesheet if needed
        if (isDarkMode) {
            scene.getStylesheets().add(getClass().getResource("resources/dark-mode.css").toExternalForm());
            scene.getRoot().getStyleClass().add("dark-mode-root");
            
            // Apply Windows-specific dark mode frame if on Windows
            if (WindowFrameUtil.isWindows()) {
                // Use Platform.runLater to ensure the stage has a valid window handle
                javafx.application.Platform.runLater(() -> {
                    try {
                        boolean success = WindowFrameUtil.setAllWindowFramesDarkMode(true);
                        System.out.println("Applied dark window frame on startup: " + (success ? "SUCCESS" : "FAILED"));
                    } catch (Exception e) {
                        System.err.println("Failed to set dark window frame on startup: " + e.getMessage());
                        e.printStackTrace();
                    }
                });
            }
            
            // Apply to text fields in task UI if it exists
            if (taskuicontroller != null) {
                // Never runs at startup because taskuicontroller is set later, in initLayout.
                javafx.application.Platform.runLater(() -> {
                    taskuicontroller.updateTextFieldStyles(true);
                });
            }
        } else {
            // Ensure dark mode class is removed
            scene.getRoot().getStyleClass().remove("dark-mode-root");
            
            // Apply Windows-specific light mode frame if on Windows
            if (WindowFrameUtil.isWindows()) {
                javafx.application.Platform.runLater(() -> {
                    try {
                        boolean success = WindowFrameUtil.setAllWindowFramesDarkMode(false);
                        System.out.println("Applied light window frame on startup: " + (success ? "SUCCESS" : "FAILED"));
                    } catch (Exception e) {
                        System.err.println("Failed to set light window frame on startup: " + e.getMessage());
                        e.printStackTrace();
                    }
                });
            }
        }
    }
    
    /**
     * Applies proper styling to alert dialogs based on the current theme.
     * Handles dialogs with no window decorations separately.
     * Applies direct inline styles for dark mode.
     * Also applies Windows-specific window frame styling when available.
     * 
     * @param alert The Alert dialog to style
     */
    public void applyAlertStyling(Alert alert) {
        // Any exception stops the remaining styling and is only logged, so the alert still shows,
        // partly styled.
        try {
            // Apply dark mode or light mode styling
            DialogPane dialogPane = alert.getDialogPane();
            // Clearing the dialog pane's sheets lets the alert be restyled without stacking
            // sheets. Style classes and appended inline styles are not removed, though, so a
            // second call adds them again.
            dialogPane.getStylesheets().clear();
            // The theme is read once here. The deferred frame styling below uses this value even
            // if the setting changes before it runs.
            boolean isDarkMode = preferences.getBoolean("darkMode", false);
            
            // Apply Windows-specific window frame styling if on Windows
            if (WindowFrameUtil.isWindows()) {
                // We need to wait for the dialog to be showing before we can get its window handle
                Platform.runLater(() -> {
                    // Deferred because the native window handle is not available until the dialog
                    // has been shown; a handle of 0 means none was found and the frame is left as
                    // it is.
                    try {
                        if (dialogPane.getScene() != null && 
                            dialogPane.getScene().getWindow() instanceof Stage) {
                            Stage dialogStage = (Stage) dialogPane.getScene().getWindow();
                            long windowHandle = WindowFrameUtil.getWindowHandle(dialogStage);
                            if (windowHandle != 0) {
                                WindowFrameUtil.setWindowFrameDarkMode(windowHandle, isDarkMode);
                            }
                        }
                    } catch (Exception ex) {
                        System.err.println("Failed to apply window frame styling to dialog: " + ex.getMessage());
                    }
                });
            }
            
            // Check if this is a dialog with no decorations
            boolean isUndecoratedAlert = false;
            
            // Check if the alert has "no header" style (like "Downloading Your Google Tasks")
            if (alert.getHeaderText() != null) {
                // This depends on the header text, so callers must set a header containing
                // "Downloading" before calling this method (prepareTasks does) for the border to
                // be added.
                isUndecoratedAlert = alert.getHeaderText().contains("Downloading");
            }
            
            // Also check window style if available
            if (dialogPane.getScene() != null && dialogPane.getScene().getWindow() != null) {
                Stage stage = (Stage) dialogPane.getScene().getWindow();
                // Only sees a style set by initStyle before this call; a style set afterwards is
                // missed.
                if (stage.getStyle() == StageStyle.UNDECORATED) {
                    isUndecoratedAlert = true;
                }
            }
            
            // Apply constant padding to ensure consistent appearance
            dialogPane.setPadding(new Insets(15));
            
            // The inline style set here is appended to every child node and the scene root below,
            // so later changes to these colours must be made in this one string.
            if (isDarkMode) {
                // Direct dark mode styling with !important to ensure it's applied
                String directDarkStyle = 
                    "-fx-background: #1E1E1E !important;" +
                    "-fx-background-color: #1E1E1E !important;" +
                    "-fx-base: #252525 !important;" + 
                    "-fx-control-inner-background: #252525 !important;" +
                    "-fx-accent: #1976D2 !important;" +
                    "-fx-text-background-color: #E0E0E0 !important;" +
                    "-fx-text-fill: #E0E0E0 !important;" +
                    "-fx-text-inner-color: #E0E0E0 !important;";
                
                // Add border for undecorated alerts to make them visible
                if (isUndecoratedAlert) {
                    // An undecorated dialog has no window frame, so a 1px border is the only edge
                    // separating it from what lies behind.
                    directDarkStyle += 
                        "-fx-border-color: #424242;" +
                        "-fx-border-width: 1px;" +
                        "-fx-border-radius: 3px;";
                }
                
                // Replaces any inline style already on the dialog pane, including one set by the
                // caller before this call.
                dialogPane.setStyle(directDarkStyle);
                dialogPane.getStylesheets().add(ValvoVo.class.getResource("resources/dark-mode.css").toExternalForm());
                dialogPane.getStyleClass().add("dark-mode-root");
                
                // Apply styling to ALL nodes in the dialog content
                for (Node node : dialogPane.getChildrenUnmodifiable()) {
                    // Skip the info icon node
                    if (!("graphic".equals(node.getId()) || "headerIcon".equals(node.getId()))) {
                        // Nodes with id "graphic" or "headerIcon" are left alone so the dialog
                        // icon keeps its own colours.
                        applyStyleToAllNodes(node, directDarkStyle);
                    }
                }
                
                // Force scene color
                if (dialogPane.getScene() != null) {
                    // The scene fill shows through around the pane's rounded or padded edges, so
                    // it is set to the same dark colour.
                    dialogPane.getScene().setFill(javafx.scene.paint.Color.web("#1E1E1E"));
                    dialogPane.getScene().getRoot().setStyle(directDarkStyle);
                }
                
                // Adjust padding for various panels
                Node headerPanel = dialogPane.lookup(".header-panel");
                if (headerPanel != null) {
                    // Appended rather than replaced, so a style the header panel already had is
                    // kept and these padding values win for any property set twice.
                    headerPanel.setStyle(headerPanel.getStyle() + "-fx-padding: 15px 15px 10px 15px;");
                }
                
                Node content = dialogPane.lookup(".content");
                if (content != null) {
                    content.setStyle(content.getStyle() + 
                        "-fx-padding: 10px 15px 5px 15px;");
                }
                
                Node buttonBar = dialogPane.lookup(".button-bar");
                if (buttonBar != null) {
                    // Padding, height and alignment of the button bar
                    buttonBar.setStyle(buttonBar.getStyle() + 
                         "-fx-padding: 0 15px 15px 15px; " +
                         "-fx-min-height: 40px; " +
                         "-fx-pref-height: 50px; " +
                         "-fx-alignment: center-right;");
                    
                    // Style the button bar container
                    Node container = dialogPane.lookup(".button-bar > .container");
                    if (container != null) {
                        // Replaces the container's inline style rather than appending to it.
                        container.setStyle("-fx-alignment: center-right; -fx-spacing: 10px; -fx-padding: 0; " +
                                          " -fx-margin-top: 15px;");
                    }
                    
                    // Explicitly style all buttons with proper margins
                    dialogPane.getButtonTypes().forEach(buttonType -> {
                        // lookupButton returns a Node; every ButtonType in a DialogPane is backed
                        // by a Button, so the cast holds.
                        Button button = (Button)dialogPane.lookupButton(buttonType);
                        if (button != null) {
                            button.setStyle(button.getStyle() + 
                                "-fx-margin-right: 10px;");
                        }
                    });
                }
                
                // Style all buttons in the button bar with !important to ensure they're applied
                dialogPane.getButtonTypes().forEach(buttonType -> {
                    Button button = (Button) dialogPane.lookupButton(buttonType);
                    if (button != null) {
                        button.setStyle(
                            "-fx-background-color: #1976D2 !important; " +
                            "-fx-text-fill: white !important; " +
                            "-fx-background-radius: 4px; " +
                            "-fx-cursor: hand;"
                        );
                    }
                });
            } else {
                // Light mode alert styling
                dialogPane.getStylesheets().add(ValvoVo.class.getResource("resources/main.css").toExternalForm());
                
                // Adjust padding for various panels
                Node headerPanel = dialogPane.lookup(".header-panel");
                if (headerPanel != null) {
                    // In light mode these calls replace the panels' inline styles instead of
                    // appending, unlike the dark branch.
                    headerPanel.setStyle("-fx-padding: 15px 15px 10px 15px;");
                }
                
                Node content = dialogPane.lookup(".content");
                if (content != null) {
                    content.setStyle("-fx-padding: 10px 15px 5px 15px;");
                }
                
                Node buttonBar = dialogPane.lookup(".button-bar");
                if (buttonBar != null) {
                    buttonBar.setStyle("-fx-padding: 0 15px 15px 15px;  -fx-margin-top: 15px;");
                }
                
                // Add border for undecorated alerts for light mode too
                if (isUndecoratedAlert) {
                    // Appended, so this border does not remove padding or other styles already set
                    // inline on the pane.
                    dialogPane.setStyle(dialogPane.getStyle() + 
                        "-fx-border-color: #BDBDBD;" +
                        "-fx-border-width: 1px;" +
                        "-fx-border-radius: 3px;");
                }
            }
            
            // Make sure to apply the myDialog class to get all the styling
            dialogPane.getStyleClass().add("myDialog");
            
            // Special handling for the header label to ensure it's visible in dark mode
            if (isUndecoratedAlert && isDarkMode) {
                // Find the header label and explicitly set its style
                dialogPane.lookupAll(".header-panel .label").forEach(label -> {
                    // lookupAll can return any Node matching the selector, so only Label instances
                    // are restyled.
                    if (label instanceof Label) {
                        Label headerLabel = (Label) label;
                        headerLabel.setStyle(headerLabel.getStyle() + "-fx-text-fill: #E0E0E0 !important;");
                    }
                });
            } else if (isDarkMode) {
                // Apply definitive styling to ensure content is visible in dark mode
                // Target the main content including content text areas and webviews
                Node contentNode = dialogPane.getContent();
                if (contentNode != null) {
                    // Walks the custom content, such as a WebView or TextArea, and recolours it by
                    // node type.
                    applyDarkModeToNode(contentNode);
                }
            }
            
            // Apply Mac menu handling
            handleDialogMenus(alert);
        } catch (Exception e) {
            // Logged only; callers go on to show the alert.
            System.err.println("Error applying alert styling: " + e.getMessage());
        }
    }

    /**
     * Recursively applies a style to a node and all its children.
     * This ensures that ALL text in the dialog gets properly styled.
     * 
     * @param node The node to style
     * @param style The style to apply
     */
    private void applyStyleToAllNodes(Node node, String style) {
        // Accepts null so callers can pass lookups straight in.
        if (node == null) return;
        
        try {
            // Apply style directly to this node
            node.setStyle(node.getStyle() + style);
            
            // Children are styled before this node's own text fill is set. The style string is
            // appended at every level, so calling this twice on one tree leaves each declaration
            // in the string twice, and the later copy wins.
            if (node instanceof Parent) {
                Parent parent = (Parent) node;
                // Recursively apply to all children
                for (Node child : parent.getChildrenUnmodifiable()) {
                    if (child != null) {
                        applyStyleToAllNodes(child, style);
                    }
                }
            }
            
            // Apply specific styling to text nodes
            if (node instanceof Text) {
                ((Text) node).setFill(javafx.scene.paint.Color.web("#E0E0E0"));
            } else if (node instanceof Labeled) {
                ((Labeled) node).setTextFill(javafx.scene.paint.Color.web("#E0E0E0"));
            }
        } catch (Exception e) {
            // A failure on one node stops styling below that node, but its siblings are still
            // processed by the caller's loop.
            System.err.println("Error styling node: " + e.getMessage());
        }
    }

    /**
     * Applies dark mode inline styling to a node and its children.
     * This targets specific node types that need special handling.
     * 
     * @param node The node to style
     */
    private void applyDarkModeToNode(Node node) {
        if (node == null) return;
        
        try {
            // Process children recursively
            if (node instanceof Parent) {
                Parent parent = (Parent) node;
                // The null check only guards against a missing child list; each child is also
                // checked before recursing.
                if (parent.getChildrenUnmodifiable() != null) {
                    parent.getChildrenUnmodifiable().forEach(child -> {
                        if (child != null) {
                            applyDarkModeToNode(child);
                        }
                    });
                }
            }
            
            // Apply specific styling based on node type
            if (node instanceof WebView) {
                // Replaces the WebView's inline style; only the background is set, since page
                // colours come from the loaded HTML.
                node.setStyle("-fx-background-color: #252525;");
            } else if (node instanceof Text) {
                ((Text)node).setFill(javafx.scene.paint.Color.web("#E0E0E0"));
            } else if (node instanceof TextArea) {
                // control-inner-background is what colours a TextArea's text region;
                // -fx-background-color alone only colours its border area.
                node.setStyle("-fx-text-fill: #E0E0E0; -fx-background-color: #252525; -fx-control-inner-background: #252525;");
            } else if (node instanceof Label) {
                ((Label)node).setTextFill(javafx.scene.paint.Color.web("#E0E0E0"));
            }
        } catch (Exception e) {
            System.err.println("Error applying dark mode to node: " + e.getMessage());
        }
    }
    
    /**
     * Shows an undecorated "Downloading" dialog and fetches everything on a background thread.
     * quitOnCancel exits the app if the user cancels (startup only); restoreWindowSize applies the
     * saved geometry on success.
     */
    private void prepareTasks(Boolean quitOnCancel, Boolean restoreWindowSize){
        Alert alert = new Alert(AlertType.INFORMATION);
        // At startup the stage is not showing yet, so the loading dialog has no owner then; on
        // reload it is owned by the main window.
        if (getPrimaryStage().isShowing()) {
            alert.initOwner(getPrimaryStage());
        }
        
        Task<Void> task = new Task<Void>() {
            @Override 
            public Void call() throws IOException {
                try{    
                    // Build a new authorized API client service.
                    NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
                    // getCredentials can block here until the user finishes the browser consent
                    // flow served on port 8888.
                    service = new Tasks.Builder(HTTP_TRANSPORT, JSON_FACTORY, getCredentials(HTTP_TRANSPORT))
                            .setRootUrl(System.getProperty("valvovo.rootUrl", Tasks.DEFAULT_ROOT_URL))
                            .setApplicationName("GTasks Toolkit")
                            .build();
                    
                    // Set as soon as the service is built, before any task has been fetched.
                    userStatus = true;
                    // loadTasks builds its own service and reports its own errors, so only
                    // failures in this block reach the catch below.
                    loadTasks();
                    // Written on this worker thread and read by checkAndShowWindow on the FX
                    // thread.
                    tasksLoaded = true;
                    
                    // Must run UI updates on JavaFX thread
                    Platform.runLater(() -> {
                        // Layout and controllers must be created on the FX thread; this runnable
                        // is queued before the Task's success state, so it runs before
                        // onSucceeded.
                        initLayout();
                        layoutInitialized = true;
                        
                        // On Windows the window is shown only after everything is loaded
                        checkAndShowWindow();
                    });
                    
                } catch(Exception ex){
                    // After a cancel the exception is dropped. The Task is already cancelled, so
                    // neither onSucceeded nor onFailed runs.
                    if (!isCancelled()) {
                        ex.printStackTrace();
                        // Wrapped to match call()'s declared IOException; onFailed receives the
                        // failure.
                        throw new IOException(ex);
                    }
                }
                return null;
            }  
        }; 

        // Runs on the FX thread after initLayout, because initLayout was queued first.
        task.setOnSucceeded(event -> {
            alert.close();
            
            // The geometry is applied before the stage is shown, so the window opens at its saved
            // size and position.
            if (restoreWindowSize) {
                restoreWindowSize();
            }
            
            boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
            
            if (!isWindows) {
                // On macOS/Linux show the stage directly
                primaryStage.show();
            } else {
                // On Windows, show once the layout is ready
                checkAndShowWindow();
            }
            
            // Apply Windows-specific window frame dark mode now that the window is shown
            if (WindowFrameUtil.isWindows()) {
                // Read when the handler runs, so a theme toggled during loading is honoured.
                boolean isDarkMode = preferences.getBoolean("darkMode", false);
                Platform.runLater(() -> {
                    try {
                        System.out.println("Applying Windows frame styling after main window is shown");
                        boolean success = WindowFrameUtil.setAllWindowFramesDarkMode(isDarkMode);
                        System.out.println("Applied Windows frame at startup: " + (success ? "SUCCESS" : "FAILED"));
                    } catch (Exception ex) {
                        System.err.println("Error applying Windows frame at startup: " + ex.getMessage());
                        ex.printStackTrace();
                    }
                });
            }
        });

        task.setOnFailed(event -> {
            alert.close();
            // Hides the main window so only the error dialog is left on screen.
            primaryStage.hide();
            // Use styled alert dialogue box
            Alert errorAlert = new Alert(AlertType.ERROR);
            errorAlert.setTitle("Connection Error");
            errorAlert.setHeaderText("Unknown Problem...");
            // The content shows the event's string form, not the cause's message.
            errorAlert.setContentText("\r\n" + event.toString());
            applyAlertStyling(errorAlert);
            errorAlert.showAndWait();
        });    
        
        task.setOnCancelled(event -> {
            // True only at startup; a reload that is cancelled leaves the current data and window
            // as they are.
            if (quitOnCancel) {
                // Use styled alert dialogue box
                Alert cancelAlert = new Alert(AlertType.ERROR);
                cancelAlert.setTitle("Operation Cancelled");
                cancelAlert.setHeaderText("You cancelled Sync\r\nValvoVo will now close");
                cancelAlert.setContentText("");
                applyAlertStyling(cancelAlert);
                cancelAlert.showAndWait();
                // System.exit ends the JVM even if the task's thread is still blocked, for example
                // waiting on the browser consent.
                Platform.exit();
                System.exit(0);
            }
        });

        // Configure alert settings
        alert.initStyle(StageStyle.UNDECORATED);
        // Must be set before applyAlertStyling, which uses the word "Downloading" to treat this
        // alert as undecorated and give it a border.
        alert.setHeaderText("Downloading Your Google Tasks...");

        // Get the OK button and change its text to Cancel
        Button okButton = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
        // Pressing this button closes the dialog, and the close request handler below cancels the
        // running task.
        okButton.setText("Cancel");
        
        // Apply consistent padding before styling
        DialogPane dialogPane = alert.getDialogPane();
        dialogPane.setPadding(new Insets(20));
        
        // Now apply styling
        if (preferences.getBoolean("darkMode", false)) {
            // Create a custom graphic for info icon
            StackPane iconPane = new StackPane();
            
            // Ensure the drawn icon has proper size
            iconPane.setMinSize(48, 48);
            // The pane is fixed at 48x48; the radius-16 circle is 32px across, so the StackPane
            // centres it with an 8px margin on each side.
            iconPane.setMaxSize(48, 48);
            iconPane.getStyleClass().add("info-icon");
            // Explicitly set no border, background or insets on the icon
            iconPane.setStyle(
                "-fx-background-color: transparent; " + 
                "-fx-padding: 0; " + 
                "-fx-border-width: 0; " + 
                "-fx-border-color: transparent; " +
                "-fx-background-insets: 0; " +
                "-fx-border-insets: 0;");
            
            javafx.scene.shape.Circle circle = new javafx.scene.shape.Circle(16);
            circle.setFill(javafx.scene.paint.Color.web("#1976D2"));
            javafx.scene.text.Text infoText = new javafx.scene.text.Text("i");
            infoText.setFont(javafx.scene.text.Font.font("System", FontWeight.BOLD, 20));
            infoText.setFill(javafx.scene.paint.Color.WHITE);
            iconPane.getChildren().addAll(circle, infoText);
            
            // Set the graphic directly instead of trying to add to dialogPane
            alert.setGraphic(iconPane);
        }
        // Apply alert styling method
        applyAlertStyling(alert);
        
        // Runs after applyAlertStyling, so this header padding and size replace whatever it set
        // inline on the label.
        Node headerText = dialogPane.lookup(".header-panel > .label");
        if (headerText != null) {
            // Apply consistent padding in both light and dark modes
            headerText.setStyle("-fx-padding: 10px 10px 10px 10px !important; -fx-font-size: 14px !important;");
        }
        
        // Explicitly set panel padding
        Node headerPanel = dialogPane.lookup(".header-panel");
        if (headerPanel != null) {
            // These calls replace the panel styles applyAlertStyling set, giving the loading
            // dialog the same padding in both themes.
            headerPanel.setStyle("-fx-padding: 15px 15px 10px 15px;");
        }
        
        Node content = dialogPane.lookup(".content");
        if (content != null) {
            content.setStyle("-fx-padding: 10px 15px 5px 15px;");
        }
        
        Node buttonBar = dialogPane.lookup(".button-bar");
        if (buttonBar != null) {
            buttonBar.setStyle("-fx-padding: 0 15px 15px 15px;");
        }
        
        // Remove insets and effects around the dialog pane
        dialogPane.setStyle(dialogPane.getStyle() + "-fx-border-insets: 0; -fx-background-insets: 0; -fx-effect: null;");

        // Handle window close request
        alert.setOnCloseRequest(event -> {
            // onSucceeded and onFailed also close this alert. The task is no longer running by
            // then, so those closes do not cancel it.
            if (task.isRunning()) {
                task.cancel();
            }
        });

        // Show the alert immediately and start the task
        alert.show();
        // The dialog is shown before the work starts, so the Cancel button is available for the
        // whole download.
        new Thread(task).start();
    }
    
    /**
     * Fetches all lists, then every task in each list including hidden and deleted ones, into new
     * collections, and only then replaces gTasks and gTasksList.
     */
    private void loadTasks() {
        try{    
            // Build a new authorized API client service.
            NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
            service = new Tasks.Builder(HTTP_TRANSPORT, JSON_FACTORY, getCredentials(HTTP_TRANSPORT))
                    .setRootUrl(System.getProperty("valvovo.rootUrl", Tasks.DEFAULT_ROOT_URL))
                    .setApplicationName("GTasks Toolkit")
                    .build();
            
            // NextPage Token, null = no next page
            String token = null;      

            // New collections for the fetched task lists and tasks
            ArrayList<TaskList> newTaskListList = new ArrayList<>();
            ObservableList<GTask> newGTasks = FXCollections.observableArrayList();
            ObservableList<GTaskList> newGTasksLists = FXCollections.observableArrayList();

            // Paging starts with a null token and stops when the reply has no next page token.
            do { 
                // Fetch each Task List from Google
                TaskLists eachtasklist = service.tasklists().list().setPageToken(token).execute();
                newTaskListList.addAll(eachtasklist.getItems());
                token = eachtasklist.getNextPageToken();

            } while (token != null);

            // newTaskListList is never null here; only the empty check matters.
            if (newTaskListList != null && !newTaskListList.isEmpty()) {

                // Place each Task List from Google into a Map 
                // Key = List Name = Value = List ID
                Map<String, String> newTaskListMap = new HashMap<>();

                for (TaskList tasklistlist : newTaskListList) {
                    newGTasksLists.add(new GTaskList(tasklistlist.getId(),tasklistlist.getTitle()));
                    // Duplicate titles overwrite each other in this map, while gTasksList keeps
                    // every list.
                    newTaskListMap.put(tasklistlist.getTitle(), tasklistlist.getId());

                    // Reset per list; the previous list's paging ended with a null token, but this
                    // makes the first request of each list start at page one.
                    token = null;
                    // Hidden and deleted tasks are requested too, so that undelete and restore can
                    // find them in the table.
                    do {
                        // Fetch each item in the Task list and add them to the new GTask list
                        com.google.api.services.tasks.model.Tasks eachtask = service.tasks().list(tasklistlist.getId())
                                .set("showHidden", true)
                                .set("showDeleted", true)
                                .setPageToken(token)
                                .execute();

                        // A page with no tasks returns null items, not an empty list.
                        List<com.google.api.services.tasks.model.Task> taskList = eachtask.getItems();
                        if (taskList != null) {
                            taskList.stream().forEachOrdered((task) -> {
                                // 0 stands for "no due date" throughout this class, as does 0 for
                                // no completed date.
                                Long dueDate;
                                if (task.getDue() != null) {
                                    dueDate = GTask.localDueDate(task.getDue());
                                } else {
                                    dueDate = 0L;
                                }
                                Long completedDate;
                                if (task.getCompleted() != null) {
                                    completedDate = task.getCompleted().getValue();
                                } else {
                                    completedDate = 0L;
                                }
                                newGTasks.add(new GTask(tasklistlist.getId(),task,tasklistlist.getTitle(), task.getId(), task.getTitle(), task.getNotes(), task.getStatus(), completedDate, dueDate));
                            });
                        }
                        token = eachtask.getNextPageToken();
                    } while (token != null);
                }

                // Put into Map for future use
                taskListMap.putAll(newTaskListMap);

                // Populate gTasksList
                gTasksList.clear();
                // The observable lists are cleared then refilled, so listeners see the full old
                // content removed and the new content added.
                gTasksList.addAll(newGTasksLists);

                // Populate gTasks
                gTasks.clear();
                gTasks.addAll(newGTasks);
                
            } else {
                // Use styled alert dialogue box
                Platform.runLater(() -> {
                    Alert alert = new Alert(AlertType.ERROR);
                    alert.initOwner(getPrimaryStage());
                    alert.setTitle("Error");
                    alert.setHeaderText("No Tasklists Found");
                    alert.setContentText("Have you created any Task Lists?");
                    applyAlertStyling(alert);
                    alert.showAndWait();
                });
            }
        }catch(Exception e){
            // Use styled alert dialogue box
            Platform.runLater(() -> {
                // The error is reported on the FX thread and the method returns normally, so
                // prepareTasks still goes on to initLayout with whatever gTasks held before.
                Alert errorAlert = new Alert(AlertType.ERROR);
                errorAlert.initOwner(getPrimaryStage());
                errorAlert.setTitle("Connection Error");
                errorAlert.setHeaderText("Unable to Connect to GTasks");
                errorAlert.setContentText("Please check your internet connection & firewall settings, click OK and try again\n\n" + e.getMessage());
                applyAlertStyling(errorAlert);
                errorAlert.showAndWait();
            });
        }
    }          

    /**
     * Called on the FX thread after loading. It checks the subscription status, installs the
     * save-on-close handlers, loads the task table and checks for a newer version.
     */
    public void initLayout() {
        try {
            // On macOS the menu bar was already handed to the native menu in initialize, so it is
            // taken out of the window layout.
            if (System.getProperty("os.name").toLowerCase().contains("mac")) {
                Node menuBar = rootLayout.getTop();
                if (menuBar instanceof javafx.scene.control.MenuBar) {
                    System.out.println("Completely removing menu bar on macOS");
                    // Simply remove it from layout
                    rootLayout.setTop(null);
                }
            }
            // Fetch user status from cloud server
            String email = preferences.get("email", "");
            String invoice = preferences.get("invoice", "");
            
            // The status server is contacted only when both email and invoice are stored.
            if (!email.isEmpty() && !invoice.isEmpty()) {
                String GCTString = "userEmail=" + URLEncoder.encode(email, StandardCharsets.UTF_8)
                        + "&userInvoice=" + URLEncoder.encode(invoice, StandardCharsets.UTF_8);
                // Runs on the FX thread; the request has a 5 second connect timeout and no read
                // timeout. An unreachable server gives "" here.
                Settings.setUserStatus(getGCTStatus(GCTString));
            }
            
            // Set up close handlers
            primaryStage.setOnHidden(new EventHandler<WindowEvent>() {
                // Geometry is saved when the window is hidden, in the keys restoreWindowSize reads
                // back.
                @Override
                public void handle(WindowEvent we) {
                    // taskuicontroller is assigned further down in this method; the handler only
                    // runs later, when it is set.
                    taskuicontroller.saveColumns();
                    preferences.putDouble("screenwidth", primaryStage.getWidth());
                    preferences.putDouble("screenheight", primaryStage.getHeight());
                    preferences.putDouble("windowx", primaryStage.getX());
                    preferences.putDouble("windowy", primaryStage.getY());
                    try {
                        // Preferences may only reach the backing store on flush, so values written
                        // just before exit are flushed here.
                        preferences.flush();
                    } catch (BackingStoreException ex) {
                        Logger.getLogger(ValvoVo.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

            // Runs before onHidden on a user close; both save the columns and flush.
            primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent we) {
                    taskuicontroller.saveColumns();
                    try {
                        preferences.flush();
                    } catch (BackingStoreException ex) {
                        Logger.getLogger(ValvoVo.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

            // The root controller gets the app reference again after the layout is rebuilt.
            RootLayoutController rootcontroller = rootloader.getController();
            rootcontroller.setMainApp(ValvoVo.this);
            
            FXMLLoader contentloader = new FXMLLoader();
            contentloader.setLocation(ValvoVo.class.getResource("view/TaskUI.fxml"));
            // The task table view replaces the centre of the root layout each time initLayout
            // runs.
            AnchorPane taskOverview = contentloader.load();

            rootLayout.setCenter(taskOverview);

            taskuicontroller = contentloader.getController();
            taskuicontroller.setMainApp(ValvoVo.this); 
            
            // Apply dark mode to text fields and input fields if dark mode is enabled
            boolean isDarkMode = preferences.getBoolean("darkMode", false);
            // Deferred so the table and text fields exist and are populated before dark styles are
            // applied.
            if (isDarkMode) {
                javafx.application.Platform.runLater(() -> {
                    taskuicontroller.updateTextFieldStyles(true);
                    taskuicontroller.updateTableTree(); // Refresh the TreeTableView
                });
            }
 
            // Compare versions as decimals
            BigDecimal latestVersion = new BigDecimal(ValvoVo.getLatestVersion());

            // BigDecimal.compareTo returns -1, 0 or 1, so 1 means the server's number is larger.
            // The numbers compare as decimals, not as dotted versions: "1.2" is newer than 1.17,
            // and "1.20" equals "1.2". Any IOException in this method, including this check, ends
            // initLayout silently, as does a reply that is not a number.
            if (latestVersion.compareTo(VERSION) == 1) {
                primaryStage.setTitle("ValvoVo Version " + VERSION + " - UPDATE AVAILABLE!");
            }
            
        } catch (IOException | NumberFormatException e) {}  
    }

    public ObservableList<GTaskList> getTaskListList(){
        return gTasksList;
    }
    public ObservableList<GTask> getTaskList(){
        return gTasks;
    }
 
    public void setDeleteSelected() throws IOException {      
        taskuicontroller.setDeleteSelected();
    }
    public void setUndeleteSelected() throws IOException {          
        // Without a subscription the nag is shown and nothing is restored.
        if (!Settings.getUserStatus()) {
            showNag();
        } else {
            taskuicontroller.setUndeleteSelected();
        }
    } 
  
    /**
     * Sends only dirty tasks, one API call or more per task, in the order of allGTasks. A new
     * child's insert uses whatever parent id it holds at that moment, so a new parent must come
     * before its new children in allGTasks.
     */
    public void syncToGoogle(ObservableList<GTask> allGTasks) throws IOException{
        // A copy is walked, because a task created and deleted before any sync is removed from
        // gTasks below, which would shift allGTasks under the loop.
        for (GTask currentGTask : new ArrayList<>(allGTasks)) {       
            if (!currentGTask.isDirty()) {
                continue;
            }
                 
            // Edits go into a clone, so the GTask's stored Google task stays as it was until a
            // reply replaces it.
            com.google.api.services.tasks.model.Task currentTaskClone = currentGTask.getTask().clone();                

            // If Created and Deleted, then remove from main table.
            if (currentGTask.getToBeCreated()) {
                // A task created and deleted before any sync never reaches Google; it is only
                // dropped from the table.
                if (currentGTask.getToBeDeleted()) {
                    gTasks.remove(currentGTask);
                } else {
                    // If we get to here, we need to add a new task to Google
                    com.google.api.services.tasks.model.Task newTask = new com.google.api.services.tasks.model.Task();

                    // Set each parameter in the new task
                    newTask.setTitle(currentGTask.getTaskTitle());
                    newTask.setNotes(currentGTask.getNotes());
                    newTask.setStatus(currentGTask.getTaskStatus());
  
                    // store the parent, this value should be null if no parent
                    String oriParent = currentGTask.getParentId();

                    // Keep the original ID so any children can be pointed at the new task
                    String oriParentsId = currentGTask.getTaskId();
                    
                    // Due dates of 0 or null are sent as no due date; otherwise the stored
                    // milliseconds are sent unchanged.
                    Long dueDate = null;
                    if ((currentGTask.getDuedate() != null) && (currentGTask.getDuedate() > 0)) {
                        dueDate = currentGTask.getDuedate();
                        newTask.setDue(new DateTime(dueDate));
                    } else {
                        dueDate = 0l;
                        newTask.setDue(null);
                    }

                    // Get the listID from the listmap
                    String newListId = taskListMap.get(currentGTask.getParentListName());

                    // Create the task, and tag a new Parent if needed
                    currentTaskClone = service.tasks().insert(newListId, newTask).setParent(oriParent).execute();

                    // Now set the currentGTask fields to the newly created task
                    currentGTask.setParentListId(newListId);
                    // The task now lives in newListId, so the current and original list fields are
                    // set to the same value.
                    currentGTask.setOriParentListId(newListId);
                    currentGTask.setTask(currentTaskClone);
                    currentGTask.setParentListName(currentGTask.getParentListName());
                    currentGTask.setOriParentListName(currentGTask.getParentListName());
                    // From here on the task is identified by Google's id instead of the local one
                    // it had before insert.
                    currentGTask.setTaskId(currentTaskClone.getId());
                    
                    currentGTask.setTaskTitle(currentTaskClone.getTitle());
                    currentGTask.setNotes(currentTaskClone.getNotes());
                    currentGTask.setTaskStatus(currentTaskClone.getStatus());
                    currentGTask.setDuedate(dueDate);
                    currentGTask.setParentId(oriParent);
                    
                    currentGTask.setIsDeleted(false);
                    currentGTask.setToBeRestored(false);
                    currentGTask.setToBeCreated(false);

                    // Any task whose parent id is the original id of this task
                    // now gets the id of the newly created task as its parent
                    if (oriParentsId != null) {
                        // Children are found by the local id this task had before insert, and then
                        // point to the new Google id in both GTask and the raw task.
                        for (GTask childgtask : allGTasks) {
                            if (childgtask.getParentId() != null && childgtask.getParentId().equals(oriParentsId)) {
                                    childgtask.setParentId(currentTaskClone.getId());
                                    childgtask.getTask().setParent(currentTaskClone.getId());
                            }
                        }
                    }
                }
            // Otherwise Parse other columns
            } else if (currentGTask.getToBeDeleted()) {
                // Deleted from the list it was loaded from, the original list, even if the user
                // moved it in the table.
                service.tasks().delete(currentGTask.getOriParentListId(), currentTaskClone.getId()).execute(); 
                currentGTask.setToBeDeleted(false);
                currentGTask.setIsDeleted(true);
            } else if (currentGTask.getToBeRestored()) {
                // Deleted is checked before hidden, so a task that is both is only undeleted.
                if (currentGTask.getIsDeleted() || currentGTask.getIsHidden()) {
                    if (currentGTask.getIsDeleted()) {
                        // Update the task with deleted false
                        currentGTask.getTask().setDeleted(false);
                        // A deleted task is restored in place by updating its deleted flag; it
                        // keeps its id.
                        service.tasks().update(currentGTask.getParentListId(), currentGTask.getTaskId(), currentGTask.getTask()).execute();
                        
                        currentGTask.setIsDeleted(false);
                        currentGTask.setToBeRestored(false);
                    
                    } else if (currentGTask.getIsHidden()) {
                        // Clear the id and hidden flag on the clone
                        currentTaskClone.setId(null);
                        // The clone loses its id and hidden flag so it can be inserted as a new
                        // task, which gets a new id.
                        currentTaskClone.setHidden(false);
                        
                        // Recreate the task, then delete the original
                        com.google.api.services.tasks.model.Task updatedTask = null;
                        
                        // The new copy is inserted before the original is deleted, so a failed
                        // insert leaves the original in place.
                        updatedTask = service.tasks().insert(currentGTask.getParentListId(), currentTaskClone).execute();
 
                        service.tasks().delete(currentGTask.getParentListId(), currentGTask.getTaskId()).execute();
                        
                        // Due date, 0 if none
                        Long dueDate; 
                        if(updatedTask.getDue() != null){
                                dueDate = GTask.localDueDate(updatedTask.getDue());
                        }
                        else{
                                dueDate =0L;
                        }
                        // Completed date, 0 if none
                        Long completedDate;
                        if (updatedTask.getCompleted() != null) {
                            completedDate = updatedTask.getCompleted().getValue();
                        } else {
                            completedDate = 0l;
                        }
                        
                        // Build a new GTask() for the recreated task, and put it in the old one's
                        // place in gTasks
                        int restoredIndex = gTasks.indexOf(currentGTask);
                        currentGTask = new GTask(currentGTask.getParentListId(),updatedTask, currentGTask.getParentListName() ,updatedTask.getId(), updatedTask.getTitle(), updatedTask.getNotes(), updatedTask.getStatus(), completedDate, dueDate);
                        currentGTask.setIsDeleted(false);
                        currentGTask.setToBeRestored(false);                  
                        gTasks.set(restoredIndex, currentGTask);
                    }
                }
            } else {
                // Plain edit path: status, due date, title and notes are copied into the clone
                // before deciding whether the list or the parent changed.
                currentTaskClone.setStatus(currentGTask.getTaskStatus());
                if((currentGTask.getDuedate() != null) && (currentGTask.getDuedate() != 0)){
                    
                    // The current zone offset in seconds is added as milliseconds. On a UTC+10
                    // machine that is 36000 s, so 36,000,000 ms are added. The largest offset, 18
                    // hours, is 64,800 s, and 64,800,000 fits in an int, so offset * 1000 does not
                    // overflow. The offset is the one in force now, not at the due date.
                    Integer offset = java.time.ZonedDateTime.now().getOffset().getTotalSeconds();
                    currentTaskClone.setDue(new DateTime(currentGTask.getDuedate() + (offset * 1000)));
                }
                else{
                    currentTaskClone.setDue(null);
                }
                currentTaskClone.setTitle(currentGTask.getTaskTitle());
                currentTaskClone.setNotes(currentGTask.getNotes());                     
                // Setting status back to needsAction also clears the completed time, so Google
                // does not keep an old completion date.
                if (currentTaskClone.getStatus().equals("needsAction")) {
                    currentTaskClone.setCompleted(null);
                }

               // Check to see if we have a new ParentList, if so, we need to create a new task, attach children and delete old task
               // If we move a parent, each child is copied to the new parent too
               if ((currentGTask.getParentListName() == null) ? (currentGTask.getOriParentListName() != null) : !currentGTask.getParentListName().equals(currentGTask.getOriParentListName())) {
                   // Store the original ID
                   String oriId = currentTaskClone.getId();
                 

                   // Create the task in the new list
                   currentTaskClone.setId(null);
                   // A task moved to another list arrives at top level, because its old parent
                   // belongs to the old list.
                   if (currentTaskClone.getParent() != null) {
                       currentTaskClone.setParent(null);
                   }
                   String newListId = taskListMap.get(currentGTask.getParentListName());
                   // The new copy is inserted before the old task is deleted, so a failed insert
                   // leaves the original in place.
                   com.google.api.services.tasks.model.Task resulttask = service.tasks().insert(newListId, currentTaskClone).execute();

                   // Now delete the task from the original list
                   service.tasks().delete(currentGTask.getOriParentListId(), oriId).execute();
                   
                   // Put it back into the data set
                   currentGTask.setTask(resulttask);
                   // The moved task takes the new Google id; its parent is whatever the reply
                   // carries, normally none.
                   currentGTask.setTaskId(resulttask.getId());
                   currentGTask.setParentId(resulttask.getParent());
                   currentGTask.setOriParentListName(currentGTask.getParentListName());
                   currentGTask.setOriParentListId(newListId);
                   currentGTask.setParentListName(currentGTask.getParentListName());
                   currentGTask.setParentListId(newListId);
                   // The server's due date as a local value, or 0 when there is none.
                   long newDue = (resulttask.getDue() != null)?GTask.localDueDate(resulttask.getDue()):0l;
                   currentGTask.setDuedate(newDue);
                   
                    // Move each child of the original task to the new list under the new parent
                    for (GTask childGTask : taskuicontroller.getChildrenFromId(oriId)) {
                        
                        // Rebuild the child task
                        com.google.api.services.tasks.model.Task rawTask = childGTask.getTask().clone();                            
 
                        // Each child is rebuilt from its own edited fields with the same offset
                        // rule as the parent, then inserted under the parent's new id in the new
                        // list.
                        rawTask.setStatus(childGTask.getTaskStatus());
                        if((childGTask.getDuedate() != null) && (childGTask.getDuedate() != 0)){

                            Integer offset = java.time.ZonedDateTime.now().getOffset().getTotalSeconds();
                            rawTask.setDue(new DateTime(childGTask.getDuedate() + (offset * 1000)));
                        }
                        else{
                            rawTask.setDue(null);
                        }

                        if (rawTask.getStatus().equals("needsAction")) {
                            rawTask.setCompleted(null);
                        }

                        rawTask.setTitle(childGTask.getTaskTitle());
                        rawTask.setNotes(childGTask.getNotes());
                                                
                        // The child's old id is kept because the delete below must use it after
                        // the clone's id is cleared.
                        String childOriId = childGTask.getTaskId();
                        
                        // Create the child in the new list
                        rawTask.setId(null);
                        
                        // Inserted before the old child is deleted, so a failed insert leaves the
                        // child in the old list.
                        com.google.api.services.tasks.model.Task childResultTask = service.tasks().insert(newListId, rawTask).setParent(resulttask.getId()).execute();
                        // Now delete the task from the original list
                        service.tasks().delete(childGTask.getOriParentListId(), childOriId).execute();
                                   
                        // The child's list fields, current and original, now both point at the new
                        // list.
                        childGTask.setTask(childResultTask);
                        childGTask.setTaskId(childResultTask.getId());
                        childGTask.setParentId(resulttask.getId());
                        childGTask.setOriParentListName(currentGTask.getParentListName());
                        childGTask.setOriParentListId(newListId);
                        childGTask.setParentListName(currentGTask.getParentListName());
                        childGTask.setParentListId(newListId);

                        long newChildDue = (childResultTask.getDue() != null)?GTask.localDueDate(childResultTask.getDue()):0l;
                        childGTask.setDuedate(newChildDue);                                                   
                    }             
                } else {

                    // Check to see if the parent is changed, otherwise just update the task
                   com.google.api.services.tasks.model.Task editedTask;
                   // Null-safe comparison of the parent on Google's copy with the parent the user
                   // chose in the table.
                   if ((currentTaskClone.getParent() == null) ? (currentGTask.getParentId() != null) : !currentTaskClone.getParent().equals(currentGTask.getParentId())) {
                       
                       // The edited fields go in through update first; the parent is then changed
                       // through move, using the same task id.
                       service.tasks().update(currentGTask.getParentListId(), currentTaskClone.getId(), currentTaskClone).execute();
                       // A null parent in move puts the task at the top level of the list.
                       editedTask = service.tasks().move(currentGTask.getParentListId(), currentTaskClone.getId()).setParent(currentGTask.getParentId()).execute();

                   } else {
                       // Send the task back to Google & retrieve new object                       
                       editedTask = service.tasks().update(currentGTask.getParentListId(), currentTaskClone.getId(), currentTaskClone).execute();        

                   }
                   
                   // If the task went OK, let's update the current task object
                   currentGTask.setTask(editedTask);
                   // Fields are refreshed from Google's reply, so the table shows what was
                   // actually stored.
                   currentGTask.setTaskStatus(editedTask.getStatus());
                   long newDue = (editedTask.getDue() != null)?GTask.localDueDate(editedTask.getDue()):0l;
                   currentGTask.setDuedate(newDue);
                   currentGTask.setTaskId(editedTask.getId());
                   currentGTask.setParentId(editedTask.getParent());
                } 
            }
        }
     
    }
    
    public Stage getPrimaryStage() {
        return primaryStage;
    } 
    
/* Start of Google Tasks API Stuff *********************************************************/

    /**
     * Creates an authorized Credential object.
     * @param HTTP_TRANSPORT The network HTTP Transport.
     * @return An authorized Credential object.
     * @throws IOException If reading the credentials or the authorization fails.
     */
    private static Credential getCredentials(NetHttpTransport HTTP_TRANSPORT) throws IOException {
        // Load client secrets.
        InputStream in = ValvoVo.class.getResourceAsStream(CREDENTIALS_FILE_PATH);
        // credentials.json must be on the classpath next to this class; without it the stream is
        // null and loading fails.
        GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, new InputStreamReader(in));

        // Build flow and trigger user authorization request.
        GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
                HTTP_TRANSPORT, JSON_FACTORY, clientSecrets, SCOPES)
                .setDataStoreFactory(new FileDataStoreFactory(new java.io.File(TOKENS_DIRECTORY_PATH)))
                .setAccessType("offline")
                .build();
        // The consent redirect comes back to a local server on fixed port 8888; if another process
        // holds that port, authorization cannot finish.
        LocalServerReceiver receiver = new LocalServerReceiver.Builder().setPort(8888).build();
        // Offline access stores a refresh token under the id "user" in TOKENS_DIRECTORY_PATH, so
        // later runs skip the browser until the token is deleted.
        return new AuthorizationCodeInstalledApp(flow, receiver).authorize("user");
    } 
    
    public void disconnect() throws IOException {
        // StoredCredential is the file FileDataStoreFactory keeps for the credential store;
        // removing it forces a new consent at the next start.
        File file = new File(TOKENS_DIRECTORY_PATH+File.separator+"StoredCredential");
        // The result of delete is not checked; the app exits either way.
        file.delete();
        Platform.exit();
    }
    
    /**
     * Posts GCTInfo, already form-encoded, to the status server and returns the reply body with
     * line breaks removed, or "" on any I/O error or timeout.
     */
    public static String getGCTStatus(String GCTInfo) {
        try {
                String USER_AGENT = "Mozilla/5.0";

                String url = "https://appvendor.example/valvovo.php";
                URL obj = new URL(url);
                HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
                // Only connecting is limited, to 5 seconds; reading the reply has no timeout.
                con.setConnectTimeout(5000);
                con.setRequestMethod("POST");

                //add request header
                con.setRequestProperty("User-Agent", USER_AGENT);
                con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

                String urlParameters = GCTInfo;

                // Send post request
                con.setDoOutput(true);
                try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
                    // writeBytes sends only the low byte of each char, so the parameters must
                    // already be ASCII, as URLEncoder output is.
                    wr.writeBytes(urlParameters);
                    wr.flush();
                }

                StringBuffer response;
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()))) {
                    String inputLine;
                    response = new StringBuffer();

                    // Lines are joined with no separator, so a multi-line reply becomes one
                    // string.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                }
                return response.toString();
        } catch (SocketTimeoutException e) {
            return "";
        }
        catch (IOException e) {
            return "";
        }
        
    }    

/* End of Google Tasks API Stuff ************************************************************/    
  
/* Start of EventHandler Stuff **************************************************************/
    
    public void undoChanges(){
        taskuicontroller.undoChanges();
    }

    /**
     * Reads the nine-column CSV that exportTasks writes and adds each row to the table as a local
     * task; nothing reaches Google until sync.
     */
    public void importTasks(){ 
        if (!Settings.getUserStatus()) {
            showNag();
        } else {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Import Tasks from CSV");
            FileChooser.ExtensionFilter extfilter = new FileChooser.ExtensionFilter("CSV", "*.csv");
            fileChooser.getExtensionFilters().add(extfilter);
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
            fileChooser.setSelectedExtensionFilter(extfilter);
            File file = fileChooser.showOpenDialog(getPrimaryStage());
            if (file != null) {
                
                // Get a reader of the file
                CSVReader reader = null;
                try {
                    // A missing file is only logged and leaves reader null.
                    reader = new CSVReader(new FileReader(file.getAbsolutePath()));
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(ValvoVo.class.getName()).log(Level.SEVERE, null, ex);
                }
                
                // Collect the imported tasks so we can update the UI later
                ObservableList<GTask> importTasks = FXCollections.observableArrayList();

                // Parse each line in the file
                try {
                    String[] nextLine;
                    // The header line is skipped because its ninth field contains "TaskId" after
                    // its first character. A blank line is read as one empty field and is skipped
                    // by the empty list name check.
                    while ((nextLine = reader.readNext()) != null) {
                        
                        // Ignore headers and rows without a list name
                        if ((nextLine.length > 8 && nextLine[8].indexOf("TaskId") > 0) ||  nextLine[0].length() == 0) {
                            continue;
                        }

                        // Otherwise, check for Columns, any not equal to 9 produces an error
                        if (nextLine.length != 9) {
                            // Use styled alert dialogue box
                            Alert alert = new Alert(AlertType.ERROR);
                            alert.initOwner(getPrimaryStage());
                            alert.setTitle("Error");
                            alert.setHeaderText("Missing Columns");
                            alert.setContentText("Please export Tasks again, or check you have 8 columns");
                            applyAlertStyling(alert);
                            alert.showAndWait();
                            // Stops at the first bad row; rows already read are still added after
                            // the loop.
                            break;

                        } else {

                            String[] taskList = null;                                                
                            // Do we have the Tasklist?
                            if (!taskListMap.containsKey(nextLine[0])) {
                                // Use styled alert dialogue box
                                Alert alert = new Alert(AlertType.CONFIRMATION);
                                alert.initOwner(getPrimaryStage());
                                alert.setTitle("Missing Task List");
                                alert.setHeaderText("You have no Task List Called " + nextLine[0]);
                                alert.setContentText("Would you like to create this list and continue?");
                                applyAlertStyling(alert);
                                Optional<ButtonType> result = alert.showAndWait();
                                // A new list is created only with the user's consent; createList
                                // returns the id and title pair used below.
                                if (result.get() == ButtonType.OK) {
                                    try {
                                        taskList = taskuicontroller.createList(nextLine[0]);
                                        Thread.sleep(1000);
                                    } catch (InterruptedException ex) {
                                        Logger.getLogger(ValvoVo.class.getName()).log(Level.SEVERE, null, ex);
                                    }                                        
                                } else {
                                    // Declining stops the import, but rows read before this one
                                    // are still added to the table.
                                    break; // break row parse loop
                                }
                            } else {
                                // we have the list
                                taskList = new String[] {taskListMap.get(nextLine[0]),nextLine[0]};
                            }
                            
                            // If no Task ID, then create a random one
                            if ((nextLine[1] == null) || ("".equals(nextLine[1]))) {
                                // Rows with no id get a 10-character random alphanumeric id so
                                // each GTask has one.
                                nextLine[1] = RandomStringUtils.randomAlphanumeric(10);
                            }
                            
                            // If no status is filled in, default to needsAction
                            if ((nextLine[4] == null) || ("".equals(nextLine[4]))) {
                                // An empty status column means not completed.
                                nextLine[4] = "needsAction";
                            }                                
                            
                            // Long.decode also accepts "0x" or "#" hex and reads a leading 0 as
                            // octal, so "010" gives 8. An empty column gives 0, meaning no due
                            // date.
                            GTask gtask = new GTask(null, null, nextLine[0], nextLine[1], nextLine[2], nextLine[3], nextLine[4], null, (nextLine[5].length() > 0)?Long.decode(nextLine[5]):0l);
                            
                            if (taskList != null) {
                                gtask.setParentListId(taskList[0]);
                                gtask.setOriParentListId(taskList[0]);
                                gtask.setParentListName(taskList[1]);
                                gtask.setOriParentListName(taskList[1]);
                            }
                            
                            // The parent id column is the ninth; an empty value leaves the task at
                            // top level.
                            if (nextLine[8].length() > 0) {
                                gtask.setParentId(nextLine[8]);
                            }

                            // Build a Google Task from the imported values
                            com.google.api.services.tasks.model.Task task = new com.google.api.services.tasks.model.Task();

                            // Set each parameter in the new task
                            task.setTitle(gtask.getTaskTitle());
                            task.setNotes(gtask.getNotes());
                            task.setStatus(gtask.getTaskStatus());
                            Long dueDate = null;
                            if ((gtask.getDuedate() != null) && (gtask.getDuedate() > 0)) {
                                dueDate = gtask.getDuedate();
                                task.setDue(new DateTime(dueDate));
                            } else {
                                dueDate = 0l;
                                task.setDue(null);
                            }
                            
                            importTasks.add(gtask);
                            
                        }
                    }
                    reader.close();
                } catch (IOException ex) {
                    Logger.getLogger(ValvoVo.class.getName()).log(Level.SEVERE, null, ex);
                }
                
                // Runs after a break too, so a partial import still shows the rows read before it
                // stopped.
                gTasks.addAll(importTasks);
                taskuicontroller.initTaskTable();

            } else {
                System.err.println("Error Choosing File");
            }
        }
    }
    
    /**
     * Reads a Takeout-style JSON file, with items[] of lists each holding items[] of tasks, and
     * adds the tasks to the table in the same way as importTasks.
     */
    public void importTakeoutTasks(){ 
        if (!Settings.getUserStatus()) { showNag(); }
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Import Tasks from Takeout JSON");
        FileChooser.ExtensionFilter extfilter = new FileChooser.ExtensionFilter("JSON", "*.json");
        fileChooser.getExtensionFilters().add(extfilter);
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
        fileChooser.setSelectedExtensionFilter(extfilter);
        
        File file = fileChooser.showOpenDialog(getPrimaryStage());
        if (file == null) {
            System.err.println("Error Choosing File");
            return;
        }        
        
        String filePath = file.getAbsolutePath();
        List<String[]> taskData = new ArrayList<>();

        try {
            // Read the JSON content from the file
            String json = new String(Files.readAllBytes(Paths.get(filePath)));
            // The file is read with the platform default charset.
            JSONObject jsonObject = new JSONObject(json);

            // Access the "items" array
            JSONArray itemsArray = jsonObject.getJSONArray("items");

            // Loop through each item in the "items" array
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject taskListObject = itemsArray.getJSONObject(i);
                // title is required; a list without it throws JSONException and ends parsing,
                // keeping the tasks collected so far.
                String listName = taskListObject.getString("title");

                // If the task list has tasks, extract task details
                if (taskListObject.has("items")) {
                    JSONArray taskArray = taskListObject.getJSONArray("items");

                    // Each entry is 0 list, 1 id, 2 title, 3 notes, 4 status, 5 due, 6 completed,
                    // 7 parent. This differs from the CSV layout, where the parent is at index 8.
                    // id, title and status are required; the rest default to "".
                    for (int j = 0; j < taskArray.length(); j++) {
                        JSONObject taskObject = taskArray.getJSONObject(j);

                        // Create an array with task details
                        String[] taskInfo = {
                                listName,
                                taskObject.getString("id"),
                                taskObject.getString("title"),
                                taskObject.optString("notes", ""), // Optional notes
                                taskObject.getString("status"),
                                taskObject.optString("due", ""), // Optional due date
                                taskObject.optString("completed", ""), // Optional completed date
                                taskObject.optString("parent", "") // Optional parent task ID
                        };

                        // Add the task detail array to the list
                        taskData.add(taskInfo);                        
                    }
                } else {
                    System.out.println("Task list " + listName + " has no tasks.");
                }
            }
            // Echoes every parsed row to standard output.
            for (String[] taskInfo : taskData) {
                System.out.println(String.join(", ", taskInfo));
            }      
        } catch (IOException e) {
            // After either error the rows collected so far are still imported below.
            System.out.println("Error reading JSON file: " + e.getMessage());
        } catch (JSONException e) {
            System.out.println("Unexpected Error: " + e.getMessage());
        }                

        // Collect the imported tasks so we can update the UI later
        ObservableList<GTask> importTasks = FXCollections.observableArrayList();

        // Parse each task read from the file
        try {
            for (String[] nextLine : taskData) {

                   String[] taskList = null;                                                
                    // Do we have the Tasklist?
                    if (!taskListMap.containsKey(nextLine[0])) {
                        
                        // Use styled alert dialogue box
                        Alert alert = new Alert(AlertType.CONFIRMATION);
                        alert.initOwner(getPrimaryStage());
                        alert.setTitle("Missing Task List");
                        alert.setHeaderText("You have no Task List Called " + nextLine[0]);
                        alert.setContentText("Would you like to create this list and continue?");
                        applyAlertStyling(alert);
                        Optional<ButtonType> result = alert.showAndWait();

                        if (result.get() == ButtonType.OK){
                            try {
                                taskList = taskuicontroller.createList(nextLine[0]);
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                                Logger.getLogger(ValvoVo.class.getName()).log(Level.SEVERE, null, ex);
                            }                                        
                        } else {
                            // Declining stops the import; tasks already collected are still added
                            // below.
                            break; // break row parse loop
                        }
                    } else {
                        // we have the list
                        taskList = new String[] {taskListMap.get(nextLine[0]),nextLine[0]};
                    }
                        
                        if ((nextLine[1] == null) || ("".equals(nextLine[1]))) {
                            nextLine[1] = RandomStringUtils.randomAlphanumeric(10);
                        }
                        
                        // If no status is filled in, default to needsAction
                        if ((nextLine[4] == null) || ("".equals(nextLine[4]))) {
                            nextLine[4] = "needsAction";
                        }
                        // The due date is RFC 3339 text, converted to milliseconds and then
                        // shifted by the current zone offset. On a UTC-5 machine the offset is
                        // -18000 s, so 18,000,000 ms are subtracted.
                        Integer offset = java.time.ZonedDateTime.now().getOffset().getTotalSeconds();
                        GTask gtask = new GTask(null, null, nextLine[0], nextLine[1], nextLine[2], nextLine[3], nextLine[4], null, (nextLine[5].length() > 0)?(new DateTime((nextLine[5]))).getValue()+offset*1000:0l);
                        
                        if (taskList != null) {
                            gtask.setParentListId(taskList[0]);
                            gtask.setOriParentListId(taskList[0]);
                            gtask.setParentListName(taskList[1]);
                            gtask.setOriParentListName(taskList[1]);
                        }
                        
                        // Parent id is at index 7 in this layout.
                        if (nextLine[7].length() > 0) {
                            gtask.setParentId(nextLine[7]);
                        }
                        
                        importTasks.add(gtask);
            }
        } catch (Exception ex) {
            Logger.getLogger(ValvoVo.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        gTasks.addAll(importTasks);
        taskuicontroller.initTaskTable();
    }
    
    /**
     * Writes every task that has an id, in the order shown in the table, with FILE_HEADER first
     * and CRLF line ends.
     */
    public void exportTasks() {
        if (!Settings.getUserStatus()) {
            showNag();
        } else {
            // Gather all tasks from the UI in the order shown
            // Expand all
            taskuicontroller.expandAll();
            // Select all
            taskuicontroller.selectAll();
            // Get Selected Rows
            ObservableList<TreeItem<GTask>> selected = taskuicontroller.getSelectedRows();
            // Copy the selected tasks into a buffer for export
            ObservableList<GTask> gTasksExport = FXCollections.observableArrayList();
            // Every row was expanded and selected first, so the selection includes nested
            // children, in display order.
            for (TreeItem<GTask> row : selected) {
                gTasksExport.add(row.getValue());
            }
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Export Tasks to File");
            fileChooser.setInitialFileName("taskexport.csv");
            FileChooser.ExtensionFilter extfilter = new FileChooser.ExtensionFilter("CSV", "*.csv");
            fileChooser.getExtensionFilters().add(extfilter);
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
            fileChooser.setSelectedExtensionFilter(extfilter);
            File file = fileChooser.showSaveDialog(getPrimaryStage());
            if (file != null) {
                FileWriter fileWriter = null;

                try {
                    fileWriter = new FileWriter(file);
                    // Each task's toCSVString must give the nine columns in FILE_HEADER order for
                    // importTasks to read the file back.
                    fileWriter.append(FILE_HEADER);
                    fileWriter.append(NEW_LINE_SEPARATOR);
                    // Write each task that has an id to the CSV file
                    for (GTask task : gTasksExport) {
                            // Tasks without an id are not written.
                            if (task.getTaskId() != null) {
                                fileWriter.append(task.toCSVString() + NEW_LINE_SEPARATOR);
                            }
                    }
                } catch (IOException ex) {
                    Logger.getLogger(GTask.class.getName()).log(Level.SEVERE, null, ex);
                } finally {
                    try {
                        // fileWriter is null when the file could not be opened.
                        if (fileWriter != null) {
                            fileWriter.flush();
                            fileWriter.close();
                        }
                        // The selection made for the export is cleared again in the finally block.
                        taskuicontroller.selectNone();
                    } catch (IOException e) {
                        System.out.println("Error Exporting to CSV");
                        e.printStackTrace();
                    }
                }
            } else {
                System.err.println("Error Choosing File");
            }
        }
    }     

    public void selectAll(){
        taskuicontroller.selectAll();
    }
    
    public void selectNone(){
        taskuicontroller.selectNone();
    } 
    
    public void setIncomplete(){
        taskuicontroller.setIncomplete();
    }
    
    public void setCompleted(){
        taskuicontroller.setCompleted();
    } 
    
    public void expandAll() {
        taskuicontroller.expandAll();
    }
    public void collapseAll() {
        taskuicontroller.collapseAll();
    }
    public void fontBigger() {
        taskuicontroller.fontBigger();
    }
    public void fontSmaller() {
        taskuicontroller.fontSmaller();
    }
    public void resetView(){
        taskuicontroller.resetView();
    }    
    
    public void newTask() {
        taskuicontroller.newTask();
    }
    
    /**
     * A reload neither quits on cancel nor moves the window.
     */
    public void reloadTasks() throws GeneralSecurityException, IOException {
        prepareTasks(false,false);
    }    

    public void toggleLockColumns() {
        taskuicontroller.toggleLockColumns();
    }
    
    public void toggleDarkMode() {
        if (primaryStage == null || primaryStage.getScene() == null) {
            return; // Guard against NPE if called before initialization
        }
        
        boolean isDarkMode = preferences.getBoolean("darkMode", false);
        isDarkMode = !isDarkMode;
        // The preference is written first, so code that runs after this, such as applyAlertStyling
        // or the deferred table rebuild, sees the new theme. It reaches disk on the next flush.
        preferences.putBoolean("darkMode", isDarkMode);
        
        // Get scene and clear existing stylesheets
        Scene scene = primaryStage.getScene();
        // Cleared and rebuilt so that switching back to light leaves only main.css.
        scene.getStylesheets().clear();
        
        // Always add base stylesheet
        scene.getStylesheets().add(getClass().getResource("resources/main.css").toExternalForm());
        
        if (isDarkMode) {
            scene.getStylesheets().add(getClass().getResource("resources/dark-mode.css").toExternalForm());
            scene.getRoot().getStyleClass().add("dark-mode-root");
            
            // Apply Windows-specific window frame dark mode if available
            if (WindowFrameUtil.isWindows()) {
                javafx.application.Platform.runLater(() -> {
                    try {
                        boolean success = WindowFrameUtil.setAllWindowFramesDarkMode(true);
                        System.out.println("Applied dark window frame to all windows: " + 
                                          (success ? "SUCCESS" : "FAILED"));
                    } catch (Exception e) {
                        System.err.println("Failed to set dark window frame: " + e.getMessage());
                        e.printStackTrace();
                    }
                });
            }
        } else {
            scene.getRoot().getStyleClass().remove("dark-mode-root");
            
            // Apply Windows-specific light window frame
            if (WindowFrameUtil.isWindows()) {
                javafx.application.Platform.runLater(() -> {
                    try {
                        boolean success = WindowFrameUtil.setAllWindowFramesDarkMode(false);
                        System.out.println("Applied light window frame to all windows: " + 
                                          (success ? "SUCCESS" : "FAILED"));
                    } catch (Exception e) {
                        System.err.println("Failed to set light window frame: " + e.getMessage());
                        e.printStackTrace();
                    }
                });
            }
        }
        
        // Also apply to text fields in task UI
        if (taskuicontroller != null) {
            // Text fields are restyled at once; the table rebuild is deferred to a later FX pulse.
            taskuicontroller.updateTextFieldStyles(isDarkMode);
            javafx.application.Platform.runLater(() -> {
                // Re-initialize the table to apply dark mode styling
                taskuicontroller.initTaskTable();
            });
        }
    }
 
    /**
     * Shows a diagnostic dialog with window frame information
     * 
     * @param title Status message to display
     * @param success Whether the operation succeeded
     */
    public void showDiagnosticDialog(String title, boolean success) {
        // Shows WindowFrameUtil's debug text with a copy button; "Test Again" reapplies the frame
        // mode and opens this dialog again.
        Alert alert = new Alert(AlertType.INFORMATION);
        alert.initOwner(getPrimaryStage());
        alert.setTitle("Window Frame Diagnostics");
        alert.setHeaderText(title + " - " + (success ? "SUCCEEDED" : "FAILED"));
        
        // Get the debug info
        String debugInfo = WindowFrameUtil.getDebugInfo();
        
        // Create a text area with the diagnostic info
        TextArea textArea = new TextArea(debugInfo);
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setPrefWidth(600);
        textArea.setPrefHeight(400);
        
        // Add copy button
        VBox vbox = new VBox(10);
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        
        Button copyButton = new Button("Copy to Clipboard");
        copyButton.setOnAction(event -> {
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            final ClipboardContent content = new ClipboardContent();
            content.putString(debugInfo);
            clipboard.setContent(content);
        });
        
        buttonBox.getChildren().add(copyButton);
        vbox.getChildren().addAll(textArea, buttonBox);
        
        // Set the dialog content
        alert.getDialogPane().setContent(vbox);
        
        // Apply styling
        applyAlertStyling(alert);
        
        // Add a button to retry
        ButtonType testAgainButton = new ButtonType("Test Again", ButtonBar.ButtonData.OTHER);
        // Added after applyAlertStyling, so this button does not get the dark button style.
        alert.getButtonTypes().add(testAgainButton);
        
        // Show and handle result
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == testAgainButton) {
            // Retry with current mode
            boolean isDark = preferences.getBoolean("darkMode", false);
            boolean newResult = WindowFrameUtil.setAllWindowFramesDarkMode(isDark);
            // Each retry opens a new dialog after the previous one closed and appends " (Retry)",
            // so the second retry is titled "X (Retry) (Retry)".
            showDiagnosticDialog(title + " (Retry)", newResult);
        }
    }  
    
    public void sync() {
        try {
            taskuicontroller.syncToGoogle();
        } catch (IOException ex) {
            Logger.getLogger(ValvoVo.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Subscription prompt: an undecorated dialog whose OK button stays disabled for a random 5 to
     * 20 seconds. The caller decides whether the action goes ahead afterwards.
     */
    public void showNag() {
        Alert alert;
        
        try {
            // Create the dialog
            alert = new Alert(AlertType.INFORMATION);
            alert.initOwner(getPrimaryStage());
            alert.setTitle("Free Version");
            
            // Create a WebView for HTML content
            final WebView webView = new WebView();
            // The WebView's size sets the dialog's content size.
            webView.setPrefSize(600, 300);
            
            // Apply theme-specific styling to the WebView
            boolean isDarkMode = preferences.getBoolean("darkMode", false);
            if (isDarkMode) {
                // The user stylesheet paints the page background before the HTML loads, so the
                // view does not flash white in dark mode.
                webView.setStyle("-fx-background-color: #252525;");
                // Load with simple direct styling for dark mode
                webView.getEngine().setUserStyleSheetLocation(
                    "data:text/css,html,body{background:#252525 !important;color:#E0E0E0 !important;}"
                );
            } else {
                webView.setStyle("-fx-background-color: white;");
            }
            
            // Set WebView as dialog content
            alert.getDialogPane().setContent(webView);
            
            // Apply alert styling first (wrapped in try-catch)
            try {
                // Styling runs before the nag class and padding, which are applied last so they
                // win.
                applyAlertStyling(alert);
                
                // Apply nag-specific styling after the main styling
                DialogPane dialogPane = alert.getDialogPane();
                dialogPane.getStyleClass().add("nag-dialog");
                dialogPane.setPadding(new Insets(15));
            } catch (Exception e) {
                System.err.println("Warning: Error applying styling: " + e.getMessage());
                // Continue even if styling fails
            }
            
            // Configure dialog
            alert.initStyle(StageStyle.UNDECORATED);
            
            // Disable the OK button until the delay has passed
            Node okButton = alert.getDialogPane().lookupButton(ButtonType.OK);
            // Disabled here and enabled by the first timeline once the delay ends.
            if (okButton != null) {
                okButton.setDisable(true);
                
                // Style disabled state
                if (okButton instanceof Button) {
                    final Button btn = (Button) okButton;
                    if (isDarkMode) {
                        btn.setStyle("-fx-background-color: #666666 !important; -fx-text-fill: #BBBBBB !important; -fx-opacity: 0.8;");
                    } else {
                        btn.setStyle("-fx-background-color: #BDBDBD !important; -fx-text-fill: #757575 !important; -fx-opacity: 0.8;");
                    }
                }
            }
            
            // Random delay between 5-20 seconds
            final int delay = (int)(Math.random() * 16 + 5);
            
            // Set initial header text
            alert.setHeaderText("Please Wait " + delay + " Seconds...");
            
            // Create timeline for enabling button
            Timeline enableTimeline = new Timeline(new KeyFrame(Duration.seconds(delay), new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    if (okButton != null) {
                        okButton.setDisable(false);
                        
                        // Update button styling when enabled
                        if (okButton instanceof Button) {
                            Button btn = (Button) okButton;
                            if (isDarkMode) {
                                btn.setStyle("-fx-background-color: #1976D2 !important; -fx-text-fill: white !important;");
                            } else {
                                btn.setStyle("-fx-background-color: #2196F3 !important; -fx-text-fill: white !important;");
                            }
                        }
                    }
                }
            }));
            
            // Create timeline for countdown
            Timeline countdownTimeline = new Timeline(new KeyFrame(Duration.seconds(1), new EventHandler<ActionEvent>() {
                // remain starts at delay and counts down once a second alongside the enable
                // timeline.
                int remain = delay;
                
                @Override
                public void handle(ActionEvent actionEvent) {
                    // "Second" is singular when remain reaches 1.
                    if (remain > 1) {
                        alert.setHeaderText("Please Wait " + (--remain) + " Second" + ((remain==1)?"...":"s..."));
                    } else {
                        alert.setHeaderText("You May Now Click OK to Continue.");
                    }
                }
            }));
            
            enableTimeline.setCycleCount(1);
            // delay is (int)(random * 16 + 5), a whole number from 5 to 20; a random value of 0.99
            // gives 20.84, so 20. Both timelines end at delay seconds. With delay 5 the header
            // reads 4, 3, 2, 1 and then "You May Now Click OK" on the fifth tick, as the button is
            // enabled.
            countdownTimeline.setCycleCount(delay);
            countdownTimeline.play();
            enableTimeline.play();
            
            // Add theme-specific HTML content
            if (isDarkMode) {
                // Simple dark mode content
                String darkModeContent = 
                    "<html><head><style>" +
                    "body { background-color: #252525; color: #E0E0E0; font-family: Arial, sans-serif; padding: 15px; }" +
                    "a { color: #4A8AD9; }" +
                    "h3 { color: #E0E0E0; margin-top: 0; }" +
                    "</style></head><body>" +
                    "<h3>ValvoVo takes time to write and maintain</h3>" +
                    "<p>Some advanced functionality is limited to paying subscribers - but please remember " +
                    "that this helps improve the software for your next update by fixing bugs and adding " +
                    "new features.</p>" +
                    "<p>To restore deleted events and rename lists without this window, and to access the " +
                    "CSV import/export options, please purchase a subscription from " +
                    "<a href='https://www.appvendor.example/component/osmembership/valvovo-v1-x-yearly'>" +
                    "https://www.appvendor.example</a>.</p>" +
                    "<p>Click 'Visit Website' below for more information.</p>" +
                    "</body></html>";
                // The HTML carries its own colours, so it matches the theme whatever the WebView
                // style.
                webView.getEngine().loadContent(darkModeContent);
            } else {
                // Simple light mode content
                String lightModeContent = 
                    "<html><head><style>" +
                    "body { background-color: white; color: #212121; font-family: Arial, sans-serif; padding: 15px; }" +
                    "a { color: #2196F3; }" +
                    "h3 { color: #212121; margin-top: 0; }" +
                    "</style></head><body>" +
                    "<h3>ValvoVo takes time to write and maintain</h3>" +
                    "<p>Some advanced functionality is limited to paying subscribers - but please remember " +
                    "that this helps improve the software for your next update by fixing bugs and adding " +
                    "new features.</p>" +
                    "<p>To restore deleted events and rename lists without this window, and to access the " +
                    "CSV import/export options, please purchase a subscription from " +
                    "<a href='https://www.appvendor.example/component/osmembership/valvovo-v1-x-yearly'>" +
                    "https://www.appvendor.example</a>.</p>" +
                    "<p>Click 'Visit Website' below for more information.</p>" +
                    "</body></html>";
                webView.getEngine().loadContent(lightModeContent);
            }
            
            // Add a button that lets people visit the website
            ButtonType visitWebsiteButtonType = new ButtonType("Visit Website...", ButtonBar.ButtonData.OTHER);
            // ButtonData.OTHER keeps this button separate from OK in the button bar.
            alert.getDialogPane().getButtonTypes().add(visitWebsiteButtonType);
            
            // Style the visit button
            Button visitButton = (Button) alert.getDialogPane().lookupButton(visitWebsiteButtonType);
            if (visitButton != null) {
                visitButton.setMinWidth(180);
                visitButton.setPrefWidth(180);
                if (isDarkMode) {
                    visitButton.setStyle("-fx-background-color: #1976D2 !important; -fx-text-fill: white !important; -fx-padding: 8px 15px; -fx-font-size: 13px;");
                } else {
                    visitButton.setStyle("-fx-background-color: #2196F3 !important; -fx-text-fill: white !important; -fx-padding: 8px 15px; -fx-font-size: 13px;");
                }
            }
            
            // Show the dialog
            Optional<ButtonType> result = alert.showAndWait();
            
            // Handle button clicks - only handles the website visit button
            if (result.isPresent()) {
                // The result is matched by button text, so this string must equal the label given
                // to visitWebsiteButtonType.
                String buttonText = result.get().getText();
                if ("Visit Website...".equals(buttonText)) {
                    try {
                        // Opens the subscription page in the system browser; a failure is only
                        // logged.
                        Desktop.getDesktop().browse(new URI("https://www.appvendor.example/component/osmembership/valvovo-v1-x-yearly"));
                    } catch (Exception e) {
                        System.err.println("Error opening browser: " + e.getMessage());
                    }
                }
                // No other button handling needed - dialog will close automatically
            }
        } catch (Exception e) {
            System.err.println("Error showing nag screen: " + e.getMessage());
        }
    }    
    
    public void renameList() {
        if (!Settings.getUserStatus()) {
            showNag();
        }
        taskuicontroller.renameList();
    }

    public void deleteList() {
        if (!Settings.getUserStatus()) {
            showNag();
        }
        taskuicontroller.deleteList();
    } 
      
    public void newTaskList() {
        taskuicontroller.newTaskList();
    } 
    
/* End of EventHandler Stuff ****************************************************************/    
 
/* Start of Generic Stuff *******************************************************************/
 
    public Tasks getService() {
        return service;
    }
    
    /**
     * Posts "getversion" over plain http and returns the reply body with line breaks removed. No
     * timeouts are set here, and I/O errors go to the caller.
     */
    public static String getLatestVersion() throws IOException {

        String USER_AGENT = "Mozilla/5.0";

        String url = "http://www.appvendor.example/gttversion.php";
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        //add request header
        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", USER_AGENT);
        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

        String urlParameters = "getversion";

        // Send post request
        con.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.writeBytes(urlParameters);
        wr.flush();
        wr.close();

        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
        }
        in.close();
        return response.toString();
    } 


/* End of Generic Stuff *********************************************************************/

    public static int getRandomNumberInts(int min, int max) {
        Random random = new Random();
        // The upper bound of ints() is exclusive, so max + 1 makes max reachable: (5, 20) gives 5
        // to 20. max must be below Integer.MAX_VALUE, otherwise max + 1 wraps and the range is
        // rejected.
        return random.ints(min, max + 1).findFirst().getAsInt();
    }
 
    public void randomNumberInts() {
        
    }

    /**
     * Handles menu display conditions for dialogues on macOS,
     * disabling the menu for the dialog's window.
     * Also applies Windows-specific window frame dark mode if available.
     * 
     * @param dialog The dialog (Alert or other Dialog) that will be shown
     */
    public void handleDialogMenus(javafx.scene.control.Dialog<?> dialog) {
        // Handle macOS menu disabling
        if (System.getProperty("os.name").toLowerCase().contains("mac") && nsMenuIntegration != null) {
            // If it's an Alert (which is a type of Dialog), use the full handler
            if (dialog instanceof Alert) {
                // On macOS the native menu is disabled while the dialog's window is focused.
                nsMenuIntegration.handleDialogMenus((Alert)dialog);
            } else {
                // For other dialogs, just disable the menu for their window
                javafx.stage.Window window = dialog.getDialogPane().getScene().getWindow();
                if (window instanceof Stage) {
                    Stage dialogStage = (Stage)window;
                    nsMenuIntegration.getMenuToolkit().disableMenuForStage(dialogStage);
                }
            }
        }
        
        // Apply Windows-specific window frame dark mode if on Windows
        if (WindowFrameUtil.isWindows() && !(dialog instanceof Alert)) {
            // Alerts are left out here because applyAlertStyling already queued their frame
            // styling.
            boolean isDarkMode = preferences.getBoolean("darkMode", false);
            
            Platform.runLater(() -> {
                try {
                    javafx.stage.Window window = dialog.getDialogPane().getScene().getWindow();
                    if (window instanceof Stage) {
                        Stage dialogStage = (Stage)window;
                        long windowHandle = WindowFrameUtil.getWindowHandle(dialogStage);
                        if (windowHandle != 0) {
                            WindowFrameUtil.setWindowFrameDarkMode(windowHandle, isDarkMode);
                        }
                    }
                } catch (Exception e) {
                    System.err.println("Failed to apply window frame styling to dialog: " + e.getMessage());
                }
            });
        }
    }
    
    /**
     * Check if both the tasks are loaded and the layout is initialized,
     * and if so, show the main window.
     * This only applies on Windows.
     */
    private void checkAndShowWindow() {
        // Called from both the post-layout runnable and onSucceeded; only the call that finds both
        // flags true shows the window.
        if (tasksLoaded && layoutInitialized) {
            // Check if we're on Windows
            boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
            
            // On other systems onSucceeded shows the stage directly, so this does nothing there.
            if (isWindows && mainLauncher != null) {
                System.out.println("Tasks loaded and layout initialized, showing window");
                mainLauncher.showMainWindow();
            }
        }
    }    

    public void setDates() {
        taskuicontroller.setDates();
    }
    
    public void shiftDates() {
        taskuicontroller.shiftDates();
    }

    public void removeDates() {
        taskuicontroller.removeDates();
    }

    private void restoreWindowSize() {
        // With nothing saved the window opens at 1024x800 in the top-left corner of the screen.
        primaryStage.setWidth(preferences.getDouble("screenwidth", 1024.0));
        primaryStage.setHeight(preferences.getDouble("screenheight", 800.0));
        primaryStage.setX(preferences.getDouble("windowx", 0.0));
        primaryStage.setY(preferences.getDouble("windowy", 0.0));
    }
}
