/*
 * Drives the main task window, which shows tasks from the Google Tasks service grouped under their
 * task lists in a tree table with one level of subtasks, and lets the user filter, edit, flag and
 * rearrange them. setMainApp wires the columns, cell editors and buttons, then initTaskTable wraps
 * the application's task data in a FilteredList. updateTableTree rebuilds the tree from that
 * filtered list and the show-deleted, show-hidden and show-completed checkboxes. Most edits set
 * flags, status or due dates on GTask objects and repaint rows, while syncToGoogle hands all tasks
 * to the application on a background thread. Font size, dark mode and column sizes are kept in the
 * application's Preferences.
 */
package valvovo.view;

import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.TaskList;

import valvovo.CheckboxCellFactory;
import valvovo.DatePickerCell;
import valvovo.GTask;
import valvovo.GTaskList;
import valvovo.ValvoVo;
import valvovo.NotesTextCell;
import valvovo.Settings;
import valvovo.TitleTextCell;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.ComboBoxTreeTableCell;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * TaskUIController - Controller class for the ValvoVo application's task
 * management interface. This is the main UI controller for the task list view,
 * responsible for managing the display and interaction with tasks organized in
 * a tree-table structure.
 * 
 * <p>This controller manages:</p>
 * <ul>
 *   <li>Task table display and interaction (titles, notes, status, dates)</li>
 *   <li>Task list management (creating, renaming, deleting lists)</li>
 *   <li>Task operations (adding, editing, deleting, completing)</li>
 *   <li>Drag and drop of tasks under a parent task</li>
 *   <li>Synchronization with Google Tasks server</li>
 *   <li>Date management (setting, shifting, removing dates)</li>
 *   <li>Dark mode and UI appearance customization</li>
 * </ul>
 * 
 * The controller maintains two main data views:
 * - mainRoot: A tree structure that organizes tasks by list and hierarchy
 * - filteredTaskData: A filtered view of the task list model for display
 * 
 * @see valvovo.ValvoVo
 * @see valvovo.GTask
 * @see valvovo.GTaskList
 * 
 */
public class TaskUIController implements Initializable {

    /**
     * Injected by FXML; list headers form the top level under a hidden root, with tasks and their
     * subtasks below them.
     */
    @FXML
    private TreeTableView<GTask> taskTable;
    /**
     * Holds each task's list name; its combo cells offer the names in taskListNames.
     */
    @FXML
    private TreeTableColumn<GTask, String> taskparentlist;
    @FXML
    private TreeTableColumn<GTask, String> tasktitle;
    @FXML
    private TreeTableColumn<GTask, String> tasknotes;
    /**
     * Shows the status text and edits it through a combo built on the two entries in statusList.
     */
    @FXML
    private TreeTableColumn<GTask, String> taskstatus;
    /**
     * Due date as a Long; the date cell handling below treats both null and 0 as no date.
     */
    @FXML
    private TreeTableColumn<GTask, Long> taskduedate;
    /**
     * Shows the to-be-deleted flag as read when the cell last updated.
     */
    @FXML
    private TreeTableColumn<GTask, Boolean> taskdelete;
    /**
     * Filter text, matched case-insensitively against titles and notes as titleCB and notesCB
     * allow.
     */
    @FXML
    private TextField filterTaskTF;
    /**
     * Together with notesCB, chooses which fields the filter text is matched against; the
     * listeners in setMainApp keep at least one of the two checked.
     */
    @FXML
    private CheckBox titleCB;
    @FXML
    private CheckBox notesCB;
    @FXML
    private Button clearTaskList;
    @FXML
    private Button synctogoogle;
    @FXML
    private Button deleteTasks;
    @FXML
    private Button unDeleteTasks;
    @FXML
    private Button addTask;
    /**
     * Read by updateTableTree on every rebuild, as are the next two checkboxes; toggling any of
     * them only triggers that rebuild.
     */
    @FXML
    private CheckBox showdeletedCB;
    @FXML
    private CheckBox showhiddenCB;
    @FXML
    private CheckBox showcompletedCB;
    /**
     * Hidden root of the tree, replaced by a fresh TreeItem on each updateTableTree. Its value
     * stays null, so a drop over an empty row, whose target is this root, fails the null check in
     * acceptable.
     */
    private TreeItem mainRoot;

    /**
     * Display labels for the status combo; the edit handler maps them to the service's completed
     * and needsAction values.
     */
    private ObservableList<String> statusList;
    /**
     * Task lists last fetched from the application; rebuildComboList fetches them again.
     */
    private ObservableList<GTaskList> taskListList;
    /**
     * One observable list shared by all list-name combo cells, so clearing and refilling it in
     * rebuildComboList updates cells that already exist without recreating them.
     */
    private ObservableList<String> taskListNames;
    /**
     * Application object set by setMainApp. Methods that read its task lists, preferences, service
     * or stage need setMainApp to have run first.
     */
    private ValvoVo tasksToolkit;
    /**
     * Current filtered view over the application's task data; replaced on each initTaskTable call
     * and used to build the tree and to look up parents and children.
     */
    private FilteredList<GTask> filteredTaskData;
    /**
     * Custom clipboard format for drag and drop; the payload is only the dragged row's index as an
     * Integer, not the task itself.
     */
    private static final DataFormat SERIALIZED_MIME_TYPE = new DataFormat("application/x-java-serialized-object");
 
    /**
     * Table font size in points, loaded from preferences with 11 as default; each change is saved
     * and flushed at once.
     */
    private int fontSize;

    /**
     * Kept between dialog calls: shiftDays is the last shift entry, newDate the last date text,
     * and sdfString the date pattern that setDates chooses from the locale.
     */
    private String shiftDays, newDate, sdfString;


    /**
     * Called by the FXML loader after the fields are injected. It only creates the status and
     * list-name lists and pads the checkboxes, so setMainApp, which fills and uses those lists,
     * must come after it.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        taskListNames = FXCollections.observableArrayList();
        statusList = FXCollections.observableArrayList();

        statusList.add("Completed");
        statusList.add("Incomplete");

        // add left padding to the checkboxes
        showcompletedCB.setStyle("-fx-padding: 0 0 0 5px;");
        showhiddenCB.setStyle("-fx-padding: 0 0 0 5px;");
        showdeletedCB.setStyle("-fx-padding: 0 0 0 5px;");
        titleCB.setStyle("-fx-padding: 0 0 0 5px;");
        notesCB.setStyle("-fx-padding: 0 0 0 5px;");
  
    }

    /**
     * Wires the table to the application: it reads the font size, installs the row factory, cell
     * value and cell factories and edit handlers, builds the filtered list and tree through
     * initTaskTable, attaches the filter and button handlers, and finally applies saved column
     * sizes. The order matters, because the checkbox listeners use the filteredTaskData that
     * initTaskTable creates.
     */
    public void setMainApp(ValvoVo mainApp) {
        tasksToolkit = mainApp;

        // 11 is the default when no size has been saved; fontBigger, fontSmaller and resetView
        // write the same key.
        fontSize = mainApp.preferences.getInt("fontSize", 11);
        taskTable.setStyle("-fx-font-size: " + fontSize + "pt;");

        taskTable.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);
        // Multiple selection matters because the delete, undelete, status and date actions below
        // loop over every selected item.
        taskTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        taskTable.setEditable(true);

        // Set up styled row factory using our helper method
        taskTable.setRowFactory(tableView -> createStyledRowFactory(tableView));

        // getValue is called twice: first for the TreeItem held by the cell data, then for the
        // GTask inside it.
        taskparentlist.setCellValueFactory(cellData
                -> cellData.getValue().getValue().getParentListProperty());
        taskparentlist.setOnEditCommit(
                new EventHandler<TreeTableColumn.CellEditEvent<GTask, String>>() {
            @Override
            public void handle(TreeTableColumn.CellEditEvent<GTask, String> t) {
                // The edited task is found through the selection model by the event's row index.
                // Only the list name is stored; the task's list id is left as it was.
                GTask gtask = t.getTreeTableView().getSelectionModel().getModelItem(t.getTreeTablePosition().getRow()).getValue();
                gtask.setParentListName(t.getNewValue());
                refreshPaint(t.getTreeTableView());
            }
        }
        );

        tasktitle.setCellValueFactory(cellData
                -> cellData.getValue().getValue().getTitleProperty());
        tasknotes.setCellValueFactory(cellData
                -> cellData.getValue().getValue().getNotesProperty());
        taskstatus.setCellValueFactory(cellData
                -> cellData.getValue().getValue().getStatusProperty());
        taskstatus.setOnEditCommit(
                new EventHandler<TreeTableColumn.CellEditEvent<GTask, String>>() {
            @Override
            public void handle(TreeTableColumn.CellEditEvent<GTask, String> t) {
                GTask gtask = t.getTreeTableView().getSelectionModel().getModelItem(t.getTreeTablePosition().getRow()).getValue();
                // Maps the two labels to the service's status values; any other value leaves the
                // status unchanged.
                if ("Completed".equals(t.getNewValue())) {
                    gtask.setTaskStatus("completed");
                } else if ("Incomplete".equals(t.getNewValue())) {
                    gtask.setTaskStatus("needsAction");
                }

                refreshPaint(t.getTreeTableView()); // repaint the rows
            }
        });

        // TreeItemPropertyValueFactory finds a property named duedate on the GTask by reflection,
        // trying a duedateProperty method before a getDuedate getter.
        taskduedate.setCellValueFactory(new TreeItemPropertyValueFactory<GTask, Long>("duedate"));

        // The delete column shows the task's to-be-deleted flag
        taskdelete.setCellValueFactory(new Callback<TreeTableColumn.CellDataFeatures<GTask, Boolean>, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(TreeTableColumn.CellDataFeatures<GTask, Boolean> param) {
                TreeItem<GTask> treeItem = param.getValue();
                GTask gtask = treeItem.getValue();
                // A new property copied from the flag each time the cell asks, so the checkbox
                // shows the flag as it stood at the last update; the refreshPaint calls after
                // delete and undelete make the cells read it again.
                return new SimpleBooleanProperty(gtask.getToBeDeleted());
            }
        });

        tasktitle.setCellFactory(column -> new TitleTextCell());
        tasknotes.setCellFactory(column -> new NotesTextCell());

        // Fills the list-name choices once here; rebuildComboList repeats the same loop after
        // lists change, and null names are left out.
        taskListList = tasksToolkit.getTaskListList();
        for (Iterator<GTaskList> it = taskListList.iterator(); it.hasNext();) {
            String next = it.next().getListName();
            if (next != null) {
                taskListNames.add(next);
            }
        }
        taskparentlist.setCellFactory(column -> {
            // Each cell is built on the shared taskListNames list, so it follows later changes to
            // that list.
            ComboBoxTreeTableCell cell = new ComboBoxTreeTableCell(new DefaultStringConverter(), taskListNames) {
                @Override
                public void startEdit() {
                    // Editing is refused when the row has been made non-editable; with no row yet,
                    // the normal edit goes ahead.
                    if (getTreeTableRow() != null) {
                        if (!getTreeTableRow().isEditable()) {
                            return;
                        }
                    }
                    super.startEdit();
                }
            };
            cell.getStyleClass().add("task-list-combo");
            return cell;
        });

        taskstatus.setCellFactory(column -> {
            ComboBoxTreeTableCell cell = new ComboBoxTreeTableCell(new DefaultStringConverter(), statusList) {
                @Override
                public void startEdit() {
                    // Same guard as the list-name combo: a non-editable row keeps its status.
                    if (getTreeTableRow() != null) {
                        if (!getTreeTableRow().isEditable()) {
                            return;
                        }
                    }
                    super.startEdit();

                }
            };
            cell.getStyleClass().add("task-status-combo");
            return cell;
        });

        taskduedate.setCellFactory(new Callback<TreeTableColumn<GTask, Long>, TreeTableCell<GTask, Long>>() {
            @Override
            public TreeTableCell call(TreeTableColumn p) {
                // filteredTaskData is read when each cell is created, so a cell keeps whichever
                // filtered list was current then, even after initTaskTable replaces the field.
                DatePickerCell datePick = new DatePickerCell(filteredTaskData);
                datePick.addEventFilter(KeyEvent.KEY_RELEASED, (KeyEvent event) -> {
                    // Enter or Tab ends a date entry, and the rows are then repainted so their
                    // styles follow the new value.
                    if (event.getCode() == KeyCode.ENTER
                            || event.getCode() == KeyCode.TAB) {
                        GTask row = (GTask) datePick.getTreeTableRow().getItem();
                        // Empty rows and tasks deleted on the server are left alone.
                        if (row == null || row.getIsDeleted()) {
                            return;
                        }
                        Long dateValue = row.getDuedate();
                        // Null and 0 both mean no date; both branches repaint, and the first
                        // simply returns early.
                        if (dateValue == null || dateValue == 0L) {
                            refreshPaint(datePick.getTreeTableRow().getTreeTableView()); // repaint the rows

                            return;
                        } else {
                            refreshPaint(datePick.getTreeTableRow().getTreeTableView()); // repaint the rows
                        }
                    }
                });
                return datePick;
            }
        });

        taskdelete.setCellFactory(new Callback<TreeTableColumn<GTask, Boolean>, TreeTableCell<GTask, Boolean>>() {
            @Override
            public TreeTableCell<GTask, Boolean> call(TreeTableColumn<GTask, Boolean> e) {
                // A new checkbox cell for each table cell, centred in the column.
                CheckboxCellFactory cb = new CheckboxCellFactory();
                cb.setAlignment(Pos.CENTER);
                return cb;
            }
        });

        // Builds the filtered list and the tree before the listeners below are attached, because
        // they read filteredTaskData.
        initTaskTable();
        // Both boxes are checked before their listeners exist, so this triggers no refilter.
        titleCB.setSelected(true);
        notesCB.setSelected(true);

        titleCB.selectedProperty().addListener((ObservableValue<? extends Boolean> observable,
                Boolean oldValue, Boolean newValue) -> {
            // Unchecking title while notes is already unchecked would leave the filter nothing to
            // match, so the box is checked again. That re-check fires this listener once more with
            // true, and that second call applies the predicate.
            if (newValue == false && notesCB.isSelected() == false) {
                titleCB.setSelected(true);
            } else {
                // A new predicate is set even though its logic matches the filter field's one,
                // because setting it is what makes the FilteredList test each task again under the
                // changed checkbox state. It reads the text field at test time instead of a
                // captured value.
                filteredTaskData.setPredicate(gTask -> {
                    // If filter text is empty, display all Tasks.
                    if (filterTaskTF.getText() == null || "".equals(filterTaskTF.getText())) {
                        return true;
                    }

                    // Compare task title and notes with filter text.
                    String lowerCaseFilter = filterTaskTF.getText().toLowerCase();

                    boolean matchesTitle = gTask.getTaskTitle().toLowerCase().contains(lowerCaseFilter) && titleCB.isSelected();
                    boolean matchesNotes = gTask.getNotes() != null && gTask.getNotes().toLowerCase().contains(lowerCaseFilter) && notesCB.isSelected();
                    return matchesTitle || matchesNotes; // Filter matches task title or notes.
                });
                // The tree is built from filteredTaskData by hand, so it must be rebuilt after
                // each refilter.
                updateTableTree();
            }
            // Focus returns to the filter field, so typing can go on after the click.
            filterTaskTF.requestFocus();
        });

        notesCB.selectedProperty().addListener((ObservableValue<? extends Boolean> observable,
                Boolean oldValue, Boolean newValue) -> {
            // Mirror of the title listener: notes cannot be unchecked while title is unchecked.
            if (newValue == false && titleCB.isSelected() == false) {
                notesCB.setSelected(true);
            } else {
                filteredTaskData.setPredicate(gTask -> {
                    // If filter text is empty, display all Tasks.
                    if (filterTaskTF.getText() == null || "".equals(filterTaskTF.getText())) {
                        return true;
                    }

                    // Compare task title and notes with filter text.
                    String lowerCaseFilter = filterTaskTF.getText().toLowerCase();

                    boolean matchesTitle = gTask.getTaskTitle().toLowerCase().contains(lowerCaseFilter) && titleCB.isSelected();
                    boolean matchesNotes = gTask.getNotes() != null && gTask.getNotes().toLowerCase().contains(lowerCaseFilter) && notesCB.isSelected();
                    return matchesTitle || matchesNotes; // Filter matches task title or notes.
                });

                updateTableTree();
            }
            filterTaskTF.requestFocus();
        });

        // Emptying the text fires the filter field's listener, which then lets every task through
        // again.
        clearTaskList.setOnAction((ActionEvent event) -> {
            filterTaskTF.setText("");
            filterTaskTF.requestFocus();
        });

        synctogoogle.setOnAction((ActionEvent event) -> {
            try {
                // Returns as soon as the background task has started; the outcome arrives in that
                // task's handlers.
                syncToGoogle();

            } catch (IOException ex) {
                Logger.getLogger(TaskUIController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        deleteTasks.setOnAction((ActionEvent event) -> {
            deleteTasks();
            refreshPaint(taskTable); // repaint the rows
        });
        unDeleteTasks.setOnAction((ActionEvent event) -> {
            // When getUserStatus is false the nag is shown first, and the undelete runs in either
            // case.
            if (!Settings.getUserStatus()) {
                tasksToolkit.showNag();
            }
            unDeleteTasks();
            refreshPaint(taskTable); // repaint the rows

        });
        // The three show checkboxes only rebuild the tree; updateTableTree reads their state
        // itself.
        showdeletedCB.setOnAction((ActionEvent event) -> {
            updateTableTree();
        });
        showhiddenCB.setOnAction((ActionEvent event) -> {
            updateTableTree();
        });
        showcompletedCB.setOnAction((ActionEvent event) -> {
            updateTableTree();
        });

        addTask.setOnAction((ActionEvent event) -> {
            newTask();
        });

        // Saved column widths and visibility are applied last, once all the columns have their
        // factories.
        loadColumns();
    }

    /**
     * Makes a new FilteredList over the application's task data that lets every task through, then
     * rebuilds the tree and reapplies the column settings. It is called from setMainApp and again
     * from toggleLockColumns. Filter text already typed is not applied to the new list until the
     * text or a checkbox changes.
     */
    public void initTaskTable() {
        ObservableList<GTask> taskData = tasksToolkit.getTaskList();
        // Each call makes a new FilteredList; the filter field gets its listener on the first call
        // only. That listener and the checkbox listeners read the field each time, so they act on
        // whichever list is current.
        boolean firstCall = filteredTaskData == null;
        filteredTaskData = new FilteredList<>(taskData, p -> true);

        if (firstCall) filterTaskTF.textProperty().addListener((ObservableValue<? extends String> observable,
                String oldValue, String newValue) -> {
            // The predicate captures newValue, the text at the moment of the change. Example: the
            // text milk with title checked keeps a task titled Buy Milk, because both sides are
            // lowercased before contains.
            filteredTaskData.setPredicate(gTask -> {
                // If filter text is empty, display all Tasks.
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }
                // Compare task title and notes with filter text.
                String lowerCaseFilter = newValue.toLowerCase();

                boolean matchesTitle = gTask.getTaskTitle().toLowerCase().contains(lowerCaseFilter) && titleCB.isSelected();
                // Notes may be null, so they are checked before lowercasing.
                boolean matchesNotes = gTask.getNotes() != null && gTask.getNotes().toLowerCase().contains(lowerCaseFilter) && notesCB.isSelected();
                return matchesTitle || matchesNotes; // Filter matches task title or notes.
            });

            updateTableTree();
        });

        updateTableTree();

        loadColumns();
    }

    /**
     * Disables the whole window, runs the application's sync on a new background thread, and
     * enables the window again in whichever of the succeeded, failed or cancelled handlers fires.
     * JavaFX calls those handlers on the FX application thread, so they may touch the UI. Nothing
     * in this method itself throws IOException; errors from the sync reach the failed handler.
     */
    public void syncToGoogle() throws IOException {
        // Disabling the scene root blocks edits while the sync works on the task list.
        tasksToolkit.getPrimaryStage().getScene().getRoot().setDisable(true);

        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() throws IOException {
                // Sort so that parent tasks are synced before their subtasks. Every task is
                // synced, not only those the filter shows.
                SortedList<GTask> sortedList = 
                    new SortedList<>(tasksToolkit.gTasks,
                        (GTask t1, GTask t2) -> {
                            // Parent tasks (without parents) should come first
                            if (t1.getParentId() == null && t2.getParentId() != null) {
                                return -1;
                            } else if (t1.getParentId() != null && t2.getParentId() == null) {
                                return 1;
                            }
                            // Only top-level before subtask is enforced; two tasks of the same
                            // kind compare equal. Example: with A a subtask and B a top-level
                            // task, B is placed before A.
                            return 0;
                        });
                // The sorted view is passed on, so the application receives parents before their
                // subtasks.
                tasksToolkit.syncToGoogle(sortedList);
                return null;
            }
        };

        task.setOnSucceeded(event -> {
            // Enables the window again, then repaints the rows with whatever state the sync left
            // on the tasks.
            tasksToolkit.getPrimaryStage().getScene().getRoot().setDisable(false);
            refreshPaint(taskTable); // repaint the rows
        });
        task.setOnFailed(event -> {
            tasksToolkit.getPrimaryStage().getScene().getRoot().setDisable(false);
            taskTable.refresh();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(tasksToolkit.getPrimaryStage());
            alert.setTitle("Connection Error");
            alert.setHeaderText("Unknown Problem...");
            // The alert shows the event's string form, not an exception message.
            alert.setContentText("\r\n" + event.toString());
            tasksToolkit.applyAlertStyling(alert);
            alert.showAndWait();
        });
        task.setOnCancelled(event -> {
            tasksToolkit.getPrimaryStage().getScene().getRoot().setDisable(false);
            taskTable.refresh();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(tasksToolkit.getPrimaryStage());
            alert.setTitle("Operation Cancelled");
            alert.setHeaderText("You cancelled the Sync To Google");
            alert.setContentText("");
            alert.showAndWait();
        });
        // A new thread is started for each sync.
        new Thread(task).start();
    }

    public void setDeleteSelected() {
        // Public wrapper around deleteTasks for callers outside this class.
        deleteTasks();
    }

    public void setUndeleteSelected() {
        unDeleteTasks();
    }

    /**
     * Flags the selected tasks, and their direct subtasks from the application's full task list,
     * for deletion on a later sync; nothing is removed here. A task waiting to be restored only
     * has that flag cleared, which returns it to the deleted state, and a task already deleted on
     * the server is not flagged again. List headers and rows already flagged are skipped, together
     * with their subtasks.
     */
    private void deleteTasks() {
        // for each selected row
        for (TreeItem<GTask> selectedItem : taskTable.getSelectionModel().getSelectedItems()) {
            // skip task list nodes and tasks already marked to be deleted
            if (selectedItem.getValue().isListName() || selectedItem.getValue().getToBeDeleted()) {
                continue;
            }
            // check if we are restoring
            if (selectedItem.getValue().getToBeRestored()) {
                selectedItem.getValue().setToBeRestored(false);
            } else if (!selectedItem.getValue().getIsDeleted()) {
                selectedItem.getValue().setToBeDeleted(true);
            }
            // mark its children as well
            ObservableList<GTask> gtasks = tasksToolkit.gTasks;
            // Subtasks are searched in gTasks instead of the tree, so those hidden by the filter
            // or the show checkboxes are flagged too. Only direct children match, in line with the
            // one level of nesting.
            for (GTask gtask : gtasks) {
                if (gtask == null || gtask.getParentId() == null) {
                    continue;
                }
                if (gtask.getParentId().equals(selectedItem.getValue().getTaskId())) {
                    // check if we are restoring
                    if (gtask.getToBeRestored()) {
                        gtask.setToBeRestored(false);
                    } else if (!gtask.getIsDeleted()) {
                        gtask.setToBeDeleted(true);
                    }
                }
            }
        }
        refreshPaint(taskTable); // repaint the rows
    }

    /**
     * Reverses deleteTasks on the selection and its direct subtasks. Example: a task with
     * toBeDeleted set and isDeleted false ends with both flags false, while one with isDeleted
     * true ends with toBeRestored true and toBeDeleted false.
     */
    private void unDeleteTasks() {
        for (TreeItem<GTask> selectedItem : taskTable.getSelectionModel().getSelectedItems()) {
            // check if its a task list node, if it is then ignore
            if (selectedItem.getValue().isListName()) {
                continue;
            }

            // if the Task is marked as deleted then flag it to be restored
            if (selectedItem.getValue().getIsDeleted()) {
                selectedItem.getValue().setToBeDeleted(false);
                selectedItem.getValue().setToBeRestored(true);
            }

            // if the Task if marked to be deleted then unmark it
            if (selectedItem.getValue().getToBeDeleted()) {
                selectedItem.getValue().setToBeDeleted(false);
            }

            // As in deleteTasks, children come from gTasks, so hidden ones change too.
            for (GTask gtask : tasksToolkit.gTasks) {
                if (gtask == null || gtask.getParentId() == null) {
                    continue;
                }

                if (gtask.getParentId().equals(selectedItem.getValue().getTaskId())) {
                    // if the Task is marked as deleted then flag it to be restored
                    if (gtask.getIsDeleted()) {
                        gtask.setToBeDeleted(false);
                        gtask.setToBeRestored(true);
                    }
                    // if the Task if marked to be deleted then unmark it
                    if (gtask.getToBeDeleted()) {
                        gtask.setToBeDeleted(false);
                    }
                }
            }
        }

        refreshPaint(taskTable); // repaint the rows
    }

    /**
     * Rebuilds the whole tree: one expanded header per task list, and under it the filtered tasks
     * of that list that pass the three show checkboxes, each subtask nested under its parent. The
     * new root replaces the old one, and task rows with subtasks start collapsed because their new
     * TreeItems are not expanded.
     */
    public void updateTableTree() {

        mainRoot = new TreeItem();
        ObservableList<GTaskList> taskListData = tasksToolkit.getTaskListList();
        // Keep track of the added Tasks
        HashMap<String, TreeItem<GTask>> alreadyAdded = new HashMap<>();
        taskListData.stream().forEach((gtasklist) -> {
            // Add the task list item as the root
            TreeItem<GTask> itemRoot = new TreeItem(new GTask(gtasklist.getListId(), gtasklist.getListName()));
            itemRoot.setExpanded(true);
            filteredTaskData.stream().forEach((gtask) -> {
                // If the task is in this task list
                if ((gtask.getParentListName() == null ? gtasklist.getListName() == null
                        : gtask.getParentListName().equals(gtasklist.getListName()))
                        && (showdeletedCB.selectedProperty().get() || !gtask.getIsDeleted())
                        && (showhiddenCB.selectedProperty().get() || !gtask.getIsHidden())
                        && (showcompletedCB.selectedProperty().get() || "Incomplete".equals((gtask.getStatusProperty().get())))
                        ) {
                    // A return inside forEach acts as continue, so header tasks in the data are
                    // skipped.
                    if (gtask.isListName()) {
                        return;
                    }
                    // The parent is looked up in filteredTaskData without the show-checkbox tests,
                    // so a parent those tests would drop can still appear above a subtask that
                    // passes them. If the text filter removed the parent, the subtask is placed at
                    // the top level.
                    GTask parentTask = getParentTask(gtask);
                    String parentId = parentTask != null ? parentTask.getTaskId() : "";
                    // Nests only when a parent was found and its id is not this list's id; in
                    // every other case the task becomes a top-level row.
                    if (!parentId.equals("") && !parentId.equals(gtasklist.getListId())) {
                        // The parent row already exists: it is taken out and added back at the
                        // end, then the child is attached unless already placed. Example: with P,
                        // then Q, then P's subtask S, the rows end as Q, then P with S under it.
                        if (alreadyAdded.containsKey(parentTask.getTaskId())) {
                            itemRoot.getChildren().remove(alreadyAdded.get(parentTask.getTaskId()));
                            TreeItem<GTask> parentTree = alreadyAdded.get(parentTask.getTaskId());
                            TreeItem<GTask> childtree = new TreeItem(gtask);
                            if (!alreadyAdded.containsKey(gtask.getTaskId())) {
                                parentTree.getChildren().add(childtree);
                                alreadyAdded.put(gtask.getTaskId(), childtree);
                            }
                            itemRoot.getChildren().add(parentTree);
                        } else if (!alreadyAdded.containsKey(gtask.getTaskId())) {
                            TreeItem<GTask> parenttree = new TreeItem(parentTask);
                            TreeItem<GTask> childtree = new TreeItem(gtask);
                            parenttree.getChildren().add(childtree);
                            itemRoot.getChildren().add(parenttree);
                            alreadyAdded.put(parentTask.getTaskId(), parenttree);
                            alreadyAdded.put(gtask.getTaskId(), childtree);
                        }
                    } else if (!alreadyAdded.containsKey(gtask.getTaskId())) {
                        TreeItem<GTask> tasktree = new TreeItem(gtask);
                        itemRoot.getChildren().add(tasktree);
                        alreadyAdded.put(gtask.getTaskId(), tasktree);
                    }
                }
            });
            // Add the Task list root to the main root
            mainRoot.getChildren().add(itemRoot);
        });
        // The root has no value, so it stays hidden and the list headers form the top rows.
        taskTable.setShowRoot(false);
        // Set the main root as the root for the table
        taskTable.setRoot(mainRoot);
    }

    /**
     * Returns the task in the filtered data whose id equals the child's parent id and which has no
     * parent itself, or null. The second test keeps nesting to one level: a subtask of a subtask
     * gets no parent here and is shown at the top level.
     */
    public GTask getParentTask(GTask childTask) {
        for (GTask gtask : filteredTaskData) {
            if (gtask.getTaskId().equals(childTask.getParentId()) && gtask.getParentId() == null) { // ensure there is only one  level
                return gtask;
            }
        }
        return null;
    }

    /**
     * Static and null-safe, so cell code can pass whatever view its row reports. refresh makes the
     * visible cells and rows update again, which reapplies the row style classes.
     */
    public static void refreshPaint(TreeTableView<GTask> treeTableView) {
        if (treeTableView == null) {
            return;
        }
        // This has to be called on the UI thread.
        treeTableView.refresh();
    }

    /**
     * Collects direct children by parent id from the filtered data only, in data order. A null id
     * gives an empty list, and tasks without a parent are skipped.
     */
    public ArrayList<GTask> getChildrenFromId(String parentId) {
        ArrayList childList = new ArrayList();
        for (GTask gTask : filteredTaskData) {
            if (gTask == null || gTask.getParentId() == null || parentId == null) {
                continue;
            }
            if (gTask.getParentId().equals(parentId)) {
                childList.add(gTask);
            }
        }
        return childList;
    }

    /**
     * Finds the scrollbar of a control with the given orientation.
     *
     * @param from the table to search
     * @param orientation the wanted scrollbar orientation
     * @return the first matching scrollbar, if any
     */
    private static Optional<ScrollBar> findScrollBar(final TreeTableView<GTask> from, Orientation orientation) {
        // lookupAll matches by style class within the table's built skin, so before the table has
        // been shown the set, and the result, can be empty.
        final Set<Node> nodes = from.lookupAll(".scroll-bar");
        return nodes.stream()
                .filter(node -> node instanceof ScrollBar)
                .filter(node -> ((ScrollBar) node).getOrientation() == orientation)
                .map(node -> (ScrollBar) node)
                .findFirst();
    }

    /**
     * Helper method to create a table row with consistent styling
     * 
     * @param view The TreeTableView
     * @return A new TreeTableRow with appropriate style classes applied
     */
    private TreeTableRow<GTask> createStyledRowFactory(TreeTableView<GTask> view) {
        // Rows are reused for different tasks as the table scrolls, so each update first strips
        // every state class this method can add before choosing new ones.
        final TreeTableRow<GTask> row = new TreeTableRow<GTask>() {
            @Override
            protected void updateItem(GTask item, boolean empty) {
                super.updateItem(item, empty);
                
                // Clear any existing style classes first to avoid accumulation
                getStyleClass().removeAll("completed-task", "dark-task-list-row", "list-name-row", 
                                         "to-be-deleted-row", "deleted-row", "hidden-row", 
                                         "to-be-restored-row", "dirty-row");
                
                // Reset any inline styles to prevent conflicts
                setStyle("");
                
                if (!empty && item != null) {
                    // Check current theme mode
                    boolean isDarkMode = tasksToolkit.preferences.getBoolean("darkMode", false);
                    
                    // Apply task list row styling
                    if (item.isListName()) {
                        if (isDarkMode) {
                            getStyleClass().add("dark-task-list-row");
                        } else {
                            getStyleClass().add("list-name-row");
                        }
                        return; // No further styling needed for list rows
                    }
                    
                    // Apply task-specific styling based on properties
                    if ("Completed".equals(item.getStatusProperty().get())) {
                        getStyleClass().add("completed-task");
                    }
                    
                    // Apply additional state-based styling
                    if (item.getToBeDeleted()) {
                        getStyleClass().add("to-be-deleted-row");
                    } else if (item.getToBeRestored()) {
                        getStyleClass().add("to-be-restored-row");
                    } else if (item.getIsDeleted()) {
                        getStyleClass().add("deleted-row");
                    } else if (item.getIsHidden()) {
                        getStyleClass().add("hidden-row");
                    } else if (item.isDirty()) {
                        getStyleClass().add("dirty-row");
                    }
                }
            }
        };

        // Drag and drop handlers
        row.setOnDragDetected(event -> {
            // Headers, deleted tasks and tasks with a pending delete or restore cannot be dragged.
            // The payload is the visible row index, which the drop handler maps back to a
            // TreeItem, so it only matches while the rows are not rebuilt during the drag.
            if (!row.isEmpty()) {
                if (row.getItem().isListName()) {
                    return;
                }
                if (row.getItem().getIsDeleted() || row.getItem().getToBeDeleted() || row.getItem().getToBeRestored()) {
                    return;
                }
                Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
                // The row's snapshot follows the pointer as the drag image.
                db.setDragView(row.snapshot(null, null));
                ClipboardContent cc = new ClipboardContent();
                cc.put(SERIALIZED_MIME_TYPE, row.getIndex());
                db.setContent(cc);
                event.consume();
            }
        });

        row.setOnDragOver(event -> {
            Dragboard db = event.getDragboard();
            // Selecting the row under the pointer serves as the drop highlight; it is cleared on
            // exit and after the drop.
            if (acceptable(db, row)) {
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                taskTable.getSelectionModel().select(row.getIndex());
                event.consume();
            }
        });

        row.setOnDragExited(event -> {
            Dragboard db = event.getDragboard();
            if (acceptable(db, row)) {
                taskTable.getSelectionModel().clearSelection(row.getIndex());
            }
        });

        row.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            if (acceptable(db, row)) {
                // Detaches the dragged item from its current parent, stores the target task's id
                // as its parent id, and inserts it first among the target's children. Only the
                // parent id changes; the list fields stay as they were, which acceptable allows
                // only when the lists match.
                int index = (Integer) db.getContent(SERIALIZED_MIME_TYPE);
                TreeItem<GTask> item = taskTable.getTreeItem(index);
                item.getParent().getChildren().remove(item);
                GTask parentTask = (GTask) getTarget(row).getValue();
                item.getValue().setParentId(parentTask.getTaskId());
                getTarget(row).getChildren().add(0, item);
                getTarget(row).setExpanded(true);
                event.setDropCompleted(true);
                taskTable.getSelectionModel().clearSelection();
                event.consume();
                // The tree is changed in place; no updateTableTree runs here.
                refreshPaint(view);
            }
        });

        return row;
    }

    /**
     * Decides whether the dragged row may become a subtask of the row under the pointer. It needs
     * this class's data format, a different row, non-null items on both sides, a target neither
     * deleted nor pending a change, list ids on both, a target not below the dragged row, the same
     * list, a dragged row without children, and a target without a parent. Example: dropping a
     * childless task on a top-level task of its list passes; on a subtask it fails the last test.
     */
    private boolean acceptable(Dragboard db, TreeTableRow<GTask> row) {
        boolean result = false;
        if (db.hasContent(SERIALIZED_MIME_TYPE)) {
            int index = (Integer) db.getContent(SERIALIZED_MIME_TYPE);
            if (row.getIndex() != index) {
                TreeItem<GTask> targetRow = this.getTarget(row);
                TreeItem<GTask> draggedRow = taskTable.getTreeItem(index);
                if (targetRow == null || draggedRow == null || draggedRow.getValue() == null || targetRow.getValue() == null) {
                    return false;
                }
                // check if its a deleted task
                if (targetRow.getValue().getIsDeleted() || targetRow.getValue().getToBeDeleted() || targetRow.getValue().getToBeRestored()) {
                    return false;
                }

                String draggedListId = draggedRow.getValue().getParentListId();
                String nodeListId = targetRow.getValue().getParentListId();
                String nodeId = targetRow.getValue().getTaskId();

                // The list test also passes when the target's task id equals the dragged task's
                // list id. draggedRow.isLeaf keeps a task that has subtasks from being nested, so
                // depth stays at one level.
                result = draggedListId != null && nodeListId != null && !isParent(draggedRow, targetRow) && 
                        (draggedListId.equals(nodeListId) || draggedListId.equals(nodeId)) && draggedRow.isLeaf() && targetRow.getValue().getParentId() == null;
            }
        }
        return result;
    }

    /**
     * An empty row stands for the hidden root, whose null value makes acceptable refuse the drop.
     */
    private TreeItem getTarget(TreeTableRow<GTask> row) {
        TreeItem target = taskTable.getRoot();
        if (!row.isEmpty()) {
            target = row.getTreeItem();
        }
        return target;
    }

    /**
     * True if parent is any ancestor of child, not only the direct one; the loop walks upward
     * until it meets parent or runs out. Example: C under B under A, with parent A: C's parent B
     * is not A, so it steps to B, whose parent is A.
     */
    private boolean isParent(TreeItem parent, TreeItem child) {
        boolean result = false;
        while (!result && child != null) {
            result = child.getParent() == parent;
            child = child.getParent();
        }
        return result;
    }

    /**
     * Discards local edits on the selection. A task deleted on the server only loses a pending
     * restore, while other tasks whose getTask is not null are reset together with the children
     * shown under them in the tree, so children hidden by filters are not reset. The tree is
     * rebuilt afterwards so rows show the reset values.
     */
    public void undoChanges() {
        for (TreeItem<GTask> selectedItem : taskTable.getSelectionModel().getSelectedItems()) {            // check if its a task list node, if it is then ignore
            if (selectedItem.getValue().isListName()) {
                continue;
            }
            // check if we are restoring
            if (selectedItem.getValue().getIsDeleted()) {
                if (selectedItem.getValue().getToBeRestored()) {
                    selectedItem.getValue().setToBeRestored(false);
                }
                continue;
            }
            // reset the Task 
            GTask gtask = selectedItem.getValue();
            if (gtask != null && gtask.getTask() != null) {
                gtask.reset();
                // reset its children
                // check if it has any children
                if (!selectedItem.isLeaf()) {
                    ObservableList<TreeItem<GTask>> gtasks = selectedItem.getChildren();
                    for (TreeItem<GTask> childgtaskrow : gtasks) {
                        childgtaskrow.getValue().reset();
                    }
                }
            }
        }
        updateTableTree();
    }

    /**
     * Raw type; the elements are the selected TreeItem rows holding GTask values.
     */
    public ObservableList getSelectedRows() {
        return taskTable.getSelectionModel().getSelectedItems();
    }

    /**
     * Only the root's direct children, that is the list header items, not every visible row.
     */
    public ObservableList<TreeItem<GTask>> getVisibleRows() {
        return taskTable.getRoot().getChildren();
    }

    public void selectNone() {
        taskTable.getSelectionModel().clearSelection();
    }

    public void selectAll() {
        taskTable.getSelectionModel().selectAll();
    }

    /**
     * Sets needsAction on selected tasks that are neither deleted nor flagged, and on their
     * children as shown in the tree, so subtasks hidden by filters keep their status. No repaint
     * is done here.
     */
    public void setIncomplete() {
        ObservableList<TreeItem<GTask>> selected = taskTable.getSelectionModel().getSelectedItems();
        for (TreeItem<GTask> treeItem : selected) {
            if (!treeItem.getValue().getToBeDeleted() && !treeItem.getValue().getIsDeleted()) {
                treeItem.getValue().setTaskStatus("needsAction");
                if (!treeItem.isLeaf()) {
                    ObservableList<TreeItem<GTask>> gtasksItems = treeItem.getChildren();
                    for (TreeItem<GTask> gtaskItem : gtasksItems) {
                        if (gtaskItem.getValue().getToBeDeleted() || gtaskItem.getValue().getIsDeleted()) {
                            continue;
                        }
                        gtaskItem.getValue().setTaskStatus("needsAction");
                    }
                }
            }
        }
    }

    /**
     * Marks selected tasks completed, together with each non-deleted, unflagged direct subtask in
     * the full gTasks list, including ones not shown. No repaint is done here.
     */
    public void setCompleted() {
        ObservableList<TreeItem<GTask>> selected = taskTable.getSelectionModel().getSelectedItems();
        for (TreeItem<GTask> treeItem : selected) {
            if (treeItem.getValue().getToBeDeleted() || treeItem.getValue().getIsDeleted()) {
                continue;
            }
            treeItem.getValue().setTaskStatus("completed");
            ObservableList<GTask> gtasks = tasksToolkit.gTasks;
            for (GTask gtask : gtasks) {
                if (gtask == null || gtask.getParentId() == null || gtask.getToBeDeleted() || gtask.getIsDeleted()) {
                    continue;
                }
                if (gtask.getParentId().equals(treeItem.getValue().getTaskId())) {
                    gtask.setTaskStatus("completed");
                }
            }
        }
    }

    /**
     * Asks for one date and sets it as the due date of each selected task that is neither deleted
     * nor flagged. The pattern puts the month first for the US locale and the day first otherwise;
     * it drives both the picker's converter and the SimpleDateFormat that reads the result, so the
     * stored value is midnight of that day in the default time zone, in milliseconds.
     */
    public void setDates() {
        ObservableList<TreeItem<GTask>> selected = taskTable.getSelectionModel().getSelectedItems();
        if (selected.size() < 1) {
            return;
        }
        DatePicker datePicker = new DatePicker();
        Locale locale = Locale.getDefault();
        if (locale.getCountry().equals("US")) {
            sdfString = "MM/dd/yyyy";
        } else {
            sdfString = "dd/MM/yyyy";
        }
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(sdfString);
        SimpleDateFormat sdf = new SimpleDateFormat(sdfString);
        datePicker.setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate date) {
                if (date != null) {
                    return dateFormatter.format(date);
                } else {
                    return "";
                }
            }

            @Override
            public LocalDate fromString(String string) {
                if (string != null && !string.isEmpty()) {
                    try {
                        return LocalDate.parse(string, dateFormatter);
                    } catch (Exception e) {
                        // Unparseable text gives null, so the picker holds no value instead of
                        // throwing.
                        return null;
                    }
                } else {
                    return null;
                }
            }
        });
        // An empty remembered text starts the picker a week ahead of today; otherwise the
        // remembered text is put back in the editor.
        if (newDate != null && newDate.equals("")) {
            datePicker.setValue(LocalDate.now().plusDays(7));
        } else {
            datePicker.getEditor().setText(newDate);
        }
        datePicker.setShowWeekNumbers(false);

        // Create the custom dialog.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initStyle(StageStyle.UNDECORATED);
        dialog.initOwner(tasksToolkit.getPrimaryStage());
        dialog.setTitle("Set Date");
        dialog.setHeaderText("Select a date for the selected tasks (" + sdfString + ")");
        dialog.setContentText("Date:");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(datePicker);
        tasksToolkit.handleDialogMenus(dialog);
        applyDialogStyling(dialog); // Apply styling with improved padding
        // Any result other than OK, including no result, leaves all dates unchanged.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        Date date = new Date();

        // The editor text is read after OK closed the dialog.
        newDate = datePicker.getEditor().getText();
        try {

            // Parsing comes before the empty check, so empty or malformed text ends in the
            // ParseException branch and no task changes.
            date = sdf.parse(newDate);
            if (newDate != null && !newDate.equals("")) {
                for (TreeItem<GTask> treeItem : selected) {
                    if (treeItem.getValue().getToBeDeleted() || treeItem.getValue().getIsDeleted()) {
                        continue;
                    }
                    treeItem.getValue().setDuedate(date.getTime());
                }
            }
        } catch (ParseException ex) {
            Logger.getLogger(TaskUIController.class.getName()).log(Level.SEVERE, null, ex);
        }
        refreshPaint(taskTable); // repaint the rows
    }

    /**
     * Moves the due dates of the selection by a whole number of days typed in a dialog. Tasks
     * without a date (null or 0) and deleted or flagged ones are skipped.
     */
    public void shiftDates() {
        ObservableList<TreeItem<GTask>> selected = taskTable.getSelectionModel().getSelectedItems();
        if (selected.size() < 1) {
            return;
        }
        // Create the custom dialog.
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Shift Date");
        dialog.setHeaderText("Enter the number of days to shift the date (+/-)");
        dialog.setContentText("Days:");
        dialog.getEditor().setText(shiftDays);
        dialog.initStyle(StageStyle.UNDECORATED);
        dialog.initOwner(tasksToolkit.getPrimaryStage());
        tasksToolkit.handleDialogMenus(dialog);
        applyDialogStyling(dialog); // Apply styling with improved padding

        // Traditional way to get the response value.
        Optional<String> result = dialog.showAndWait();
        if (result.isPresent()) {
            String days = result.get();
            try {
                // The text is kept before parsing, so even an entry that fails to parse is offered
                // again next time.
                shiftDays = days;
                // A non-number throws here before any task changes, and the catch below swallows
                // it.
                int daysInt = Integer.parseInt(days);
                for (TreeItem<GTask> treeItem : selected) {
                    if (treeItem.getValue().getToBeDeleted() || treeItem.getValue().getIsDeleted() || (treeItem.getValue().getDuedate() == null || treeItem.getValue().getDuedate() == 0)) {
                        continue;
                    }
                    // 24L makes the product a long, so large shifts do not overflow int. Example:
                    // -3 days gives -3 × 86,400,000 = -259,200,000 ms.
                    treeItem.getValue().setDuedate(treeItem.getValue().getDuedate() + (daysInt * 24L * 60 * 60 * 1000)); // calculate time in milliseconds
                }
            } catch (Exception e) {
                // do nothing
            }
        }
        refreshPaint(taskTable); // repaint the rows
    }

    /**
     * Clears due dates by storing 0, which the date cell handling treats as no date. Tasks whose
     * date is already null, and deleted or flagged tasks, are skipped.
     */
    public void removeDates() {
        ObservableList<TreeItem<GTask>> selected = taskTable.getSelectionModel().getSelectedItems();
        for (TreeItem<GTask> treeItem : selected) {
            if (treeItem.getValue().getToBeDeleted() || treeItem.getValue().getIsDeleted() || (treeItem.getValue().getDuedate() == null)) {
                continue;
            }
            treeItem.getValue().setDuedate(0L);
        }
        refreshPaint(taskTable); // repaint the rows
    }

    public void expandAll() {
        // Starts below the hidden root, expanding each list header and, recursively, every
        // non-leaf row beneath it.
        for (TreeItem<?> child : taskTable.getRoot().getChildren()) {
            expandTreeView(child);
        }
    }

    public void collapseAll() {
        for (TreeItem<?> child : taskTable.getRoot().getChildren()) {
            collapseTreeView(child);
        }
    }

    private void expandTreeView(TreeItem<?> itemRoot) {
        // Leaves are skipped, since expansion has no effect on an item without children.
        if (itemRoot != null && !itemRoot.isLeaf()) {
            itemRoot.setExpanded(true);
            for (TreeItem<?> child : itemRoot.getChildren()) {
                expandTreeView(child);
            }
        }
    }

    private void collapseTreeView(TreeItem<?> itemRoot) {
        if (itemRoot != null && !itemRoot.isLeaf()) {
            itemRoot.setExpanded(false);
            for (TreeItem<?> child : itemRoot.getChildren()) {
                collapseTreeView(child);
            }
        }
    }

    /**
     * The new size is applied, stored and flushed at once, so it survives a restart.
     */
    public void fontBigger() {
        fontSize++;
        taskTable.setStyle("-fx-font-size: " + fontSize + "pt;");
        tasksToolkit.preferences.putInt("fontSize", fontSize);
        try {
            tasksToolkit.preferences.flush();
        } catch (BackingStoreException ex) {
            Logger.getLogger(TaskUIController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void fontSmaller() {
        fontSize--;
        taskTable.setStyle("-fx-font-size: " + fontSize + "pt;");
        tasksToolkit.preferences.putInt("fontSize", fontSize);
        try {
            tasksToolkit.preferences.flush();
        } catch (BackingStoreException ex) {
            Logger.getLogger(TaskUIController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Flips the darkMode preference and restyles the scene: main.css is always loaded, and
     * dark-mode.css plus the dark-mode-root class are added when switching to dark. Switching to
     * light also strips inline styles from the whole scene graph, which removes the font size and
     * checkbox padding set through setStyle, so both are set again. The tree is rebuilt and the
     * rows refreshed because the row factory reads darkMode on each update.
     */
    public void toggleDarkMode() {
        Scene scene = tasksToolkit.getPrimaryStage().getScene();
        boolean isDarkMode = tasksToolkit.preferences.getBoolean("darkMode", false);
        boolean newDarkMode = !isDarkMode;
        tasksToolkit.preferences.putBoolean("darkMode", newDarkMode);
        
        // Clear existing stylesheets
        scene.getStylesheets().clear();
        
        // Add appropriate stylesheet
        if (newDarkMode) {
            scene.getStylesheets().add(tasksToolkit.getClass().getResource("resources/main.css").toExternalForm());
            scene.getStylesheets().add(tasksToolkit.getClass().getResource("resources/dark-mode.css").toExternalForm());
            scene.getRoot().getStyleClass().add("dark-mode-root");
        } else {
            scene.getStylesheets().add(tasksToolkit.getClass().getResource("resources/main.css").toExternalForm());
            scene.getRoot().getStyleClass().remove("dark-mode-root");
            // Remove any inline styles that may have been added, then set the font size and the
            // checkbox padding again
            clearInlineStyles(scene.getRoot());
            taskTable.setStyle("-fx-font-size: " + fontSize + "pt;");
            for (CheckBox box : new CheckBox[] {showcompletedCB, showhiddenCB, showdeletedCB, titleCB, notesCB}) {
                box.setStyle("-fx-padding: 0 0 0 5px;");
            }
        }
        
        try {
            tasksToolkit.preferences.flush();
        } catch (BackingStoreException ex) {
            Logger.getLogger(TaskUIController.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // Rebuild the table tree
        updateTableTree();
        
        // Repaint the rows
        taskTable.refresh();
    }
    
    /**
     * Helper method to clear inline styles from UI elements when switching to light mode
     * @param parent The parent node to process
     */
    private void clearInlineStyles(javafx.scene.Node parent) {
        // Recurses through getChildrenUnmodifiable, so nodes inside controls' skins are reached
        // too.
        if (parent instanceof javafx.scene.Parent) {
            // Reset style to empty
            parent.setStyle("");
            
            // Process all children
            for (javafx.scene.Node child : ((javafx.scene.Parent)parent).getChildrenUnmodifiable()) {
                clearInlineStyles(child);
            }
        } else {
            // Reset style for non-parent nodes (like controls)
            parent.setStyle("");
        }
    }

    /**
     * Stores width and visibility per column under keys built from the header text, for example
     * widthStatus and visibleStatus for a column headed Status, so a column whose header text
     * changes starts from defaults.
     */
    public void saveColumns() {
        Preferences prefs = tasksToolkit.preferences;

        for (int i = 0; i < taskTable.getColumns().size(); i++) {
            TreeTableColumn column = taskTable.getColumns().get(i);
            prefs.putDouble("width" + column.getText(), column.getWidth());
            prefs.putBoolean("visible" + column.getText(), column.isVisible());
        }
        try {
            prefs.flush();
        } catch (BackingStoreException ex) {
            Logger.getLogger(TaskUIController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Applies saved widths. With columns locked, min, preferred and max all take the saved width,
     * default 80, which fixes it. Otherwise the four named columns get preferred w, min w−30 and
     * max w+120, so a saved 100 gives 70 to 220. The other columns get preferred w with default
     * 150, min w−100 and max w+2000, where the max reads a default of 500, so an unsaved column
     * spans 50 to 2500.
     */
    public void loadColumns() {
        Preferences prefs = tasksToolkit.preferences;
        boolean lockColumns = prefs.getBoolean("lockcolumns", false);
        for (int i = 0; i < taskTable.getColumns().size(); i++) {
            TreeTableColumn column = taskTable.getColumns().get(i);
            if (lockColumns) {
                column.setPrefWidth(prefs.getDouble("width" + column.getText(), 80));
                column.setMinWidth(prefs.getDouble("width" + column.getText(), 80));
                column.setMaxWidth(prefs.getDouble("width" + column.getText(), 80));
                column.setVisible(prefs.getBoolean("visible" + column.getText(), true));
            } else if ("Delete".equals(column.getText()) || "Due Date".equals(column.getText()) || "Status".equals(column.getText()) || "List".equals(column.getText())) {
                column.setPrefWidth(prefs.getDouble("width" + column.getText(), 80));
                column.setMinWidth(prefs.getDouble("width" + column.getText(), 80) - 30);
                column.setMaxWidth(prefs.getDouble("width" + column.getText(), 80) + 120);
                column.setVisible(prefs.getBoolean("visible" + column.getText(), true));
            } else {
                column.setPrefWidth(prefs.getDouble("width" + column.getText(), 150));
                column.setMinWidth(prefs.getDouble("width" + column.getText(), 150) - 100);
                column.setMaxWidth(prefs.getDouble("width" + column.getText(), 500) + 2000);
                column.setVisible(prefs.getBoolean("visible" + column.getText(), true));
            }
        }
    }

    public void resetView() {
        // Removes the lock flag, the saved column settings and the window geometry keys, sets the
        // font to 11 and the window to 1024 by 800, then reapplies the default column ranges. The
        // darkMode key is kept.
        tasksToolkit.preferences.remove("lockcolumns");

        fontSize = 11;
        tasksToolkit.preferences.putInt("fontSize", fontSize);
        taskTable.setStyle("-fx-font-size: " + fontSize + "pt;");
        for (int i = 0; i < taskTable.getColumns().size(); i++) {
            TreeTableColumn column = taskTable.getColumns().get(i);
            // Keys are removed by the current header text, matching the way saveColumns built
            // them.
            tasksToolkit.preferences.remove("width" + column.getText());
            tasksToolkit.preferences.remove("visible" + column.getText());
        }
        tasksToolkit.preferences.remove("screenwidth");
        tasksToolkit.preferences.remove("screenheight");
        tasksToolkit.preferences.remove("windowx");
        tasksToolkit.preferences.remove("windowy");
        try {
            tasksToolkit.preferences.flush();
        } catch (BackingStoreException ex) {
            Logger.getLogger(TaskUIController.class.getName()).log(Level.SEVERE, null, ex);
        }
        Stage primaryStage = tasksToolkit.getPrimaryStage();
        primaryStage.setHeight(800);
        primaryStage.setWidth(1024);
        loadColumns();
    }

    private void editItem(TreeItem<GTask> item) {
        // find the row of the item
        int newRowIndex = taskTable.getRow(item);
        // then start editing it in the second column
        TreeTableColumn<GTask, ?> titleColumn = taskTable.getColumns().get(1);
        // lay the rows out first, so the edit starts in the cell that shows the new task
        taskTable.layout();
        taskTable.edit(newRowIndex, titleColumn);
    }
    
    @SuppressWarnings("unused")
    private void deleteRow() {
        // Removes the selected row from the tree only; the task stays in the application's lists,
        // so a later rebuild can show it again. A row without a parent is the root, and removing
        // it empties the table.
        TreeTableView.TreeTableViewSelectionModel<GTask> sm = taskTable.getSelectionModel();
        if (sm.isEmpty()) {
            return;
        }
        int rowIndex = sm.getSelectedIndex();

        TreeItem<GTask> selectedItem = sm.getModelItem(rowIndex);
        TreeItem<GTask> parent = selectedItem.getParent();
        if (parent != null) {
            parent.getChildren().remove(selectedItem);
        } else {
            taskTable.setRoot(null);
        }

    }

    /**
     * Adds a blank task flagged for creation, with a random 10-character alphanumeric id, and
     * opens its title for editing. It goes first under the first list header when nothing is
     * selected or the selection is a subtask, deleted or flagged; otherwise it becomes the last
     * child of the selected row, taking that row's list and its id as parent. Subtask selections
     * fall into the first case, which keeps nesting at one level.
     */
    public void newTask() {
        // create a new row and start editing it
        TreeItem<GTask> newRow = new TreeItem<>(new GTask());
        newRow.getValue().setToBeCreated(true);

        newRow.getValue().setTaskId(RandomStringUtils.randomAlphanumeric(10));
        // get current selected item to check if it is at the root level
        TreeItem<GTask> selected = taskTable.getSelectionModel().getSelectedItem();
        if (selected == null || selected.getValue().getParentId() != null || selected.getValue().getIsDeleted() || selected.getValue().getToBeDeleted()) {
            TreeItem<GTask> first = taskTable.getRoot().getChildren().get(0);
            newRow.getValue().setParentListId(first.getValue().getParentListId());
            newRow.getValue().setParentListName(first.getValue().getParentListName());
            first.getChildren().add(0, newRow);
            taskTable.scrollTo(0);
        } else {
            newRow.getValue().setParentListId(selected.getValue().getParentListId());
            newRow.getValue().setParentListName(selected.getValue().getParentListName());
            newRow.getValue().setParentId(selected.getValue().getTaskId());
            taskTable.getSelectionModel().getSelectedItem().getChildren().add(newRow);
        }
        // Also inserted into gTasks, which syncToGoogle sorts and sends. The tree is not rebuilt
        // here, so the row exists only through the direct insert above.
        tasksToolkit.gTasks.add(0, newRow.getValue());
        // The parent is expanded so the new row is visible while it is edited.
        newRow.getParent().setExpanded(true);
        editItem(newRow);
    }

    public void toggleLockColumns() {
        // Saves the current widths before flipping, so locking fixes the columns at their present
        // sizes; initTaskTable then rebuilds the filtered list and tree and calls loadColumns,
        // which reads the new flag.
        boolean lockColumns = tasksToolkit.preferences.getBoolean("lockcolumns", false);
        lockColumns = !lockColumns;
        saveColumns();
        tasksToolkit.preferences.putBoolean("lockcolumns", lockColumns);
        // update menu using NSMenuIntegration on macOS
        if (System.getProperty("os.name").toLowerCase().contains("mac") && 
            tasksToolkit.getNSMenuIntegration() != null) {
            tasksToolkit.getNSMenuIntegration().updateLockColumnsMenuState(lockColumns);
        }

        initTaskTable();
    }

    /**
     * Updates all text field styles in the task table based on theme settings
     * 
     * @param isDarkMode Whether dark mode is enabled
     */
    public void updateTextFieldStyles(boolean isDarkMode) {
        // Sets inline styles on the text fields now inside table cells and on the
        // show-hide-columns button and its image. lookupAll and lookup only find nodes that exist
        // at this moment, so cells created later keep their own styling.
        if (taskTable != null) {
            if (isDarkMode) {
                // Apply dark mode styling to all text field cells
                taskTable.lookupAll(".tree-table-cell .text-field").forEach(node -> {
                    node.setStyle("-fx-background-color: #383838 !important; -fx-text-fill: #E0E0E0 !important; -fx-border-color: #5A5A5A !important;");
                });
                
                // Apply dark mode to the Show/Hide Columns button
                javafx.scene.Node showHideColumnsButton = taskTable.lookup(".show-hide-columns-button");
                if (showHideColumnsButton != null) {
                    showHideColumnsButton.setStyle("-fx-background-color: #333333 !important; -fx-border-color: #4D4D4D !important;");
                }
                
                // Apply dark mode to the button image
                javafx.scene.Node showHideColumnsImage = taskTable.lookup(".show-hide-column-image");
                if (showHideColumnsImage != null) {
                    showHideColumnsImage.setStyle("-fx-background-color: #E0E0E0 !important;");
                }
            } else {
                // Apply light mode styling to all text field cells
                taskTable.lookupAll(".tree-table-cell .text-field").forEach(node -> {
                    node.setStyle("-fx-background-color: white !important; -fx-text-fill: black !important; -fx-border-color: #BDBDBD !important;");
                });
                
                // Apply light mode to the Show/Hide Columns button
                javafx.scene.Node showHideColumnsButton = taskTable.lookup(".show-hide-columns-button");
                if (showHideColumnsButton != null) {
                    showHideColumnsButton.setStyle("-fx-background-color: #F5F5F5 !important; -fx-border-color: #E0E0E0 !important;");
                }
                
                // Apply light mode to the button image
                javafx.scene.Node showHideColumnsImage = taskTable.lookup(".show-hide-column-image");
                if (showHideColumnsImage != null) {
                    showHideColumnsImage.setStyle("-fx-background-color: #757575 !important;");
                }
            }
            
            // Force refresh to apply changes
            taskTable.refresh();
        }
    }

    /**
     * Replaces the dialog pane's stylesheets with dark-mode.css or main.css according to the
     * darkMode preference, whereas the scene keeps main.css in both modes. Lookups that find
     * nothing leave that part unstyled. Buttons get min width 90 and preferred width 100, and
     * padding is appended to each label's existing style.
     */
    private void applyDialogStyling(Dialog<?> dialog) {
        // Apply styling to dialog for consistency with current theme
        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.getStylesheets().clear(); // Clear existing stylesheets for consistent styling
        
        // Check preferences to determine if dark mode should be applied
        boolean isDarkMode = tasksToolkit.preferences.getBoolean("darkMode", false);
        if (isDarkMode) {
            dialogPane.getStylesheets().add(ValvoVo.class.getResource("resources/dark-mode.css").toExternalForm());
            dialogPane.getStyleClass().add("dark-mode-root");
        } else {
            dialogPane.getStylesheets().add(ValvoVo.class.getResource("resources/main.css").toExternalForm());
        }
        
        // Add consistent padding to all dialogs - more generous spacing
        dialogPane.setPadding(new Insets(15.0));
        
        // Improve header appearance with more padding
        javafx.scene.Node headerPanel = dialogPane.lookup(".header-panel");
        if (headerPanel != null) {
            headerPanel.setStyle("-fx-padding: 15px 15px 10px 15px; -fx-margin-bottom: 10px;");
        }
        
        // Improve content spacing
        javafx.scene.Node content = dialogPane.lookup(".content");
        if (content != null) {
            content.setStyle("-fx-padding: 10px 15px 5px 15px; -fx-margin-bottom: 15px;");
        }
        
        // Make buttons more spacious
        javafx.scene.Node buttonBar = dialogPane.lookup(".button-bar");
        if (buttonBar != null) {
            buttonBar.setStyle("-fx-padding: 15px 15px 15px 15px; -fx-margin-top: 15px;");
            
            // Set consistent button widths
            for (ButtonType buttonType : dialogPane.getButtonTypes()) {
                Button button = (Button) dialogPane.lookupButton(buttonType);
                if (button != null) {
                    // Ensure buttons are centered within their area
                    button.setMinWidth(90);
                    button.setPrefWidth(100);
                    button.setStyle(button.getStyle() + "-fx-alignment: center;");
                }
            }
        }
        
        // Add a wrapper class for additional styling
        dialogPane.getStyleClass().add("myDialog");
        
        // Fix content spacing
        dialogPane.lookupAll(".label").forEach(label -> {
            if (label instanceof Label) {
                label.setStyle(label.getStyle() + "-fx-padding: 5px;");
            }
        });
        
        // Ensure menu keyboard shortcuts work in dialog
        tasksToolkit.handleDialogMenus(dialog);
    }

    // manage the List name
    public void renameList() {
        // Renames the single selected list header. The service list is fetched by id, retitled and
        // updated first; only after both calls succeed are the header, the name-to-id map, the
        // list of lists, the combo choices and the tasks' list names changed. A failed call is
        // logged and returns with no local change.
        TreeItem<GTask> selected = taskTable.getSelectionModel().getSelectedItem();
        if (selected == null || !selected.getValue().isListName()) {
            return;
        }
        String taskListName = selected.getValue().getParentListName();
        TextInputDialog dialog = new TextInputDialog(taskListName);
        dialog.initOwner(tasksToolkit.getPrimaryStage());
        dialog.setTitle("Rename " + taskListName);
        dialog.setHeaderText("This will rename " + taskListName + " and then reload all your Tasks");
        dialog.setContentText("Enter a new list name:");
        applyDialogStyling(dialog); // Apply styling with improved padding

        Optional<String> newName = dialog.showAndWait();
        // An empty Optional means the dialog was cancelled, and nothing is renamed.
        if (newName.isPresent()) {
            // The rename button was pushed
            Tasks service = tasksToolkit.getService();
            TaskList taskList = null;
            try {
                taskList = service.tasklists().get(selected.getValue().getParentListId()).execute();
            } catch (IOException ex) {
                Logger.getLogger(TaskUIController.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
            taskList.setTitle(newName.get());
            TaskList result = null;
            try {
                result = service.tasklists().update(taskList.getId(), taskList).execute();
            } catch (IOException ex) {
                Logger.getLogger(TaskUIController.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }

            selected.getValue().setParentListName(newName.get());
            tasksToolkit.taskListMap.remove(taskListName);
            // taskListMap maps list names to ids, so the entry is rekeyed under the new name with
            // the id from the service's reply.
            tasksToolkit.taskListMap.put(newName.get(), result.getId());
            // update the main Task List
            ObservableList<GTaskList> taskLists = tasksToolkit.gTasksList;
            // This matches by the old list name; the header already holds the new one.
            for (GTaskList gTaskList : taskLists) {
                if (gTaskList.getListName() == null ? taskListName == null : gTaskList.getListName().equals(taskListName)) {
                    // Removing and adding back puts the renamed list at the end of gTasksList; the
                    // break stops iteration right after the change.
                    tasksToolkit.gTasksList.remove(gTaskList);
                    gTaskList.setListName(newName.get());
                    tasksToolkit.gTasksList.add(gTaskList);
                    break;
                    
                }
            }
            // this refreshes combobox
            rebuildComboList();

            // Change all the parent list names in the TreeTable
            ObservableList<GTask> allTasks = tasksToolkit.gTasks;
            for (GTask gtask : allTasks) {
                if (gtask.getParentListName().equals(taskListName)) {
                    // Both the current and the ori list name take the new name.
                    gtask.setParentListName(newName.get());
                    gtask.setOriParentListName(newName.get());
                }
            }
        }
    }

    /**
     * For each selected list header, asks for confirmation with Cancel as the default and Delete
     * on the Yes button, deletes the list on the service, then drops it from local data, the name
     * map and the combo choices. Rows that are not headers are skipped, a failed call is logged,
     * and the tree is rebuilt once after the loop.
     */
    public void deleteList() {
        ObservableList<TreeItem<GTask>> allSelected = taskTable.getSelectionModel().getSelectedItems();

        for (TreeItem<GTask> selected : allSelected) {
            if (selected == null || !selected.getValue().isListName()) {
                continue;
            }
            String taskListName = selected.getValue().getParentListName();

            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.initOwner(tasksToolkit.getPrimaryStage());
            alert.setTitle("Delete " + taskListName + "?");
            alert.setHeaderText("Are you sure want to delete " + taskListName + " and all its Tasks?");
            alert.setContentText("YOU CAN NOT UNDO THIS ACTION!");
            tasksToolkit.applyAlertStyling(alert);
            alert.getButtonTypes().clear();
            alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.CANCEL);
            Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
            yesButton.setText("Delete");
            yesButton.setDefaultButton(false);
            Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL);
            noButton.setDefaultButton(true);

            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.YES) {
                Tasks service = tasksToolkit.getService();
                try {
                    // delete from Google as well
                    service.tasklists().delete(selected.getValue().getParentListId()).execute();
                    // remove from the main GTask List
                    tasksToolkit.gTasks.remove(selected.getValue());
                    // remove from Table
                    filteredTaskData.remove(selected.getValue());

                    // update the maps
                    tasksToolkit.taskListMap.remove(selected.getValue().getParentListName());
                    
                    ObservableList<GTaskList> taskLists = tasksToolkit.gTasksList;
                    for (GTaskList gTaskList : taskLists) {
                        // The loop stops right after the removal; taskLists is the same list object
                        // as gTasksList, not a copy.
                        if (gTaskList.getListName() == null ? selected.getValue().getParentListName() == null : gTaskList.getListName().equals(selected.getValue().getParentListName())) {
                            tasksToolkit.gTasksList.remove(gTaskList);
                            break;
                        }
                    }
                    // rebuild the cell combolists
                    rebuildComboList();
                } catch (IOException ex) {
                    Logger.getLogger(TaskUIController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        updateTableTree();
    }

    public void newTaskList() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.initOwner(tasksToolkit.getPrimaryStage());
        dialog.setTitle("New Task List ");
        dialog.setHeaderText("This will create a new Task List");
        dialog.setContentText("Enter a title:");
        dialog.initStyle(StageStyle.UNDECORATED);
        applyDialogStyling(dialog); // Apply styling with improved padding

        Optional<String> newName = dialog.showAndWait();
        // Cancelling the dialog creates nothing; any text entered, even an empty one, is passed to
        // createList.
        if (newName.isPresent()) {
            String newListName = newName.get();
            createList(newListName);
        }

    }

    /**
     * Creates the list on the service and, on success, puts a header row first under the root,
     * records the name and id in taskListMap and gTasksList, and refreshes the combo choices.
     * Returns the id and title, or null after a logged IOException.
     */
    public String[] createList(String newListName) {
        Tasks service = tasksToolkit.getService();
        TaskList newList = new TaskList();
        newList.setTitle(newListName);
        TaskList result = null;

        try {
            result = service.tasklists().insert(newList).execute();
            // The id and title come from the service's reply, not from the requested name.
            TreeItem<GTask> newRow = new TreeItem(new GTask(result.getId(), result.getTitle()));
            TreeItem<GTask> first = taskTable.getRoot();
            first.getChildren().add(0, newRow);
            taskTable.scrollTo(0);

            tasksToolkit.taskListMap.put(result.getTitle(), result.getId());
            tasksToolkit.gTasksList.add(new GTaskList(result.getId(), result.getTitle()));
            rebuildComboList();
        } catch (IOException ex) {
            Logger.getLogger(TaskUIController.class.getName()).log(Level.SEVERE, null, ex);
            // No list was made; callers check for null.
            return null;
        }
        return new String[] {result.getId(), result.getTitle()};
    }

    private void rebuildComboList() {
        // Clears and refills the shared taskListNames in place, so the list combo cells see the
        // current names; null names are skipped.
        taskListNames.clear();
        taskListList = tasksToolkit.getTaskListList();
        for (Iterator<GTaskList> it = taskListList.iterator(); it.hasNext();) {
            String next = it.next().getListName();
            if (next != null) {
                taskListNames.add(next);
            }
        }
    }

    /**
     * Returns all Node objects in the same Scene as this TreeTableView that are
     * CheckBox controls.
     *
     * @return Set of CheckBox nodes in the scene
     */
    public Set<javafx.scene.Node> getAllCheckboxNodes() {
        Scene scene = taskTable.getScene();
        // Returns an empty set when the table is not yet in a scene.
        if (scene == null) {
            return new HashSet<>();
        }
        Set<javafx.scene.Node> result = new HashSet<>();
        collectAllCheckboxes(scene.getRoot(), result);
        return result;
    }

    private void collectAllCheckboxes(javafx.scene.Node parent, Set<javafx.scene.Node> result) {
        // Depth-first walk; a CheckBox is also a Parent, so the walk continues into its own
        // children.
        if (parent == null) {
            return;
        }
        if (parent instanceof CheckBox) {
            result.add(parent);
        }
        if (parent instanceof Parent) {
            for (javafx.scene.Node child : ((Parent) parent).getChildrenUnmodifiable()) {
                collectAllCheckboxes(child, result);
            }
        }
    }
}
