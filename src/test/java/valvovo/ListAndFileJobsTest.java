/*
 * Runs the File menu jobs on the live window and checks each outcome both in the stub server's
 * maps and in the table or the toolkit's data. The jobs are creating, renaming and deleting task
 * lists; exporting a CSV and reading it back; reading a hand-written CSV with a short row; and
 * importing a Takeout JSON file. Delete List and the Takeout import run unlicensed and get past
 * the nag first.
 */
package valvovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 11 to 13: task lists, CSV export and import, Takeout JSON import. */
class ListAndFileJobsTest extends AppTestBase {

    /**
     * Reads the stub server's list map directly, so the answer reflects what reached the server,
     * not what the window shows; any list whose title matches exactly counts.
     */
    boolean storedList(String title) {
        return stub.tasksApi.lists.values().stream().anyMatch(l -> title.equals(l.getString("title")));
    }

    @Test
    void newTaskListIsCreatedOnTheServerAndInTheTable() throws Exception {
        menu("File", "New Task List");
        answerWith("Errands");
        assertTrue(storedList("Errands"));
        assertEquals("[Errands]", rows().get(0));
        assertTrue(toolkit().taskListMap.containsKey("Errands"));

        // With the server stopped the insert fails; the test only requires that no exception
        // reached the FX thread.
        stub.stop();
        menu("File", "New Task List");
        answerWith("Spares");
        assertEquals(List.of(), fxErrors, "a failed insert makes no list");
    }

    @Test
    void renameListRenamesOnTheServerAndEveryTaskOfIt() throws Exception {
        Settings.setUserStatus("Active");
        select("[Work]");
        menu("File", "Rename List");
        answerWith("Office");
        assertTrue(storedList("Office"));
        assertFalse(storedList("Work"));
        // Every task of the list takes the new name and is left clean, so the rename needs no
        // later sync.
        assertEquals("Office", task("Write report").getParentListName());
        assertFalse(task("Write report").isDirty());
        doubleClickOn(cell("Write report", "List"));
        assertEquals(List.of("Home", "Office"), lookup(".task-list-combo .combo-box").queryComboBox().getItems());
        // Toggling show-completed rebuilds the tree, proving the header takes the new name from
        // the data and not just from the edited row.
        clickOn("#showcompletedCB");
        assertTrue(rows().contains("[Office]"), "header keeps the new name when rebuilt");

        stub.stop();
        select("[Office]");
        menu("File", "Rename List");
        answerWith("Desk");
        assertEquals(List.of(), fxErrors, "a failed rename changes nothing");
        assertTrue(toolkit().taskListMap.containsKey("Office"));
    }

    @Test
    void deleteListNagsWhenUnlicensedThenAsksAndDeletes() throws Exception {
        select("[Work]");
        menu("File", "Delete List");
        passNag();
        assertEquals("Are you sure want to delete Work and all its Tasks?", dialog().getHeaderText());
        answer("Delete");
        assertFalse(storedList("Work"));
        assertEquals(List.of("[Home]", "Paint the fence"), rows());
    }

    File exportAsLicensed() throws Exception {
        Settings.setUserStatus("Active");
        File file = homeFile("tasks.csv");
        menu("File", "Export CSV...");
        chooseFile(file);
        waitUntil(file::exists);
        return file;
    }

    @Test
    void exportWritesTheHeaderAndOneRowPerTaskInTableOrder() throws Exception {
        File file = exportAsLicensed();
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals("List Name, TaskId, Task Title, Notes, Status, Unix Date, Date, Completed Date, Parent TaskId", lines.get(0));
        // The header plus four rows: every open task, subtask included, but none of the closed
        // tasks the table hides.
        assertEquals(5, lines.size());
        // TaskId holds the String.hashCode of the server id, so home1 becomes a signed int; the
        // child row ends with the same number as its Parent TaskId, which is what links the two
        // when the file is read back.
        assertTrue(lines.get(1).startsWith("\"Home\",\"" + "home1".hashCode() + "\",\"Paint the fence\",\"white paint\",\"needsAction\""));
        assertTrue(lines.get(2).matches("\"Home\",\"[-0-9]+\",\"Buy brushes\",.*,\"" + "home1".hashCode() + "\""));
        assertTrue(lines.get(3).contains("\"Write report\""));
        assertTrue(lines.get(4).contains("\"Book meeting room\""));
    }

    @Test
    void importReadsAnExportBackAsNewTasks() throws Exception {
        File file = exportAsLicensed();
        menu("File", "Import CSV...");
        chooseFile(file);
        // Importing adds copies beside the loaded tasks, so success shows as two rows titled Paint
        // the fence.
        waitUntil(() -> rows().stream().filter("Paint the fence"::equals).count() == 2);

        GTask imported = toolkit().gTasks.stream().filter(t -> t.getToBeCreated() && "Paint the fence".equals(t.getTaskTitle())).findFirst().orElseThrow();
        assertEquals("white paint", imported.getNotes());
        assertEquals(toolkit().taskListMap.get("Home"), imported.getParentListId());
        assertEquals(loaded("Paint the fence").getDuedate(), imported.getDuedate());
        GTask child = toolkit().gTasks.stream().filter(t -> t.getToBeCreated() && "Buy brushes".equals(t.getTaskTitle())).findFirst().orElseThrow();
        // The child points at the imported parent's new local id, not at the hashed number in the
        // file.
        assertEquals(imported.getTaskId(), child.getParentId());
        // Exactly four tasks await creation, one per data row, so none of the loaded tasks was
        // marked.
        assertEquals(4, toolkit().gTasks.stream().filter(GTask::getToBeCreated).count());
    }

    @Test
    void importOffersToCreateAMissingListAndStopsAtARowWithoutNineColumns() throws Exception {
        Settings.setUserStatus("Active");
        File file = homeFile("garden.csv");
        // Row one has nine columns and names a list that does not exist; row two has only three,
        // so the import must handle row one and then stop.
        Files.writeString(file.toPath(), "\"Garden\",\"\",\"Plant tulips\",\"\",\"\",\"\",\"\",\"\",\"\"\r\n\"Work\",\"x\",\"Short row\"\r\n");
        menu("File", "Import CSV...");
        chooseFile(file);
        // The prompt for the missing list comes before the column check of row two, and OK creates
        // the list on the server.
        assertEquals("You have no Task List Called Garden", dialog().getHeaderText());
        answer("OK");
        assertEquals("Missing Columns", dialog().getHeaderText());
        answer("OK");

        assertTrue(storedList("Garden"));
        waitUntil(() -> rows().contains("Plant tulips"));
        assertEquals("Garden", task("Plant tulips").getParentListName());
        assertFalse(rows().contains("Short row"));
    }

    @Test
    void takeoutImportNagsWhenUnlicensedThenAddsTheTasks() throws Exception {
        File file = homeFile("takeout.json");
        Files.writeString(file.toPath(), "{\"items\":[{\"title\":\"Work\",\"items\":[{\"id\":\"t1\",\"title\":\"From takeout\","
                + "\"status\":\"needsAction\",\"due\":\"2027-03-01T00:00:00.000Z\"},{\"id\":\"t2\",\"title\":\"Its step\","
                + "\"status\":\"needsAction\",\"parent\":\"t1\"}]}]}");
        menu("File", "Import Takeout JSON...");
        passNag();
        chooseFile(file);
        waitUntil(() -> rows().contains("From takeout"));

        assertTrue(task("From takeout").getToBeCreated());
        assertEquals("Work", task("From takeout").getParentListName());
        assertEquals(toolkit().taskListMap.get("Work"), task("From takeout").getParentListId());
        assertEquals("t1", loaded("Its step").getParentId());
    }
}
