/*
 * Drives the root menu bar: initialize opens a per-user preferences node and picks the system or
 * in-window menu bar by OS name, then setMainApp binds the menu items to actions on the main
 * ValvoVo object. Handlers whose actions throw checked exceptions log them at SEVERE rather than
 * propagate them. The preferences node and the main-app reference are shared state, and most
 * handlers and the licence dialog dereference that reference, so setMainApp must run after FXML
 * loading and before any menu is used. The licence dialog gathers an email and invoice, requires
 * both to be non-blank, and stores them in the preferences node.
 */
package valvovo.view;

import valvovo.ValvoVo;
import valvovo.Settings;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.StageStyle;
import javafx.util.Pair;

/**
 * The controller for the root layout. The root layout provides the basic
 * application layout containing a menu bar and space where other JavaFX
 * elements can be placed.
 *
 */
public class RootLayoutController implements Initializable {

    /**
     * Per-user preferences node set in initialize; showUnlockDialog prefills its fields from the
     * email and invoice keys and writes them back on OK.
     */
    Preferences pref;

    // Reference to the main application.
    private ValvoVo tasksToolkit;

    @FXML
    private MenuBar menuBar;

    @FXML
    private MenuItem exitMain;

    @FXML
    private MenuItem setToDeleteSelected;

    @FXML
    private MenuItem setToUndeleteSelected;

    @FXML
    private MenuItem renameListMI;

    @FXML
    private MenuItem deleteListMI;
    
    @FXML
    private MenuItem newTaskListMI;
    
    @FXML
    private MenuItem disconnectBtn;

    @FXML
    private MenuItem licenceDetailsBtn;

    @FXML
    private MenuItem undoChangesBtn;

    /**
     * Grouped menu items injected by FXML id; each gets its handler in setMainApp, so none
     * responds to clicks before that call.
     */
    @FXML
    private MenuItem importMI, importTakeoutMI, exportMI, selectNoneMI, selectAllMI, setCompletedMI, setIncompleteMI,
            expandAllMI, collapseAllMI, fontBiggerMI, fontSmallerMI, resetViewMI, toggleDarkModeMI,
            newTaskMI, reloadTasksMI, syncToGoogleMI, lockColumnsMI, onlineHelp, updateMI, removeDatesBtn,
            shiftDatesBtn, setDatesBtn;

    @Override
    @FXML
    public void initialize(URL url, ResourceBundle rb) {
        // The node is keyed by the ValvoVo package, so stored values persist per user across
        // runs.
        pref = Preferences.userNodeForPackage(ValvoVo.class);
        // os.name is read when the FXML is loaded; a value starting with Mac, as macOS reports,
        // takes the else branch.
        String os = System.getProperty("os.name");
        if (!os.startsWith("Mac")) {
            menuBar.setUseSystemMenuBar(true);
        } else {
            // On macOS the exit item is hidden and the menu bar stays inside the window rather
            // than being handed to the system menu bar.
            exitMain.setVisible(false);
            menuBar.setUseSystemMenuBar(false);
        }
    }

    /**
     * Stores the main application and registers the action for each menu item; setOnAction
     * replaces any earlier handler, so calling this again rebinds to the new app instead of
     * stacking handlers.
     */
    public void setMainApp(ValvoVo mainApp) {
        tasksToolkit = mainApp;


        setToDeleteSelected.setOnAction(event -> {
            try {
                tasksToolkit.setDeleteSelected();
            } catch (IOException ex) {
                // The IOException is logged at SEVERE with a null message and is not shown to the
                // user; the other throwing actions below follow the same pattern.
                Logger.getLogger(RootLayoutController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        setToUndeleteSelected.setOnAction(event -> {
            try {
                tasksToolkit.setUndeleteSelected();
            } catch (IOException ex) {
                Logger.getLogger(RootLayoutController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        
        // Items without checked exceptions forward straight to the matching main-app method, with
        // no error handling here.
        renameListMI.setOnAction(event -> tasksToolkit.renameList());

        deleteListMI.setOnAction(event -> tasksToolkit.deleteList());

        newTaskListMI.setOnAction(event -> tasksToolkit.newTaskList());

        exitMain.setOnAction((ActionEvent event) -> {
            // Closes the main window, then shuts down the FX toolkit, then System.exit(0) ends the
            // JVM even if other non-daemon threads are still running.
            tasksToolkit.getPrimaryStage().close();
            Platform.exit();
            System.exit(0);
        });

        licenceDetailsBtn.setOnAction(event -> {
            // Opens the licence dialog, which blocks until it is dismissed.
            showUnlockDialog();
        });

        undoChangesBtn.setOnAction(event -> {
            tasksToolkit.undoChanges();
        });

        importMI.setOnAction(event -> tasksToolkit.importTasks());

        importTakeoutMI.setOnAction(event -> tasksToolkit.importTakeoutTasks());

        exportMI.setOnAction(event -> tasksToolkit.exportTasks());

        selectAllMI.setOnAction(event -> tasksToolkit.selectAll());

        selectNoneMI.setOnAction(event -> tasksToolkit.selectNone());

        setIncompleteMI.setOnAction(event -> tasksToolkit.setIncomplete());

        setCompletedMI.setOnAction(event -> tasksToolkit.setCompleted());

        expandAllMI.setOnAction(event -> tasksToolkit.expandAll());

        collapseAllMI.setOnAction(event -> tasksToolkit.collapseAll());

        fontBiggerMI.setOnAction(event -> tasksToolkit.fontBigger());

        fontSmallerMI.setOnAction(event -> tasksToolkit.fontSmaller());

        resetViewMI.setOnAction(event -> tasksToolkit.resetView());

        toggleDarkModeMI.setOnAction(event -> tasksToolkit.toggleDarkMode());

        setDatesBtn.setOnAction(event -> tasksToolkit.setDates());

        shiftDatesBtn.setOnAction(event -> tasksToolkit.shiftDates());

        removeDatesBtn.setOnAction(event -> tasksToolkit.removeDates());

        onlineHelp.setOnAction(event -> {
            try {
                // A MalformedURLException from the URL constructor is an IOException, so it is
                // caught here together with browse failures and the URISyntaxException from toURI;
                // all are only logged.
                Desktop.getDesktop().browse(new URL("https://www.vendor-help.example").toURI());
            } catch (URISyntaxException | IOException ex) {
                Logger.getLogger(RootLayoutController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        updateMI.setOnAction((ActionEvent event) -> {
            try {
                // Builds an undecorated confirmation prompt owned by the main window that sets
                // ValvoVo.VERSION beside the version returned by getLatestVersion.
                Alert alert = new Alert(AlertType.CONFIRMATION);
                alert.initOwner(tasksToolkit.getPrimaryStage());
                alert.setTitle("ValvoVo Version");
                alert.setHeaderText("You are using version " + ValvoVo.VERSION);
                alert.setContentText("The latest version is " + ValvoVo.getLatestVersion() + "\nClick OK to see the latest downloads.");
                alert.initStyle(StageStyle.UNDECORATED);
                // Apply appropriate styling
                tasksToolkit.applyAlertStyling(alert);

                Optional<ButtonType> result = alert.showAndWait();
                // Only an explicit OK opens the downloads page; any other choice ends the handler.
                if (result.get() == ButtonType.OK) {
                    try {
                        Desktop.getDesktop().browse(new URL("https://www.vendor.example/downloads").toURI());
                    } catch (URISyntaxException | IOException ex) {
                        Logger.getLogger(RootLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(RootLayoutController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        newTaskMI.setOnAction(event -> tasksToolkit.newTask());

        syncToGoogleMI.setOnAction(event -> tasksToolkit.sync());

        reloadTasksMI.setOnAction(event -> {
            try {
                // Security and I/O failures during reload are caught separately but handled the
                // same way, by logging at SEVERE.
                tasksToolkit.reloadTasks();
            } catch (GeneralSecurityException ex) {
                Logger.getLogger(RootLayoutController.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(RootLayoutController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        lockColumnsMI.setOnAction(event -> tasksToolkit.toggleLockColumns());
        
        disconnectBtn.setOnAction(event -> {
            try {
                tasksToolkit.disconnect();
            } catch (IOException ex) {
                Logger.getLogger(RootLayoutController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

    }

    /**
     * Modal dialog for the licence email and invoice: it styles itself from the dark-mode flag,
     * prefills from pref, keeps OK disabled while either field is blank, and on OK saves both
     * values and shows a restart notice.
     */
    public void showUnlockDialog() {
        // Create a dialog for the licence details.
        Dialog<Pair<String, String>> dialog = new Dialog<>();
        dialog.setTitle("License Details");
        dialog.setHeaderText("Enter the email and invoice # that you\n"
                + "purchased ValvoVo with");
        dialog.initStyle(StageStyle.UNDECORATED);

        // Check if dark mode is enabled
        boolean isDarkMode = tasksToolkit.preferences.getBoolean("darkMode", false);

        // Style the dialog pane
        DialogPane dialogPane = dialog.getDialogPane();

        // Clear any previously applied stylesheets first
        dialogPane.getStylesheets().clear();

        if (isDarkMode) {
            // Apply dark mode stylesheet
            dialogPane.getStylesheets().add(
                    ValvoVo.class.getResource("resources/dark-mode.css").toExternalForm());
            // The dark-mode-root style class is added only in dark mode, alongside the dark
            // stylesheet.
            dialogPane.getStyleClass().add("dark-mode-root");
        } else {
            // Apply regular stylesheet
            dialogPane.getStylesheets().add(
                    ValvoVo.class.getResource("resources/main.css").toExternalForm());
        }

        // Add padding to the dialog pane
        dialogPane.setPadding(new Insets(15));

        // Style the dialog for spacing and alignment
        Node headerPanel = dialogPane.lookup(".header-panel");
        if (headerPanel != null) {
            headerPanel.setStyle("-fx-padding: 15px 15px 10px 15px; -fx-margin-bottom: 10px;");
        }

        Node content = dialogPane.lookup(".content");
        if (content != null) {
            content.setStyle("-fx-padding: 10px 15px 5px 15px; -fx-margin-bottom: 15px;");
        }

        Node buttonBar = dialogPane.lookup(".button-bar");
        if (buttonBar != null) {
            buttonBar.setStyle("-fx-padding: 15px 15px 15px 15px; -fx-margin-top: 15px;");

            // Apply sizing and alignment to each button
            for (ButtonType buttonType : dialogPane.getButtonTypes()) {
                // lookupButton returns a Node; the cast treats it as a Button, and a null result
                // skips that button type.
                Button button = (Button) dialogPane.lookupButton(buttonType);
                if (button != null) {
                    // Explicitly center the buttons
                    button.setMinWidth(160);
                    button.setPrefWidth(180);
                    // Appends to the existing inline style so earlier inline settings are kept.
                    button.setStyle(button.getStyle() + "-fx-alignment: center;");
                }
            }
        }

        // myDialog is added in both modes, after any mode-specific class.
        dialogPane.getStyleClass().add("myDialog");

        // Set the button types
        ButtonType okButtonType = ButtonType.OK;
        ButtonType cancelButtonType = ButtonType.CANCEL;
        // setAll replaces any button types with exactly OK and CANCEL; the OK button looked up
        // further down exists only after this call.
        dialog.getDialogPane().getButtonTypes().setAll(okButtonType, cancelButtonType);

        // Owning the dialog by the primary stage ties it to the main window.
        dialog.initOwner(tasksToolkit.getPrimaryStage());

        // Create the email and invoice labels and fields.
        GridPane grid = new GridPane();
        // Two-column grid: labels in column 0 and inputs in column 1, with rows 0 and 1 for email
        // and invoice and an optional row 2 for subscribing.
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 10));

        TextField email = new TextField();
        // The empty-string default means a first run shows blank fields, which leaves OK disabled.
        email.setText(pref.get("email", ""));
        email.setPrefWidth(300);
        // A PasswordField masks the invoice number as it is typed.
        PasswordField invoice = new PasswordField();
        invoice.setText(pref.get("invoice", ""));
        invoice.setPrefWidth(300);

        grid.add(new Label("Email:"), 0, 0);
        grid.add(email, 1, 0);
        grid.add(new Label("Invoice:"), 0, 1);
        grid.add(invoice, 1, 1);

        // The subscribe row is added only when Settings.getUserStatus returns false.
        if (!Settings.getUserStatus()) {
            grid.add(new Label("Subscribe:"), 0, 2);
            Button register = new Button("Open Website");
            register.setOnAction(event -> {
                subscribeNow();
            });
            register.setPrefWidth(300);
            register.setMinWidth(180);   // Set minimum width

            // Apply button styling
            if (isDarkMode) {
                // The two inline style strings differ only in their background colour, one per
                // mode.
                register.setStyle("-fx-background-color: #1976D2 !important; -fx-text-fill: white !important; -fx-padding: 8px 15px; -fx-font-size: 13px;");
            } else {
                register.setStyle("-fx-background-color: #2196F3 !important; -fx-text-fill: white !important; -fx-padding: 8px 15px; -fx-font-size: 13px;");
            }

            grid.add(register, 1, 2);
        }

        tasksToolkit.handleDialogMenus(dialog);

        // Enable/Disable login button depending on whether both fields are filled.
        Node loginButton = dialog.getDialogPane().lookupButton(okButtonType);
        // Sets the initial state; fields are trimmed, so whitespace counts as blank, e.g. email
        // "a@b" with invoice "  " leaves OK disabled.
        if (invoice.textProperty().get().trim().isEmpty() || email.textProperty().get().trim().isEmpty()) {
            loginButton.setDisable(true);
        }

        // Do some validation (using the Java 8 lambda syntax).
        email.textProperty().addListener((observable, oldValue, newValue) -> {
            // Each listener checks the new value of its own field against the current text of the
            // other, so OK becomes enabled only once both are non-blank after trimming.
            loginButton.setDisable(newValue.trim().isEmpty() || invoice.textProperty().get().trim().isEmpty());
        });

        // Do some validation (using the Java 8 lambda syntax).
        invoice.textProperty().addListener((observable, oldValue, newValue) -> {
            loginButton.setDisable(newValue.trim().isEmpty() || email.textProperty().get().trim().isEmpty());
        });

        // Set the content of the dialog.
        dialog.getDialogPane().setContent(grid);

        // Convert the result to an email-invoice-pair when the login button is clicked.
        dialog.setResultConverter(dialogButton -> {
            // OK yields the pair of untrimmed texts; any other button returns null, which
            // showAndWait turns into an empty Optional, so nothing is saved.
            if (dialogButton == okButtonType) {
                return new Pair<>(email.getText(), invoice.getText());
            }
            return null;
        });

        Optional<Pair<String, String>> result = dialog.showAndWait();

        result.ifPresent(usernamePassword -> {
            // Both values are written to pref untrimmed, overwriting earlier ones, before the
            // notice is shown.
            pref.put("email", usernamePassword.getKey());
            pref.put("invoice", usernamePassword.getValue());
            Alert alert = new Alert(AlertType.INFORMATION);
            alert.initOwner(tasksToolkit.getPrimaryStage());
            alert.setTitle("Licence Details Saved");
            alert.setHeaderText(null);
            alert.setContentText("Please Restart GTasks Toolkit");
            // Apply appropriate styling
            tasksToolkit.applyAlertStyling(alert);
            alert.showAndWait();
        });
    }

    private void subscribeNow() {
        try {
            // Any exception from building the URI or opening the browser is caught and ignored, so
            // the button then does nothing visible.
            Desktop.getDesktop().browse(new URI("https://www.vendor.example/component/"
                    + "osmembership/valvovo-v1-x-yearly"));
        } catch (Exception e) {
        }
    }

    private void showAboutDialog() {
        // Information alert owned by the main window, showing ValvoVo.VERSION and a fixed
        // developer line.
        Alert alert = new Alert(AlertType.INFORMATION);
        alert.initOwner(tasksToolkit.getPrimaryStage());
        alert.setTitle("About ValvoVo");
        alert.setHeaderText("ValvoVo");
        alert.setContentText("Version: " + ValvoVo.VERSION + "\nDeveloped by: sampledev");

        // Apply appropriate styling if we have access to the main app
        if (tasksToolkit != null) {
            tasksToolkit.applyAlertStyling(alert);
        }

        alert.showAndWait();
    }

}
