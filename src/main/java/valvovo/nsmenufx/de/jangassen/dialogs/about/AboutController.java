/*
 * Exposes the FXML-injected content VBox to callers through a plain getter.
 */
package valvovo.nsmenufx.de.jangassen.dialogs.about;

import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

public class AboutController {

    @FXML
    public VBox content;

    public VBox getContent() {
        return content;
    }
}
