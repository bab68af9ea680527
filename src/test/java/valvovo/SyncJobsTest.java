/*
 * Exercises sending local changes to the stub server, by the toolbar button and by the File menu,
 * and reloading from it. Each test changes the table, syncs, then reads the server's maps through
 * listTasks and inList and checks that the local task is clean. The window root is disabled while
 * a sync runs, so sync waits for it to be enabled again as the sign that the sync has ended.
 */
package valvovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Jobs 9 and 10: sync every kind of change to the stand-in, and reload. */
class SyncJobsTest extends AppTestBase {

    void sync() throws Exception {
        clickOn("#synctogoogle");
        waitUntil(() -> !stage().getScene().getRoot().isDisabled());
    }

    /**
     * Finds the list by title, then returns that list's task map keyed by task id; throws if no
     * list has the title.
     */
    Map<String, JSONObject> listTasks(String listTitle) {
        String id = stub.tasksApi.lists.values().stream().filter(l -> listTitle.equals(l.getString("title")))
                .findFirst().orElseThrow().getString("id");
        return stub.tasksApi.tasks.get(id);
    }

    JSONObject inList(String listTitle, String title) {
        return listTasks(listTitle).values().stream().filter(t -> title.equals(t.getString("title"))).findFirst().orElseThrow();
    }

    @Test
    void syncSendsAnEditWithTheWindowDisabledMeanwhile() throws Exception {
        TextField title = (TextField) ((javafx.scene.control.TreeTableCell<?, ?>) cell("Write report", "Title")).getGraphic();
        clickOn(title).push(KeyCode.END).write(" now").write("\n");
        // Holding the stub's lock makes the sync block on its first request, so the disabled
        // window can be seen before the sync finishes.
        synchronized (stub.tasksApi) {
            clickOn("#synctogoogle");
            assertTrue(stage().getScene().getRoot().isDisabled());
        }
        waitUntil(() -> !stage().getScene().getRoot().isDisabled());
        assertEquals("Write report now", stored("Write report now").getString("title"));
        // The id stays work1: an edited task is updated in place, not inserted again.
        assertEquals("work1", stored("Write report now").getString("id"));
        assertFalse(task("Write report now").isDirty());
    }

    @Test
    void westOfUtcALoadedDueDateKeepsItsDayAndAnEditedTaskSyncsIt() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // Bogota is UTC-5, so a due date stored as 2027-01-15T00:00Z is 19:00 on 14 January
        // locally, yet the task must read as the 15th; the old default zone is restored in finally
        // so later tests are not affected.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/Bogota"));
        try {
            restart();
            assertEquals(java.time.LocalDate.of(2027, 1, 15), EditJobsTest.day(task("Paint the fence").getDuedate()));
            assertFalse(task("Paint the fence").isDirty());
            TextField title = (TextField) ((javafx.scene.control.TreeTableCell<?, ?>) cell("Paint the fence", "Title")).getGraphic();
            clickOn(title).push(KeyCode.END).write(" white").write("\n");
            sync();
            assertEquals("2027-01-15T00:00:00.000Z", stored("Paint the fence white").getString("due"));
            assertFalse(task("Paint the fence white").isDirty());
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    void syncToGoogleMenuCreatesANewParentBeforeItsNewChild() throws Exception {
        clickOn("#addTask").write("New parent").write("\n");
        select("New parent");
        clickOn("#addTask").write("New child").write("\n");
        menu("File", "Sync To Google");
        waitUntil(() -> stored("New child") != null);

        JSONObject parent = stored("New parent");
        // The child's parent on the server is the id the server gave the parent, so the parent has
        // to be inserted first and its new id passed on.
        assertEquals(parent.getString("id"), stored("New child").getString("parent"));
        assertTrue(listTasks("Home").containsKey(parent.getString("id")));
        assertEquals(parent.getString("id"), task("New parent").getTaskId());
        assertFalse(loaded("New child").getToBeCreated());
    }

    @Test
    void syncDeletesDropsNewDeletedTasksAndRestoresDeletedAndHiddenTasks() throws Exception {
        Settings.setUserStatus("Active");
        clickOn("#showdeletedCB").clickOn("#showhiddenCB").clickOn("#showcompletedCB");
        clickOn("#addTask").write("Throwaway").write("\n");
        select("Throwaway", "Paint the fence", "Book meeting room");
        clickOn("#deleteTasks");
        select("Removed errand");
        menu("Edit", "Undelete");
        interact(() -> task("Old chore").setToBeRestored(true));
        sync();

        assertTrue(stored("Book meeting room").getBoolean("deleted"));
        assertEquals(null, stored("Throwaway"), "created and deleted before a sync: never sent");
        assertTrue(stored("Paint the fence").getBoolean("deleted"));
        assertTrue(stored("Buy brushes").getBoolean("deleted"));
        assertFalse(stored("Removed errand").getBoolean("deleted"));
        assertFalse(loaded("Removed errand").getIsDeleted());
        // home4 is the hidden task being restored: that server task is marked deleted and a
        // visible copy is inserted, whose new id the local Old chore then takes.
        assertTrue(listTasks("Home").get("home4").getBoolean("deleted"), "the hidden one is deleted");
        JSONObject copy = listTasks("Home").values().stream().filter(t -> "Old chore".equals(t.getString("title"))
                && !t.optBoolean("deleted")).findFirst().orElseThrow();
        assertFalse(copy.optBoolean("hidden"), "and a visible copy inserted");
        assertEquals(copy.getString("id"), loaded("Old chore").getTaskId(), "which takes the old one's place");
        assertFalse(loaded("Old chore").isDirty());
    }

    @Test
    void syncMovesATaskWithItsChildrenToAnotherList() throws Exception {
        // The pause keeps the two clicks apart, and the second one opens the List cell's combo,
        // where picking Work moves the task.
        clickOn(cell("Paint the fence", "List")).sleep(800).clickOn(cell("Paint the fence", "List"));
        clickOn(lookup(".task-list-combo .combo-box").queryAs(Node.class));
        clickOn(lookup(".list-cell").match((javafx.scene.control.ListCell<String> c) -> "Work".equals(c.getText())).queryAs(Node.class));
        sync();

        // The move is checked as deletion in Home plus insertion in Work: both old ids are marked
        // deleted, the child is inserted under the parent's new id, and the notes come along.
        JSONObject moved = inList("Work", "Paint the fence");
        assertTrue(listTasks("Home").get("home1").getBoolean("deleted"));
        assertTrue(listTasks("Home").get("home2").getBoolean("deleted"));
        assertEquals(moved.getString("id"), inList("Work", "Buy brushes").getString("parent"));
        assertEquals(moved.getString("id"), loaded("Buy brushes").getParentId());
        assertEquals("white paint", moved.getString("notes"));
    }

    @Test
    void syncReparentsADraggedTask() throws Exception {
        drag(cell("Book meeting room", "List"), MouseButton.PRIMARY).moveBy(5, -10).moveTo(cell("Write report", "List")).moveBy(5, 0).release(MouseButton.PRIMARY);
        sync();
        assertEquals("work1", stored("Book meeting room").getString("parent"));
        assertFalse(task("Book meeting room").isDirty());
    }

    @Test
    void syncFailureShowsConnectionError() throws Exception {
        // Clicking the Delete cell's graphic leaves a change to send, so the sync actually
        // contacts the stopped server.
        clickOn(((javafx.scene.control.TreeTableCell<?, ?>) cell("Write report", "Delete")).getGraphic());
        stub.stop();
        clickOn("#synctogoogle");
        assertEquals("Connection Error", ((javafx.stage.Stage) dialog().getScene().getWindow()).getTitle());
        answer("OK");
        assertFalse(stage().getScene().getRoot().isDisabled());
    }

    @Test
    void reloadTasksDownloadsEverythingAgainAndKeepsTheWindow() throws Exception {
        // Changes the title on the server only; the reload must bring it in, and the reloaded task
        // is not dirty.
        stub.tasksApi.findTask("Write report").put("title", "Write the report");
        menu("File", "Reload Tasks");
        waitUntil(() -> rows().contains("Write the report"));
        assertTrue(stage().isShowing());
        assertFalse(task("Write the report").isDirty());
    }
}
