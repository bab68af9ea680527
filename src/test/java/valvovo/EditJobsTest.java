/*
 * Drives the main window as a user does and checks that each edit reaches the loaded tasks and the
 * row styles. Tests read visible rows through task() and tasks hidden by the current view through
 * loaded(), and dates are compared as local calendar days.
 */
package valvovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableRow;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;

import org.junit.jupiter.api.Test;

/** Jobs 2 to 8: filter, show boxes, edits in place and on the selection, new tasks, drag, delete. */
class EditJobsTest extends AppTestBase {

    /**
     * One day in milliseconds, 86,400,000; the long literal keeps later sums such as before - 2 *
     * DAY in long arithmetic.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The Title cell's graphic is a text field that takes typing without first putting the cell
     * into edit mode.
     */
    TextField titleField(String title) {
        return (TextField) ((javafx.scene.control.TreeTableCell<?, ?>) cell(title, "Title")).getGraphic();
    }

    @Test
    void filterMatchesTitleOrNotesInAnyCaseAndClearEmptiesIt() throws Exception {
        // Upper case still finds the notes "quarterly numbers" of Write report, while both list
        // rows stay shown.
        clickOn("#filterTaskTF").write("QUARTERLY");
        assertEquals(List.of("[Home]", "[Work]", "Write report"), rows());
        // Rows left empty by the filter must not keep text from a task they showed before.
        assertEquals(List.of(), lookup(".tree-table-row-cell").match((TreeTableRow<?> r) -> r.isEmpty()).queryAll().stream()
                .flatMap(r -> r.lookupAll(".text-field").stream()).map(f -> ((TextField) f).getText())
                .filter(t -> t != null && !t.isEmpty()).collect(Collectors.toList()), "empty rows show no task's text");

        clickOn("#notesCB");
        // Write report matched only through its notes, so once notes are unticked only the list
        // rows remain.
        assertEquals(List.of("[Home]", "[Work]"), rows(), "notes no longer searched");
        clickOn("#titleCB");
        // Title is the only box still ticked here, so the click that would untick it is refused.
        assertTrue(lookup("#titleCB").queryAs(CheckBox.class).isSelected(), "one box always stays ticked");

        clickOn("#clearTaskList");
        assertEquals("", lookup("#filterTaskTF").queryAs(TextField.class).getText());
        // With the filter cleared the default view returns: no completed, hidden or deleted task,
        // and Buy brushes not among the visible rows.
        assertEquals(List.of("[Home]", "Paint the fence", "[Work]", "Write report", "Book meeting room"), rows());
    }

    @Test
    void showBoxesBringCompletedHiddenAndDeletedTasks() throws Exception {
        clickOn("#showcompletedCB");
        assertTrue(rows().contains("Fix the door"));
        clickOn("#showhiddenCB");
        assertTrue(rows().contains("Old chore"));
        clickOn("#showdeletedCB");
        assertTrue(rows().contains("Removed errand"));

        // Unticking all three boxes brings back exactly the five default rows.
        clickOn("#showdeletedCB").clickOn("#showhiddenCB").clickOn("#showcompletedCB");
        assertEquals(List.of("[Home]", "Paint the fence", "[Work]", "Write report", "Book meeting room"), rows());
    }

    @Test
    void titleAndNotesFieldsTakeTheTextAndMarkTheRow() throws Exception {
        // Ctrl+A selects the old title so the typed text replaces it, and the newline commits it.
        clickOn(titleField("Write report")).push(KeyCode.CONTROL, KeyCode.A).write("Write final report").write("\n");
        assertEquals("Write final report", task("Write final report").getTaskTitle());
        assertTrue(marked("Write final report", "dirty-row"));

        // Tab commits as Enter does.
        clickOn(titleField("Book meeting room")).push(KeyCode.END).write(" 4").push(KeyCode.TAB);
        assertEquals("Book meeting room 4", task("Book meeting room 4").getTaskTitle());

        TextField notes = (TextField) ((javafx.scene.control.TreeTableCell<?, ?>) cell("Book meeting room 4", "Notes")).getGraphic();
        clickOn(notes).write("for ten");
        // Clicking the filter field only moves focus, which is when notes are stored.
        clickOn("#filterTaskTF");
        assertEquals("for ten", task("Book meeting room 4").getNotes(), "stored on focus loss");
        // An untouched row must not be marked dirty.
        assertFalse(marked("Paint the fence", "dirty-row"));

        Node emptyRow = lookup(".tree-table-row-cell").match((TreeTableRow<?> r) -> r.isEmpty()).query();
        // The first two text fields of an empty row; typing there has no task behind it.
        clickOn(emptyRow.lookupAll(".text-field").toArray(new Node[0])[0]).write("x").push(KeyCode.ENTER);
        clickOn(emptyRow.lookupAll(".text-field").toArray(new Node[0])[1]).write("y").push(KeyCode.TAB);
        assertEquals(List.of(), fxErrors, "Enter and Tab in an empty row store nothing and throw nothing");
    }

    @Test
    void statusListAndDueDateEditorsTakeTheValueAndMarkTheRow() throws Exception {
        // A double click starts the edit that shows the status combo box.
        doubleClickOn(cell("Write report", "Status"));
        clickOn(lookup(".task-status-combo .combo-box").queryAs(Node.class));
        clickOn(lookup(".list-cell").match((javafx.scene.control.ListCell<String> c) -> "Completed".equals(c.getText())).queryAs(Node.class));
        // The label Completed is stored as the value "completed".
        assertEquals("completed", task("Write report").getTaskStatus());
        assertTrue(marked("Write report", "dirty-row"));

        doubleClickOn(cell("Book meeting room", "List"));
        clickOn(lookup(".task-list-combo .combo-box").queryAs(Node.class));
        clickOn(lookup(".list-cell").match((javafx.scene.control.ListCell<String> c) -> "Home".equals(c.getText())).queryAs(Node.class));
        assertEquals("Home", task("Book meeting room").getParentListName());
        assertTrue(marked("Book meeting room", "dirty-row"));

        doubleClickOn(cell("Paint the fence", "Due Date"));
        // Paint the fence has a due date; loading it into the picker must leave the cell editing,
        // and Escape then ends the edit unchanged.
        assertTrue(((javafx.scene.control.TreeTableCell<?, ?>) cell("Paint the fence", "Due Date")).isEditing(), "loading its date does not end the edit");
        push(KeyCode.ESCAPE);

        doubleClickOn(cell("Write report", "Due Date"));
        Node editor = lookup(".date-picker .text-field").query();
        // The editor's text is cleared first so the typed date does not join the old one.
        interact(() -> ((TextField) editor).setText(""));
        clickOn(editor).write("03/03/2027").write("\n");
        assertEquals(LocalDate.of(2027, 3, 3), day(task("Write report").getDuedate()));
    }

    /**
     * Turns epoch milliseconds into the calendar day in the system zone, so checks ignore the time
     * of day.
     */
    static LocalDate day(long millis) {
        return java.time.Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Test
    void setCompletedAndIncompleteChangeTheSelectionAndItsChildren() throws Exception {
        select("Paint the fence", "Write report");
        menu("Edit", "Set Completed");
        // loaded() is used because completed tasks drop out of the default view.
        assertEquals("completed", loaded("Paint the fence").getTaskStatus());
        // Buy brushes was not selected but changes with its parent.
        assertEquals("completed", loaded("Buy brushes").getTaskStatus());
        assertEquals("completed", loaded("Write report").getTaskStatus());
        // An unselected task keeps its status.
        assertEquals("needsAction", loaded("Book meeting room").getTaskStatus());

        menu("Edit", "Set Incomplete");
        assertEquals("needsAction", loaded("Paint the fence").getTaskStatus());
        assertEquals("needsAction", loaded("Buy brushes").getTaskStatus());
    }

    @Test
    void setAndShiftDatesChangeTheSelectedTasks() throws Exception {
        select("Write report", "Book meeting room");
        menu("Edit", "Set Dates...");
        answerWith("03/03/2027");
        assertEquals(LocalDate.of(2027, 3, 3), day(task("Write report").getDuedate()));
        assertEquals(LocalDate.of(2027, 3, 3), day(task("Book meeting room").getDuedate()));

        long before = task("Write report").getDuedate();
        menu("Edit", "Shift Dates...");
        answerWith("-2");
        // Shifting by -2 moves the stored value exactly 2 * 86,400,000 = 172,800,000 ms earlier.
        assertEquals(before - 2 * DAY, (long) task("Write report").getDuedate());
    }

    @Test
    void shiftByTextAndSetWithEmptyEntryChangeNothingWhileRemoveDatesClears() throws Exception {
        select("Paint the fence");
        long due = task("Paint the fence").getDuedate();
        menu("Edit", "Shift Dates...");
        // Text that is not a number leaves the date as it was.
        answerWith("two");
        assertEquals(due, (long) task("Paint the fence").getDuedate());

        menu("Edit", "Set Dates...");
        answerWith("");
        assertEquals(due, (long) task("Paint the fence").getDuedate());
        menu("Edit", "Set Dates...");
        answerWith("09/09/2027", "Cancel");
        assertEquals(due, (long) task("Paint the fence").getDuedate());

        menu("Edit", "Remove Dates");
        // Removing dates stores 0, the value a task without a due date holds.
        assertEquals(0L, (long) task("Paint the fence").getDuedate());
    }

    @Test
    void newTaskGoesAtTopOfFirstListOrUnderSelectedTopLevelTaskWithTitleInEdit() throws Exception {
        clickOn("#addTask").write("Call plumber").write("\n");
        // Typing goes straight to the new row's title; the task lands at the top of the first
        // list, Home.
        assertEquals(List.of("[Home]", "Call plumber", "Paint the fence"), rows().subList(0, 3));
        assertTrue(task("Call plumber").getToBeCreated());

        // Shows completed tasks so Fix the door sits between Paint the fence's children and the
        // Work list row.
        clickOn("#showcompletedCB");
        select("Paint the fence");
        menu("File", "New Task");
        write("Buy paint").write("\n");
        // The new task goes under the selected top-level task, after its existing child Buy
        // brushes.
        assertEquals(List.of("Paint the fence", "- Buy brushes", "- Buy paint", "Fix the door", "[Work]"), rows().subList(2, 7));
        assertEquals(task("Paint the fence").getTaskId(), task("Buy paint").getParentId());
    }

    void dragRow(String from, String to) {
        // A small move before heading to the target lets the press become a drag; the pause gives
        // the drop time to finish.
        drag(cell(from, "List"), MouseButton.PRIMARY).moveBy(5, -10).moveTo(cell(to, "List")).moveBy(5, 0).release(MouseButton.PRIMARY);
        sleep(500);
    }

    @Test
    void dragMakesASubtaskAndDropOnTheListRowMakesItTopLevel() throws Exception {
        dragRow("Book meeting room", "Write report");
        // Dropping on a task row makes the dragged task its subtask.
        assertEquals(List.of("[Work]", "Write report", "- Book meeting room"), rows().subList(rows().indexOf("[Work]"), rows().size()));
        assertEquals(task("Write report").getTaskId(), task("Book meeting room").getParentId());

        dragRow("Book meeting room", "[Work]");
        // Dropping on the list row makes it top level again, now placed above Write report.
        assertEquals(null, task("Book meeting room").getParentId());
        assertEquals(List.of("[Work]", "Book meeting room", "Write report"), rows().subList(rows().indexOf("[Work]"), rows().size()));
    }

    @Test
    void dragRefusesAnotherListAndATaskWithChildren() throws Exception {
        dragRow("Write report", "Paint the fence");
        // A task is not moved under a task of another list.
        assertEquals(null, task("Write report").getParentId(), "other list");

        dragRow("Paint the fence", "[Work]");
        // Paint the fence has the child Buy brushes, so it stays in Home and top level.
        assertEquals("Home", task("Paint the fence").getParentListName(), "has a child");
        assertEquals(null, task("Paint the fence").getParentId());
    }

    @Test
    void deleteMarksTheTaskAndItsChildrenAndUndoChangesRestoresTheLoadedValues() throws Exception {
        clickOn(titleField("Write report")).push(KeyCode.CONTROL, KeyCode.A).write("Edited").write("\n");
        select("Paint the fence");
        clickOn("#deleteTasks");
        // Deleting a task also marks its children.
        assertTrue(loaded("Paint the fence").getToBeDeleted());
        assertTrue(loaded("Buy brushes").getToBeDeleted());
        assertTrue(marked("Paint the fence", "to-be-deleted-row"));

        select("Paint the fence", "Edited");
        // Undo Changes on the selection clears the delete marks and brings back the loaded title.
        menu("Edit", "Undo Changes");
        assertFalse(loaded("Paint the fence").getToBeDeleted());
        assertFalse(loaded("Buy brushes").getToBeDeleted());
        assertEquals("Write report", task("Write report").getTaskTitle());
        assertFalse(task("Write report").isDirty());
    }

    @Test
    void deleteColumnBoxMarksAndUnmarksTheTask() throws Exception {
        clickOn(((javafx.scene.control.TreeTableCell<?, ?>) cell("Book meeting room", "Delete")).getGraphic());
        assertTrue(task("Book meeting room").getToBeDeleted());
        assertTrue(marked("Book meeting room", "to-be-deleted-row"));
        clickOn(((javafx.scene.control.TreeTableCell<?, ?>) cell("Book meeting room", "Delete")).getGraphic());
        assertFalse(task("Book meeting room").getToBeDeleted());

        clickOn("#showdeletedCB");
        // A task already deleted shows a disabled box, and a list row shows none.
        assertTrue(((javafx.scene.control.TreeTableCell<?, ?>) cell("Removed errand", "Delete")).getGraphic().isDisabled());
        assertEquals(null, ((javafx.scene.control.TreeTableCell<?, ?>) cell("[Home]", "Delete")).getGraphic());
    }

    @Test
    void undeleteButtonNagsWhenUnlicensedThenMarksTheTaskToBeRestored() throws Exception {
        clickOn("#showdeletedCB");
        select("Removed errand");
        clickOn("#unDeleteTasks");
        // With the user status cleared before each test, Undelete first shows the nag.
        assertEquals("Free Version", ((javafx.stage.Stage) dialogWindow()).getTitle());
        // The nag's OK stays disabled until its countdown ends.
        passNag();
        assertTrue(task("Removed errand").getToBeRestored());
        assertTrue(marked("Removed errand", "to-be-restored-row"));
    }

    @Test
    void undeleteMenuRestoresWhenLicensed() throws Exception {
        // An Active status skips the nag, so no dialog appears.
        Settings.setUserStatus("Active");
        clickOn("#showdeletedCB");
        select("Removed errand");
        menu("Edit", "Undelete");
        assertTrue(task("Removed errand").getToBeRestored());
        assertEquals(null, dialogWindow());
    }
}
