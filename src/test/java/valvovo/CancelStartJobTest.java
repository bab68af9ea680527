/*
 * Checks that cancelling the first download ends the program with exit status 0. The test starts
 * the program itself while holding the lock of the stub's tasks API object, answers the download
 * dialog with Cancel and the notice with OK, and catches the exit through a security manager
 * instead of letting it end the test run.
 */
package valvovo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

/** Job 1, cancelled: the program says so and ends. It ends the FX toolkit, so it has its own class. */
class CancelStartJobTest extends AppTestBase {

    /**
     * Left empty so nothing is launched before the test takes the lock.
     */
    @Override
    void startApp() {
    }

    /**
     * Only the stub is stopped, because the FX toolkit has already ended with the program.
     */
    @Override
    void stopApp() {
        stub.stop();
    }

    @Test
    @SuppressWarnings("removal")
    void cancelDuringStartSaysSoAndEndsTheProgram() throws Exception {
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
        stub = startStub(new org.json.JSONObject(DATA));
        // Starts at -1 so a run that never reaches exit cannot pass as status 0.
        AtomicInteger exitStatus = new AtomicInteger(-1);
        synchronized (stub.tasksApi) {
            FxToolkit.registerPrimaryStage();
            app = (Main) FxToolkit.setupApplication(Main.class);
            assertEquals("Downloading Your Google Tasks...", dialog().getHeaderText());
            clickOn(button("Cancel"));
            waitUntil(() -> dialogWindow() != null && ((javafx.stage.Stage) dialogWindow()).getTitle().equals("Operation Cancelled"));
            assertEquals("You cancelled Sync\r\nValvoVo will now close", dialog().getHeaderText());
            // checkPermission allows everything, while checkExit records the status and throws, so
            // System.exit never ends the test JVM.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    exitStatus.set(status);
                    throw new SecurityException("exit");
                }
            });
            try {
                clickEndingFx(button("OK"));
                org.testfx.util.WaitForAsyncUtils.waitFor(15, java.util.concurrent.TimeUnit.SECONDS, () -> exitStatus.get() == 0);
            } finally {
                // Removed in finally so later tests run without it even when the wait fails.
                System.setSecurityManager(null);
            }
        }
        assertEquals(0, exitStatus.get());
    }
}
