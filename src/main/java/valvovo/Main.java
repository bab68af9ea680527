package valvovo;

import java.awt.SplashScreen;
import java.lang.reflect.Proxy;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

public class Main extends Application {
    private ValvoVo taskToolkit;

    /**
     * Runs before JavaFX starts. It closes the AWT splash and, on macOS, installs the quit handler
     * ahead of launch.
     */
    public static void main(String[] args) {
        try {
            // Close Java splash
            SplashScreen splashScreen = SplashScreen.getSplashScreen();
            if (splashScreen != null) {
                splashScreen.close();
            }
        } catch (Exception e) {
            // Ignore silently
        }
        
        // Configure macOS-specific settings before JavaFX initialization
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            configureForMacOS();
        }
        
        // Launch JavaFX application
        launch(args);
    }
    
    @Override
    public void start(Stage primaryStage) throws Exception {
        System.out.println("Starting ValvoVo from Main.start()");
        taskToolkit = new ValvoVo();
        
        // Give taskToolkit a reference to us
        taskToolkit.setMainLauncher(this);
        
        // Get OS name to handle Windows difference
        String os = System.getProperty("os.name").toLowerCase();
        // On Windows the stage starts fully transparent and is sized from saved preferences. It
        // stays invisible until showMainWindow sets opacity back to 1.
        boolean isWindows = os.contains("win");
        
        // For Windows, ensure window is hidden and preset values are set
        if (isWindows) {
            // Hide the stage
            primaryStage.setOpacity(0);

            // Pre-set window characteristics
            try {
                // Reads the keys that stop() writes. On first run the defaults give 1024x800 at
                // 0,0.
                Preferences prefs = Preferences.userNodeForPackage(ValvoVo.class);
                double width = prefs.getDouble("screenwidth", 1024);
                double height = prefs.getDouble("screenheight", 800);
                double x = prefs.getDouble("windowx", 0);
                double y = prefs.getDouble("windowy", 0);
                primaryStage.setWidth(width);
                primaryStage.setHeight(height);
                primaryStage.setX(x);
                primaryStage.setY(y);
                System.out.println("Pre-set window size: " + width + "x" + height + " at position " + x + "," + y);
            } catch (Exception e) {
                System.err.println("Error pre-setting window dimensions: " + e.getMessage());
            }
        }

        // Initialize the toolkit with the primary stage
        taskToolkit.initialize(primaryStage);
    }
    
    /**
     * Displays the main window once all tasks are fully loaded
     */
    public void showMainWindow() {
        // Safe to call from any thread, because the stage work is posted to the JavaFX thread.
        if (taskToolkit != null && taskToolkit.getPrimaryStage() != null) {
            Stage stage = taskToolkit.getPrimaryStage();
            
            // Ensure we're on the JavaFX Application Thread
            Platform.runLater(() -> {
                // Show the window only when tasks are fully loaded
                stage.setOpacity(1.0);
                stage.show();
                stage.toFront();
                // Restores the window if it was minimized.
                stage.setIconified(false);
                
                System.out.println("Main window is now visible after tasks loading completed");
            });
        }
    }
    
    /**
     * Saves the window size and position on exit
     */
    @Override
    public void stop() throws Exception {
        // Failures are logged, not thrown, so super.stop() still runs.
        try {
            // Only save preferences if we have a valid stage
            if (taskToolkit != null) {
                Stage primaryStage = taskToolkit.getPrimaryStage();
                if (primaryStage != null) {
                    taskToolkit.preferences.putDouble("screenwidth", primaryStage.getWidth());
                    taskToolkit.preferences.putDouble("screenheight", primaryStage.getHeight());
                    taskToolkit.preferences.putDouble("windowx", primaryStage.getX());
                    taskToolkit.preferences.putDouble("windowy", primaryStage.getY());
                    // flush writes the values to the backing store immediately.
                    taskToolkit.preferences.flush();
                }
            }
        } catch (Exception e) {
            System.err.println("Error saving application state: " + e.getMessage());
        }
        
        super.stop();
    }
    
    /**
     * macOS-specific configuration
     */
    private static void configureForMacOS() {
        // Desktop and QuitHandler are reached through reflection, so this class has no
        // compile-time link to java.awt.desktop. Any failure is only logged.
        try {
            // Handle Command+Q exit for macOS
            Class<?> desktopClass = Class.forName("java.awt.Desktop");
            Boolean isDesktopSupported = (Boolean) desktopClass.getMethod("isDesktopSupported").invoke(null);
            
            if (isDesktopSupported) {
                Object desktop = desktopClass.getMethod("getDesktop").invoke(null);
                Class<?> quitHandlerClass = Class.forName("java.awt.desktop.QuitHandler");
                Object quitHandler = Proxy.newProxyInstance(
                    Main.class.getClassLoader(),
                    new Class<?>[] { quitHandlerClass },
                    (proxy, method, args) -> {
                        // Only handleQuitRequestWith acts, and every other proxied method returns
                        // null. The quit response argument is not used; the process ends with
                        // System.exit after Platform.exit.
                        if (method.getName().equals("handleQuitRequestWith")) {
                            Platform.exit();
                            System.exit(0);
                        }
                        return null;
                    }
                );
                desktopClass.getMethod("setQuitHandler", quitHandlerClass).invoke(desktop, quitHandler);
            }
        } catch (Exception e) {
            System.err.println("Error setting up macOS application: " + e.getMessage());
        }
    }
}
