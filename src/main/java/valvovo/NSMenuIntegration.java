package valvovo;

import valvovo.nsmenufx.de.jangassen.MenuToolkit;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Mirrors the JavaFX menu bar into the macOS global menu through MenuToolkit. Off macOS, or when
 * the toolkit fails to load, menuToolkit stays null and the methods that use it return early.
 */
public class NSMenuIntegration {
    
    private static final String APP_NAME = "ValvoVo";
    private MenuToolkit menuToolkit;
    private ValvoVo tasksToolkit;
    
    public NSMenuIntegration(ValvoVo application) {
        this.tasksToolkit = application;
        
        if (isMacOS()) {
            System.out.println("NSMenuFX: Running on macOS, initializing native menu integration");
            try {
                // A failure here is logged, not rethrown, and leaves menuToolkit null.
                this.menuToolkit = MenuToolkit.toolkit();
                if (menuToolkit != null) {
                    System.out.println("NSMenuFX: MenuToolkit initialized successfully");
                } else {
                    System.err.println("NSMenuFX: Could not initialize MenuToolkit - returned null");
                }
            } catch (Exception e) {
                System.err.println("NSMenuFX: Error initializing MenuToolkit: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            System.out.println("NSMenuFX: Not running on macOS, native menu integration disabled");
        }
    }
    
    /**
     * Set up the native menu for macOS
     * 
     * @param stage The primary stage
     * @param menuBar The menu bar with all menus
     */
    public void setupNativeMenu(Stage stage, MenuBar menuBar) {
        if (!isMacOS() || menuToolkit == null) {
            System.out.println("NSMenuFX: Native menu setup skipped - " + (!isMacOS() ? "not on macOS" : "MenuToolkit is null"));
            return;
        }
        
        try {
            System.out.println("NSMenuFX: Setting up native menu for macOS");
            
            // Set JavaFX-specific properties for macOS integration
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("apple.awt.application.name", APP_NAME);
            
            // Create application menu explicitly
            Menu appMenu = new Menu(APP_NAME);
            
            // Create About item
            MenuItem aboutItem = new MenuItem("About " + APP_NAME);
            aboutItem.setOnAction(e -> showAbout());
            
            // Create License item
            MenuItem licenseItem = new MenuItem("License Details...");
            // Cmd+Comma, the usual macOS settings shortcut, opens the license dialog.
            licenseItem.setAccelerator(new KeyCodeCombination(KeyCode.COMMA, KeyCombination.META_DOWN));
            licenseItem.setOnAction(e -> tasksToolkit.getRootController().showUnlockDialog());
            
            // Create Quit item
            MenuItem quitItem = menuToolkit.createQuitMenuItem(APP_NAME);
            quitItem.setOnAction(e -> {
                tasksToolkit.getPrimaryStage().close();
                Platform.exit();
                System.exit(0);
            });
            
            // Create a new MenuBar with copies of the existing menus
            MenuBar modifiedMenuBar = new MenuBar();
            
            // Add copies of all existing menus to the new MenuBar
            for (Menu menu : menuBar.getMenus()) {
                // Create a copy of the menu
                Menu copiedMenu = new Menu(menu.getText());
                
                // Add copies of all items
                for (MenuItem item : menu.getItems()) {
                    // Only text, action and accelerator are copied. Check, radio and custom items
                    // become plain MenuItems, and disabled state, graphics and later text changes
                    // are not carried over.
                    if (item instanceof SeparatorMenuItem) {
                        copiedMenu.getItems().add(new SeparatorMenuItem());
                    } else if (item instanceof Menu) {
                        // Submenus go through copyMenu, which applies the same copying rules at
                        // every depth.
                        copiedMenu.getItems().add(copyMenu((Menu)item));
                    } else {
                        MenuItem copiedItem = new MenuItem(item.getText());
                        copiedItem.setOnAction(item.getOnAction());
                        if (item.getAccelerator() != null) {
                            copiedItem.setAccelerator(item.getAccelerator());
                        }
                        copiedMenu.getItems().add(copiedItem);
                    }
                }
                
                // Add the copied menu to the new menu bar
                modifiedMenuBar.getMenus().add(copiedMenu);
            }
            
            // Copy the File menu items to the application menu
            for (Menu menu : menuBar.getMenus()) {
                // Only the first menu titled exactly File is used; the break ends the search.
                if ("File".equals(menu.getText())) {
                    // Snapshot the items before copying
                    List<MenuItem> fileItems = new ArrayList<>();
                    for (MenuItem item : menu.getItems()) {
                        fileItems.add(item);
                    }
                    
                    // Copy items other than Exit; items without text are skipped
                    for (MenuItem item : fileItems) {
                        // Exit is left out because the application menu ends with its own quit
                        // item. Separators have no text and are dropped here. A submenu under File
                        // becomes a plain item without its children.
                        if (item != null && item.getText() != null && !item.getText().equals("Exit")) {
                            MenuItem newItem = new MenuItem(item.getText());
                            newItem.setOnAction(item.getOnAction());
                            if (item.getAccelerator() != null) {
                                newItem.setAccelerator(item.getAccelerator());
                            }
                            appMenu.getItems().add(newItem);
                        }
                    }
                    break;
                }
            }
            
            // Set up the global menu bar with our modified copy
            menuToolkit.setGlobalMenuBar(modifiedMenuBar);
            
            // Assemble the application menu
            appMenu.getItems().addAll(
                new SeparatorMenuItem(),
                quitItem
            );
            
            // Set the application menu
            menuToolkit.setApplicationMenu(appMenu);
            menuToolkit.setForceQuitOnCmdQ(true);
            
            System.out.println("NSMenuFX: Menu setup completed successfully");
            
        } catch (Exception e) {
            System.err.println("NSMenuFX: Error setting up native menu: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Helper to recursively copy a menu and its contents
     */
    private Menu copyMenu(Menu sourceMenu) {
        Menu newMenu = new Menu(sourceMenu.getText());
        for (MenuItem item : sourceMenu.getItems()) {
            if (item instanceof SeparatorMenuItem) {
                newMenu.getItems().add(new SeparatorMenuItem());
            } else if (item instanceof Menu) {
                newMenu.getItems().add(copyMenu((Menu)item));
            } else {
                MenuItem newItem = new MenuItem(item.getText());
                newItem.setOnAction(item.getOnAction());
                if (item.getAccelerator() != null) {
                    newItem.setAccelerator(item.getAccelerator());
                }
                newMenu.getItems().add(newItem);
            }
        }
        return newMenu;
    }
    
    /**
     * Show the About dialog
     */
    private void showAbout() {
        try {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("About " + APP_NAME);
            alert.setHeaderText(APP_NAME);
            alert.setContentText("Version " + ValvoVo.VERSION + "\n\nCopyright " + "\u00A9" + " app-vendor.example");
            tasksToolkit.applyAlertStyling(alert);
            alert.showAndWait();
        } catch (Exception e) {
            System.err.println("Error showing about dialog: " + e.getMessage());
        }
    }
    
    /**
     * Disables the native menu for the dialog's stage to prevent menu conflicts
     * 
     * @param alert The alert about to be shown
     */
    public void handleDialogMenus(Alert alert) {
        if (menuToolkit == null) return;
        
        try {
            // instanceof also rejects a null window, so disableMenuForStage only ever receives a
            // Stage.
            Window window = alert.getDialogPane().getScene().getWindow();
            if (window instanceof Stage) {
                menuToolkit.disableMenuForStage((Stage)window);
            }
        } catch (Exception e) {
            System.err.println("NSMenuFX: Error handling dialog menus: " + e.getMessage());
        }
    }
    
    /**
     * Logs column lock state changes; the native menu items are not updated
     * 
     * @param isLocked Whether columns are locked
     */
    public void updateLockColumnsMenuState(boolean isLocked) {
        System.out.println("NSMenuFX: Column lock state changed to: " + isLocked);
    }
    
    /**
     * Check if running on macOS
     * 
     * @return true if on macOS, false otherwise
     */
    public static boolean isMacOS() {
        // This is a case-sensitive prefix test, unlike the lowercase contains("mac") check in
        // Main. Both accept names such as "Mac OS X".
        String os = System.getProperty("os.name");
        return os != null && os.startsWith("Mac");
    }
    
    /**
     * Get the MenuToolkit instance
     * 
     * @return The MenuToolkit instance
     */
    public MenuToolkit getMenuToolkit() {
        return menuToolkit;
    }
    
    /**
     * Sets up the native menu from the given menu bar
     * 
     * @param menuBar The menu bar to set
     */
    public void setMenuBar(MenuBar menuBar) {
        // Each call rebuilds the global menu from the given bar with fresh copies.
        if (!isMacOS() || menuToolkit == null) {
            System.out.println("NSMenuFX: Native menu setup skipped - " + (!isMacOS() ? "not on macOS" : "MenuToolkit is null"));
            return;
        }
        
        try {
            System.out.println("NSMenuFX: Setting up native menu for macOS");
            
            // Use our setupNativeMenu method which handles copying menus correctly
            setupNativeMenu(tasksToolkit.getPrimaryStage(), menuBar);
            
        } catch (Exception e) {
            System.err.println("NSMenuFX: Error setting up menu bar: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
