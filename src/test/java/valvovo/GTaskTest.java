/*
 * Checks the GTask rules that editing, undo and sync rely on: which changes make a task dirty and
 * what reset brings back. Each test builds tasks the way loaded() here does, from a server Task
 * whose due date is converted to a local date.
 */
package valvovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;

import org.junit.jupiter.api.Test;

/** The rules the edit, undo and sync jobs rest on: what counts as a change, and reset. */
class GTaskTest {

    /**
     * List id L1 and list name Home; a missing due date becomes 0.
     */
    static GTask loaded(Task task) {
        return new GTask("L1", task, "Home", task.getId(), task.getTitle(), task.getNotes(), task.getStatus(), 0L,
                task.getDue() == null ? 0L : GTask.localDueDate(task.getDue()));
    }

    static Task server() {
        return new Task().setId("t1").setTitle("Paint").setStatus("needsAction").setDue(new DateTime("2027-01-15T00:00:00.000Z"));
    }

    @Test
    void aLoadedTaskIsCleanAndEmptyOrMissingTextOrAnotherTimeOfTheSameDayChangeNothing() {
        GTask task = loaded(server());
        assertFalse(task.isDirty());
        // Empty notes count the same as the missing notes of the server task.
        task.setNotes("");
        // One hour later (3,600,000 ms) on the same day is not a change.
        task.setDuedate(task.getDuedate() + 3600_000);
        assertFalse(task.isDirty());
        // A task made with no arguments counts as to be created, so it is dirty.
        assertTrue(new GTask().isDirty(), "a new task is to be created");
    }

    @Test
    void eachEditedFieldAndEachMarkMakesTheTaskDirty() {
        GTask task = loaded(server());
        task.setTaskTitle("Paint it");
        assertTrue(task.isDirty());

        task = loaded(server());
        // 86,400,000 ms moves the date to the next day, which is a change.
        task.setDuedate(task.getDuedate() + 86_400_000);
        assertTrue(task.isDirty(), "another day");

        task = loaded(server());
        task.setTaskStatus("completed");
        assertTrue(task.isDirty());

        task = loaded(server());
        task.setParentListName("Work");
        assertTrue(task.isDirty());

        task = loaded(server());
        task.setParentId("t0");
        assertTrue(task.isDirty());

        task = loaded(server());
        task.setToBeDeleted(true);
        assertTrue(task.isDirty());

        task = loaded(server());
        task.setToBeRestored(true);
        assertTrue(task.isDirty());
    }

    @Test
    void resetBringsBackTheLoadedValuesAndClearsTheMarks() {
        GTask task = loaded(server());
        task.setTaskTitle("Paint it");
        task.setNotes("blue");
        task.setDuedate(0L);
        task.setTaskStatus("completed");
        task.setParentListName("Work");
        // The list id changes too, so reset must bring back L1 alongside Home.
        task.setParentListId("L2");
        task.setParentId("t0");
        task.setToBeDeleted(true);

        task.reset();
        assertEquals("Paint", task.getTaskTitle());
        // The server task had no notes, so reset gives null back, not an empty string.
        assertEquals(null, task.getNotes());
        assertEquals(loaded(server()).getDuedate(), task.getDuedate());
        assertEquals("needsAction", task.getTaskStatus());
        assertEquals("Home", task.getParentListName());
        assertEquals("L1", task.getParentListId());
        assertEquals(null, task.getParentId());
        assertFalse(task.getToBeDeleted());
        assertFalse(task.isDirty());

        GTask untitled = loaded(new Task().setId("t2").setStatus("needsAction"));
        untitled.reset();
        // The row starts with the list name, then the hash of the id ("t2".hashCode() is 116 * 31
        // + 50 = 3646), then an empty title and empty notes.
        assertTrue(untitled.toCSVString().startsWith("\"Home\",\"" + "t2".hashCode() + "\",\"\",\"\","), "no title exports empty");
    }
}
