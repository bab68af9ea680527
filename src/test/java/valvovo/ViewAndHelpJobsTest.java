/*
 * Covers the View and Edit menu settings, the licence details dialog, the version check and the
 * nag that holds back unlicensed actions. Settings are read back from the Preferences node for the
 * ValvoVo class, so each test can check both what the window shows and what is kept. One test
 * closes the window and restarts to prove the kept values are applied at the next start.
 */
package valvovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.prefs.Preferences;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableColumn;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

/** Jobs 14, 15, 16 and 18: view settings, licence details, version check, the nag. */
class ViewAndHelpJobsTest extends AppTestBase {

    Preferences prefs() {
        return Preferences.userNodeForPackage(ValvoVo.class);
    }

    TreeTableColumn<GTask, ?> column(String text) {
        return table().getColumns().stream().filter(c -> text.equals(c.getText())).findFirst().orElseThrow();
    }

    /**
     * Dark mode counts as on only when the dark stylesheet is on the scene and the root also has
     * the dark style class, so a half-applied toggle fails.
     */
    boolean dark() {
        return stage().getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("dark-mode.css"))
                && stage().getScene().getRoot().getStyleClass().contains("dark-mode-root");
    }

    @Test
    void viewMenuItemsTakeEffectAtOnceAndAreKept() throws Exception {
        menu("View", "Expand All");
        assertTrue(rows().contains("- Buy brushes"));
        menu("View", "Collapse All");
        assertEquals(List.of("[Home]", "[Work]"), rows());

        menu("View", "Font Bigger");
        // Each step is one point: Font Bigger gives 12pt and stores 12, and Font Smaller then
        // stores 11.
        assertEquals("-fx-font-size: 12pt;", table().getStyle());
        assertEquals(12, prefs().getInt("fontSize", 0));
        menu("View", "Font Smaller");
        assertEquals(11, prefs().getInt("fontSize", 0));

        menu("View", "Lock Columns");
        assertTrue(prefs().getBoolean("lockcolumns", false));
        // Locking pins a column's min and max width to the same value.
        assertEquals(column("Title").getMinWidth(), column("Title").getMaxWidth());

        menu("Edit", "Select All");
        // Select All picks every visible row, which is the expanded item count.
        assertEquals(table().getExpandedItemCount(), table().getSelectionModel().getSelectedItems().size());
        menu("Edit", "Select None");
        assertTrue(table().getSelectionModel().isEmpty());

        menu("View", "Toggle Dark Mode");
        assertTrue(dark());
        assertTrue(prefs().getBoolean("darkMode", false));
        menu("View", "Toggle Dark Mode");
        assertFalse(dark());

        menu("View", "Reset View");
        assertFalse(prefs().getBoolean("lockcolumns", false));
        assertTrue(column("Title").getMinWidth() < column("Title").getMaxWidth());
        // Reset View clears the lock and puts the window back to 1024 wide.
        assertEquals(1024, stage().getWidth());
    }

    @Test
    void windowAndColumnsComeBackAtTheNextStartAfterClosing() throws Exception {
        menu("View", "Font Bigger");
        menu("View", "Toggle Dark Mode");
        interact(() -> stage().setX(40));
        sleep(500);
        interact(() -> stage().setWidth(1100));
        sleep(500);
        interact(() -> table().resizeColumn(column("Title"), 60));
        double titleWidth = column("Title").getWidth();
        javafx.stage.Stage window = stage();
        // Firing the close request runs the program's close handler, which writes the layout
        // checked below; Stage.close() alone does not fire that event.
        interact(() -> {
            window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
            window.close();
        });
        assertEquals(1100, prefs().getDouble("screenwidth", 0));
        assertEquals(titleWidth, prefs().getDouble("widthTitle", 0));

        restart();
        assertEquals(1100, stage().getWidth());
        assertEquals(40, stage().getX());
        assertEquals(titleWidth, column("Title").getPrefWidth());
        assertEquals("-fx-font-size: 12pt;", table().getStyle());
        assertTrue(dark());
    }

    @Test
    void licenceDetailsAreSavedAndTheStatusCheckRefusesAtTheNextStart() throws Exception {
        menu("Help", "Licence Details...");
        Button ok = button("OK");
        // The first text field is the email and the second the invoice; OK is enabled only when
        // both hold text.
        List<Node> fields = List.copyOf(dialog().lookupAll(".text-field"));
        assertTrue(ok.isDisabled());
        clickOn(fields.get(0)).write("me@example.org");
        assertTrue(ok.isDisabled(), "invoice still empty");
        clickOn(fields.get(1)).write("INV-1");
        assertFalse(ok.isDisabled());
        answer("OK");
        assertEquals("Please Restart GTasks Toolkit", dialog().getContentText());
        answer("OK");
        assertEquals("me@example.org", prefs().get("email", ""));
        assertEquals("INV-1", prefs().get("invoice", ""));

        Settings.setUserStatus("Active");
        restart();
        // After the restart no status server answers the check, so the Active status set just
        // before does not survive.
        assertFalse(Settings.getUserStatus(), "no status server answers here");
        menu("Help", "Licence Details...");
        assertEquals("me@example.org", ((TextField) dialog().lookup(".text-field")).getText());
        answer("Cancel");
    }

    @Test
    void checkForUpdatesShowsBothVersionsAndTheTitleTellsOfTheUpdate() throws Exception {
        // With the latest version reported as 1.18, one above the running 1.17, the title carries
        // the update notice.
        assertEquals("ValvoVo Version 1.17 - UPDATE AVAILABLE!", stage().getTitle());
        menu("Help", "Check for Updates");
        assertEquals("You are using version 1.17", dialog().getHeaderText());
        assertTrue(dialog().getContentText().startsWith("The latest version is 1.18"));
        answer("Cancel");

        end();
        stub.stop();
        // The stub server is started again with an empty version reply; since that is not a
        // number, the title shows no update and no FX error is raised.
        stub = startStub(new org.json.JSONObject(DATA), "");
        launch();
        assertEquals("ValvoVo 1.17", stage().getTitle());
        assertEquals(List.of(), fxErrors, "a reply that is no number ends the check quietly");
    }

    @Test
    void nagHoldsAnUnlicensedExportWithACountdownAndExportsNothing() throws Exception {
        menu("File", "Export CSV...");
        Button ok = button("OK");
        assertTrue(ok.isDisabled());
        // The countdown starts anywhere from 5 to 20 seconds, and the pattern allows both Second
        // and Seconds.
        assertTrue(dialog().getHeaderText().matches("Please Wait ([5-9]|1[0-9]|20) Seconds?\\.\\.\\."), dialog().getHeaderText());
        assertTrue(dialog().lookupAll(".button").stream().anyMatch(b -> "Visit Website...".equals(((Button) b).getText())));
        waitUntil(() -> !ok.isDisabled());
        assertEquals("You May Now Click OK to Continue.", dialog().getHeaderText());
        answer("OK");
        // No window follows OK, so the export did not start.
        assertEquals(null, dialogWindow());
        assertTrue(table().getSelectionModel().isEmpty(), "the export never started");
    }
}
