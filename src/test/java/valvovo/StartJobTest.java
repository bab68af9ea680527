/*
 * Checks the start-up path: the downloading dialog, then the tree of lists, tasks and subtasks
 * built from the stub server's data, paging through a long list, and the dialogs for an account
 * with no list and for an unreachable server. relaunch restarts the program against other start
 * data, or with null, to reach each case.
 */
package valvovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 1: start, sign in, load; an account with no list; the server down. */
class StartJobTest extends AppTestBase {

    @Test
    void startShowsDownloadingThenEachListWithItsTasksAndSubtasksAndHidesClosedOnes() throws Exception {
        // Holding the stub's lock blocks its synchronized handler, so the download cannot finish
        // while the Downloading dialog is checked; the lock is let go before waiting for the rows.
        synchronized (stub.tasksApi) {
            restartHeld();
            assertEquals("Downloading Your Google Tasks...", dialog().getHeaderText());
        }
        waitUntil(() -> table() != null && !rows().isEmpty());

        assertEquals(List.of("[Home]", "Paint the fence", "[Work]", "Write report", "Book meeting room"), rows());
        interact(() -> table().getTreeItem(1).setExpanded(true));
        assertEquals("- Buy brushes", rows().get(2));
        assertFalse(rows().contains("Fix the door") || rows().contains("Old chore") || rows().contains("Removed errand"));
        assertTrue(stage().isShowing());
        assertTrue(stage().getTitle().startsWith("ValvoVo"));
    }

    /** Restarts the program with the stand-in held, so the download waits. */
    void restartHeld() throws Exception {
        end();
        app = (Main) org.testfx.api.FxToolkit.setupApplication(Main.class);
    }

    @Test
    void startFollowsEveryPageOfTasks() throws Exception {
        JSONArray many = new JSONArray();
        // 45 tasks take three pages of 20 from the stub, so Step 45 shows only if every
        // nextPageToken is followed; 46 rows are the list header plus the 45 tasks.
        for (int i = 1; i <= 45; i++) {
            many.put(new JSONObject().put("title", "Step " + i).put("status", "needsAction"));
        }
        relaunch(new JSONObject().put("items", new JSONArray().put(new JSONObject().put("title", "Long").put("items", many))));
        waitUntil(() -> table() != null && rows().size() == 46);
        assertEquals("Step 45", rows().get(45));
    }

    @Test
    void accountWithNoListShowsNoTasklistsFound() throws Exception {
        relaunch(new JSONObject().put("items", new JSONArray()));
        assertEquals("No Tasklists Found", dialog().getHeaderText());
        answer("OK");
    }

    @Test
    void serverDownShowsUnableToConnect() throws Exception {
        relaunch(null);
        assertEquals("Unable to Connect to GTasks", dialog().getHeaderText());
        answer("OK");
    }
}
