/*
 * Checks that File, Disconnect deletes the stored credential file under the temporary home and
 * closes the main window; the item is clicked through the AWT robot because its action ends the FX
 * toolkit.
 */
package valvovo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Job 17: Disconnect deletes the stored sign-in and quits. It ends the FX toolkit, so it has its own class. */
class DisconnectJobTest extends AppTestBase {

    /**
     * Only the stub is stopped, since the toolkit is already gone.
     */
    @Override
    void stopApp() {
        stub.stop();
    }

    @Test
    void disconnectDeletesTheStoredSignInAndQuits() throws Exception {
        File token = new File(System.getProperty("user.home"), ".valvovo/tokens/StoredCredential");
        assertTrue(token.exists());
        javafx.stage.Stage window = stage();
        clickOn(lookup(".menu-bar .label").match((javafx.scene.control.Labeled l) -> "File".equals(l.getText())).queryLabeled());
        clickEndingFx(lookup(".context-menu .label").match((javafx.scene.control.Labeled l) -> "Disconnect".equals(l.getText())).queryLabeled());
        // Both conditions are needed: the file going away alone does not show that the program
        // quit.
        org.testfx.util.WaitForAsyncUtils.waitFor(15, java.util.concurrent.TimeUnit.SECONDS, () -> !token.exists() && !window.isShowing());
        assertFalse(token.exists());
    }
}
