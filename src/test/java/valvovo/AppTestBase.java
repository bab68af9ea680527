package valvovo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import stubs.GoogleStub;

/**
 * Starts the stand-in with known data, signed in, and the program as a user does (valvovo.Main)
 * in a temporary home, and gives the tests ways to read the table and answer dialogs.
 */
abstract class AppTestBase extends FxRobot {

    /**
     * org.json reads single-quoted strings, so the quotes need no escaping. By default the table
     * shows only Paint the fence, Write report and Book meeting room. Buy brushes sits under the
     * collapsed Paint the fence, and the other three rows need their show boxes.
     */
    static final String DATA = "{'items':["
            + "{'title':'Home','items':["
            + "{'id':'home1','title':'Paint the fence','notes':'white paint','status':'needsAction','due':'2027-01-15T00:00:00.000Z'},"
            + "{'id':'home2','title':'Buy brushes','status':'needsAction','parent':'home1'},"
            + "{'id':'home3','title':'Fix the door','status':'completed'},"
            + "{'id':'home4','title':'Old chore','status':'completed','hidden':true},"
            + "{'id':'home5','title':'Removed errand','status':'needsAction','deleted':true}]},"
            + "{'title':'Work','items':["
            + "{'id':'work1','title':'Write report','notes':'quarterly numbers','status':'needsAction'},"
            + "{'id':'work2','title':'Book meeting room','status':'needsAction'}]}]}";

    GoogleStub stub;
    Main app;
    /** What the program's handlers threw on the FX thread. */
    final List<Throwable> fxErrors = new ArrayList<>();

    @BeforeEach
    void startApp() throws Exception {
        // A fresh home per test, so stored sign-in and files under it never carry over between
        // tests.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        // Stored settings are cleared so one test's choices don't reach the next.
        Preferences.userNodeForPackage(ValvoVo.class).clear();
        // Tests start without the "Active" status, so Undelete nags unless a test sets it.
        Settings.setUserStatus("");
        stub = startStub(new JSONObject(DATA));
        launch();
    }

    @AfterEach
    void stopApp() throws Exception {
        end();
        stub.stop();
    }

    /** Ends the program as it ends at exit (stop() runs) and closes its windows. */
    void end() throws Exception {
        FxToolkit.cleanupApplication(app);
        FxToolkit.cleanupStages();
    }

    /** Starts the stand-in on a free port and points the program at it. */
    static GoogleStub startStub(JSONObject data) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the bound server.
        return startStub(data, "1.18");
    }

    static GoogleStub startStub(JSONObject data, String latestVersion) throws Exception {
        GoogleStub stub = new GoogleStub(0, data, latestVersion);
        String port = String.valueOf(stub.server.getAddress().getPort());
        System.setProperty("valvovo.rootUrl", "http://127.0.0.1:" + port + "/");
        // Plain-http requests that go through the default proxy settings also reach the stub's
        // port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        return stub;
    }

    /** Starts the program and waits for the table to fill. */
    void launch() throws Exception {
        FxToolkit.registerPrimaryStage();
        // Installed on the FX thread before the program starts, so exceptions from its handlers
        // land in fxErrors and don't end the test run.
        interact(() -> Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> {
            error.printStackTrace();
            fxErrors.add(error);
        }));
        app = (Main) FxToolkit.setupApplication(Main.class);
        // The table fills only after the download, so the test must wait for rows rather than for
        // the stage.
        waitUntil(() -> table() != null && table().getRoot() != null && !rows().isEmpty());
        // Keyboard input in the tests goes to the main window.
        interact(() -> stage().requestFocus());
    }

    /** Ends the program and starts it against a new stand-in holding data, or against none, without waiting. */
    void relaunch(JSONObject data) throws Exception {
        end();
        stub.stop();
        stub = startStub(data == null ? new JSONObject() : data);
        // With no data the stub is stopped at once, so the program starts against a port where
        // nothing answers.
        if (data == null) {
            stub.stop();
        }
        app = (Main) FxToolkit.setupApplication(Main.class);
    }

    /** Ends the program as stop() does at exit and starts it again. */
    void restart() throws Exception {
        end();
        launch();
    }

    static void waitUntil(BooleanSupplier condition) throws Exception {
        // The condition reads the scene graph, so it runs on the FX thread. It is polled until it
        // holds, and fails after 25 seconds.
        WaitForAsyncUtils.waitFor(25, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(condition::getAsBoolean).get());
        // Lets events queued by the change settle before the test goes on.
        WaitForAsyncUtils.waitForFxEvents();
    }

    Stage stage() {
        return (Stage) table().getScene().getWindow();
    }

    @SuppressWarnings("unchecked")
    TreeTableView<GTask> table() {
        return lookup("#taskTable").tryQuery().map(n -> (TreeTableView<GTask>) n).orElse(null);
    }

    /** Visible rows in table order: a list as "[Title]", a task by its title, a subtask as "- title". */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        // getExpandedItemCount covers only rows that are shown, so tasks under collapsed parents
        // are left out.
        for (int i = 0; i < table().getExpandedItemCount(); i++) {
            TreeItem<GTask> item = table().getTreeItem(i);
            GTask task = item.getValue();
            rows.add(task.isListName() ? "[" + task.getParentListName() + "]"
                    : (item.getParent().getValue().isListName() ? "" : "- ") + task.getTaskTitle());
        }
        return rows;
    }

    /** The task of the row with this title, or of the list row "[Title]". */
    GTask task(String title) {
        // With two rows of the same title, the first in table order wins.
        for (int i = 0; i < table().getExpandedItemCount(); i++) {
            GTask task = table().getTreeItem(i).getValue();
            if (task.isListName() ? title.equals("[" + task.getParentListName() + "]") : title.equals(task.getTaskTitle())) {
                return task;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows());
    }

    /** The task with this title among all that were loaded, shown or not. */
    GTask loaded(String title) {
        return toolkit().gTasks.stream().filter(t -> title.equals(t.getTaskTitle())).findFirst().orElseThrow();
    }

    ValvoVo toolkit() {
        try {
            // Read by reflection. Renaming the field in Main breaks every test that uses toolkit()
            // or loaded().
            java.lang.reflect.Field field = Main.class.getDeclaredField("taskToolkit");
            field.setAccessible(true);
            return (ValvoVo) field.get(app);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The row node showing this task. */
    TreeTableRow<?> row(String title) {
        GTask task = task(title);
        // Matches by identity, so it finds the row that holds this very object.
        return lookup(".tree-table-row-cell").match((TreeTableRow<GTask> r) -> r.getItem() == task).query();
    }

    /** The cell of a column ("List", "Title", ...) in the row of this task. */
    Node cell(String title, String column) {
        TreeTableRow<?> row = row(title);
        // Matches by header text, so renaming a column breaks these lookups.
        return row.getChildrenUnmodifiable().stream()
                .filter(c -> c instanceof javafx.scene.control.TreeTableCell
                        && column.equals(((javafx.scene.control.TreeTableCell<?, ?>) c).getTableColumn().getText()))
                .findFirst().orElseThrow();
    }

    boolean marked(String title, String styleClass) {
        return row(title).getStyleClass().contains(styleClass);
    }

    /** Clicks the rows with these titles, the first one plainly, the others with Ctrl. */
    void select(String... titles) {
        // The List cell is clicked because Title and Notes hold text fields that would take the
        // click for editing.
        clickOn(cell(titles[0], "List"));
        for (int i = 1; i < titles.length; i++) {
            press(KeyCode.CONTROL).clickOn(cell(titles[i], "List")).release(KeyCode.CONTROL);
        }
    }

    /** Opens a menu of the menu bar and clicks one of its items. */
    void menu(String menu, String item) {
        clickOn(lookup(".menu-bar .label").match((Labeled l) -> menu.equals(l.getText())).queryLabeled());
        // The items of an open menu appear in a context-menu popup.
        clickOn(lookup(".context-menu .label").match((Labeled l) -> item.equals(l.getText())).queryLabeled());
    }

    /** The pane of the newest dialog on screen. */
    DialogPane dialog() throws Exception {
        waitUntil(() -> dialogWindow() != null);
        return (DialogPane) dialogWindow().getScene().getRoot();
    }

    Window dialogWindow() {
        Window found = null;
        for (Window window : listWindows()) {
            // The last match in listWindows order is returned.
            if (window.isShowing() && window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
                found = window;
            }
        }
        return found;
    }

    Button button(String text) throws Exception {
        return (Button) dialog().lookupAll(".button").stream()
                .filter(b -> text.equals(((Button) b).getText())).findFirst().orElseThrow();
    }

    /** Clicks a button of the newest dialog, brought to the front, and waits for the dialog to close. */
    void answer(String text) throws Exception {
        DialogPane pane = dialog();
        // Brought to the front so the click lands on the dialog and not on a window over it.
        interact(() -> ((Stage) pane.getScene().getWindow()).toFront());
        clickOn(button(text));
        // The scene may already be detached once the dialog closes.
        waitUntil(() -> pane.getScene() == null || !pane.getScene().getWindow().isShowing());
    }

    /** Clicks a node whose action ends the FX toolkit, so no FX event is waited for afterwards. */
    void clickEndingFx(Node node) throws Exception {
        moveTo(node);
        // The AWT robot presses without TestFX's wait for FX events afterwards, which cannot
        // finish once the toolkit is gone.
        java.awt.Robot robot = new java.awt.Robot();
        robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
    }

    /** Types into the field of the newest dialog and clicks OK. */
    void answerWith(String text) throws Exception {
        answerWith(text, "OK");
    }

    void answerWith(String text, String button) throws Exception {
        Node field = dialog().lookup(".text-field");
        doubleClickOn(field);
        // Selecting everything makes the typed text replace what the field held.
        interact(() -> ((javafx.scene.control.TextField) field).selectAll());
        write(text);
        answer(button);
    }

    /** Waits out the nag's countdown and clicks its OK. */
    void passNag() throws Exception {
        Button ok = button("OK");
        // The OK button stays disabled until the countdown ends.
        waitUntil(() -> !ok.isDisabled());
        answer("OK");
    }

    interface XLib extends Library {
        Pointer XOpenDisplay(String name);

        int XSetInputFocus(Pointer display, long window, int revertTo, long time);

        int XFlush(Pointer display);

        int XCloseDisplay(Pointer display);
    }

    /**
     * Answers the native file dialog by pasting the full path and pressing Enter. With no window
     * manager the X keyboard focus stays on the main window, so meanwhile it follows the pointer.
     */
    void chooseFile(File file) {
        interact(() -> {
            javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
            content.putString(file.getAbsolutePath());
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
        });
        // Fixed pauses give the native dialog time to open and react; no FX event marks these
        // moments.
        sleep(2000);
        XLib x = Native.load("X11", XLib.class);
        Pointer display = x.XOpenDisplay(null);
        x.XSetInputFocus(display, 1, 1, 0);
        x.XFlush(display);
        // With focus following the pointer, the keys go to whichever window is under this point.
        moveTo(400, 300);
        // Ctrl+A then Ctrl+V replaces whatever the field held with the copied path.
        press(KeyCode.CONTROL).type(KeyCode.L).type(KeyCode.A).type(KeyCode.V).release(KeyCode.CONTROL);
        sleep(500);
        type(KeyCode.ENTER);
        sleep(1000);
        x.XCloseDisplay(display);
        interact(() -> stage().requestFocus());
    }

    File homeFile(String name) {
        return new File(System.getProperty("user.home"), name);
    }

    JSONObject stored(String title) {
        return stub.tasksApi.findTask(title);
    }
}
