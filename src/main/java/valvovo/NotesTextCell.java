package valvovo;

import valvovo.view.TaskUIController;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Cell that keeps one TextField as its graphic at all times and writes edits straight into the
 * row's GTask notes, not through commitEdit.
 */
public class NotesTextCell extends TreeTableCell<GTask, String> {

    private final TextField notesField = new TextField();

    public NotesTextCell() {

    	// Lets the field stretch to the full cell width.
    	notesField.setMaxWidth(Integer.MAX_VALUE);
        
        // Handle focus changes to apply changes and refresh paint
        notesField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable,
                                Boolean oldPropertyValue, Boolean newPropertyValue) {
                if (!newPropertyValue) { // Focus lost
                    if (getTreeTableRow().getItem() != null) {
                        // A null note counts as "", so a null model value against an empty field
                        // is not a change and does not repaint.
                        String oldValue = getTreeTableRow().getItem().getNotes() == null ?
                            "" : getTreeTableRow().getItem().getNotes();
                        String newValue = notesField.getText() == null ? "" : notesField.getText();
                        
                        // Only repaint if value has changed
                        if (!oldValue.equals(newValue)) {
                            TaskUIController.refreshPaint(getTreeTableView());
                        }
                        
                        // Stored on every focus loss, changed or not, so the model holds the
                        // field's text once focus leaves it.
                        getTreeTableRow().getItem().setNotes(notesField.getText());
                        applyCurrentThemeStyling();
                    }
                }
            }
        });

        // Handle keyboard events
        notesField.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // A field in a row without a task has nothing to store.
            if (getTreeTableRow().getItem() == null) {
                return;
            }
            if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) {
                // The note is stored before focus moves, so the focus-lost listener that follows
                // finds no difference and the repaint happens here once.
                getTreeTableRow().getItem().setNotes(notesField.getText());
                // Consumed so the TextField and default focus traversal never act on Enter or Tab.
                event.consume();
                getTreeTableView().requestFocus();
                TaskUIController.refreshPaint(getTreeTableView());
                applyCurrentThemeStyling();
            } else if (event.getCode() == KeyCode.ESCAPE) {
                // Moving focus to the table fires the focus-lost listener, which stores whatever
                // text the field holds.
                getTreeTableView().requestFocus();
                getTreeTableRow().getItem().setNotes(getTreeTableRow().getItem().getNotes());
            }
        });

        setGraphic(notesField);
        
        // Apply theme styling on creation
        applyCurrentThemeStyling();
    }

    // Apply styles based on current theme
    private void applyCurrentThemeStyling() {
        // Until the cell sits in a view that has a scene, the light style applies.
        boolean isDarkMode = false;
        
        // Check if dark mode is applied
        if (getTreeTableView() != null && getTreeTableView().getScene() != null) {
            // Dark mode means any scene stylesheet URL containing "dark-mode.css".
            isDarkMode = getTreeTableView().getScene().getStylesheets().stream()
                    .anyMatch(style -> style.contains("dark-mode.css"));
        }
        
        // Apply appropriate styling based on theme
        if (isDarkMode) {
            notesField.setStyle("-fx-background-color: #383838 !important; " +
                           "-fx-text-fill: #E0E0E0 !important; " +
                           "-fx-border-color: #5A5A5A !important;");
        } else {
            notesField.setStyle("-fx-background-color: white !important; " +
                           "-fx-text-fill: black !important; " +
                           "-fx-border-color: #BDBDBD !important;");
        }
    }
    
    @Override
    public void startEdit() {
        // Rows marked non-editable never enter edit mode.
        if (getTreeTableRow() != null && !getTreeTableRow().isEditable()) return;
        super.startEdit();
        
        // Get row index and select the row
        int rowIndex = getTreeTableView().getRow(getTreeTableRow().getTreeItem());
        getTreeTableView().getSelectionModel().select(rowIndex);
        
        // Apply theme styling on start edit
        applyCurrentThemeStyling();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        
        // Empty cells and rows without an item get an empty, enabled field, as at the start.
        if (!empty && getTreeTableRow().getItem() != null) {
            // Set visibility based on isListName
            if (getTreeTableRow().getItem().isListName()) {
                // List-name rows show no field.
                notesField.setVisible(false);
            } else {
                notesField.setVisible(true);
            }
            
            // Set disability based on deletion state
            if (getTreeTableRow().getItem().getToBeDeleted() == true || 
                getTreeTableRow().getItem().getIsDeleted() == true) {
                // Rows marked for deletion or already deleted show the note but block input.
                notesField.setDisable(true);
            } else {
                notesField.setDisable(false);
            }
            
            notesField.setText(item);
            
            // Apply theme styling when updating
            applyCurrentThemeStyling();
        } else {
            notesField.setVisible(true);
            notesField.setDisable(false);
            notesField.setText(null);
        }
    }
}
