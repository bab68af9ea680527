package valvovo.nsmenufx.de.jangassen;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

/**
 * Thin layer over the NSMenuFX library's MenuToolkit (macOS only). It passes the calls through
 * and adds disableMenuForStage, which gives a dialog's stage a disabled copy of the global menus.
 */
public class MenuToolkit {

    /**
     * Every call passes through to this library toolkit.
     */
    private final de.jangassen.MenuToolkit toolkit;
    /**
     * Kept so disableMenuForStage can copy the menu titles.
     */
    private MenuBar globalMenuBar;

    private MenuToolkit(de.jangassen.MenuToolkit toolkit) {
        this.toolkit = toolkit;
    }

    public static MenuToolkit toolkit() {
        return new MenuToolkit(de.jangassen.MenuToolkit.toolkit());
    }

    public MenuItem createQuitMenuItem(String appName) {
        return toolkit.createQuitMenuItem(appName);
    }

    /**
     * Call this before disableMenuForStage. Until then a dialog's stage gets an empty menu bar.
     */
    public void setGlobalMenuBar(MenuBar menuBar) {
        globalMenuBar = menuBar;
        toolkit.setGlobalMenuBar(menuBar);
    }

    public void setApplicationMenu(Menu menu) {
        toolkit.setApplicationMenu(menu);
    }

    public void setForceQuitOnCmdQ(boolean forceQuit) {
        toolkit.setForceQuitOnCmdQ(forceQuit);
    }

    /**
     * While the stage has focus its menu bar shows the global menus, each disabled.
     */
    public void disableMenuForStage(Stage stage) {
        MenuBar disabled = new MenuBar();
        if (globalMenuBar != null) {
            for (Menu menu : globalMenuBar.getMenus()) {
                // Only the title is copied. The copy has no items, so nothing in it can be chosen.
                Menu copy = new Menu(menu.getText());
                copy.setDisable(true);
                disabled.getMenus().add(copy);
            }
        }
        toolkit.setMenuBar(stage, disabled);
    }
}
