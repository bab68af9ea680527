package valvovo;

import valvovo.view.TaskUIController;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Same pattern as NotesTextCell for the task title, except that Tab moves to the Notes cell and
 * starting an edit focuses the field.
 */
public class TitleTextCell extends TreeTableCell<GTask, String> {

	private final TextField titleField = new TextField();
	private boolean lock = false;

	public TitleTextCell() {

		titleField.setMaxWidth(Integer.MAX_VALUE);

		// Handle focus changes to apply changes and refresh paint
		titleField.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue,
					Boolean newPropertyValue) {
				if (!newPropertyValue) { // Focus lost
					if (getTreeTableRow().getItem() != null) {
						// A null title counts as "", so null against an empty field is not a
						// change and does not repaint.
						String oldValue = getTreeTableRow().getItem().getTaskTitle() == null ? ""
								: getTreeTableRow().getItem().getTaskTitle();
						String newValue = titleField.getText() == null ? "" : titleField.getText();

						// Only repaint if value has changed
						if (!oldValue.equals(newValue)) {
							TaskUIController.refreshPaint(getTreeTableView());
						}

						// Stored on every focus loss, changed or not.
						getTreeTableRow().getItem().setTaskTitle(titleField.getText());
						applyCurrentThemeStyling();
					}
				}
			}
		});

		// Handle keyboard events
		titleField.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			// A field in a row without a task has nothing to store.
			if (getTreeTableRow().getItem() == null) {
				return;
			}
			if (event.getCode() == KeyCode.ENTER) {
				// Stored before focus moves, so the following focus-lost listener sees no change
				// and the repaint happens here once.
				getTreeTableRow().getItem().setTaskTitle(titleField.getText());
				event.consume();
				getTreeTableView().requestFocus();
				TaskUIController.refreshPaint(getTreeTableView());
				applyCurrentThemeStyling();
			} else if (event.getCode() == KeyCode.TAB) {
				// Tab is not consumed; the title is stored and the move to Notes is queued to run
				// after this key event is handled.
				lock = true;
				getTreeTableRow().getItem().setTaskTitle(titleField.getText());

				int rowIndex = getTreeTableView().getRow(getTreeTableRow().getTreeItem());
				ObservableList<TreeTableColumn<GTask, ?>> columns = getTreeTableView().getColumns();

				for (TreeTableColumn<GTask, ?> column : columns) {
					// Matched by exact header text; with no column titled "Notes", Tab only stores
					// the title.
					if (column.getText().equals("Notes")) {
						// Move selection and focus to the Notes cell of this row later on the FX thread
						Platform.runLater(() -> {
							getTreeTableView().getSelectionModel().select(rowIndex, column);
							getTreeTableView().getFocusModel().focus(rowIndex, column);
							applyCurrentThemeStyling();
						});
						break;
					}
				}

			} else if (event.getCode() == KeyCode.ESCAPE) {
				// Moving focus to the table fires the focus-lost listener, which stores the
				// field's current text.
				getTreeTableView().requestFocus();
				getTreeTableRow().getItem().setTaskTitle(getTreeTableRow().getItem().getTaskTitle());
			}
		});

		setGraphic(titleField);

		// Apply theme styling on creation
		applyCurrentThemeStyling();
	}

	// Apply styles based on current theme
	private void applyCurrentThemeStyling() {
		boolean isDarkMode = false;

		// Check if dark mode is applied
		if (getTreeTableView() != null && getTreeTableView().getScene() != null) {
			isDarkMode = getTreeTableView().getScene().getStylesheets().stream()
					.anyMatch(style -> style.contains("dark-mode.css"));
		}

		// Apply appropriate styling based on theme
		if (isDarkMode) {
			titleField.setStyle("-fx-background-color: #383838 !important; " + "-fx-text-fill: #E0E0E0 !important; "
					+ "-fx-border-color: #5A5A5A !important;");
		} else {
			titleField.setStyle("-fx-background-color: white !important; " + "-fx-text-fill: black !important; "
					+ "-fx-border-color: #BDBDBD !important;");
		}
	}

	@Override
	public void startEdit() {
		if (getTreeTableRow() != null && !getTreeTableRow().isEditable()) {
			return;
		}

		super.startEdit();

		// Get row index and select the row
		int rowIndex = getTreeTableView().getRow(getTreeTableRow().getTreeItem());
		getTreeTableView().getSelectionModel().select(rowIndex);

		// Apply theme styling on start edit
		applyCurrentThemeStyling();

		// Focus the text field
		repeatFocus();
	}

	// Focus and select the text field's content on the FX thread if it is not focused yet
	private void repeatFocus() {
		// Deferred so it runs after startEdit returns; the check keeps a field that already has
		// focus, such as one just clicked, from having its text reselected.
		Platform.runLater(() -> {
			if (!titleField.isFocused()) {
				titleField.requestFocus();
				titleField.selectAll();
			}
		});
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
				titleField.setVisible(false);
			} else {
				titleField.setVisible(true);
			}

			// Set disability based on deletion state
			if (getTreeTableRow().getItem().getToBeDeleted() == true
					|| getTreeTableRow().getItem().getIsDeleted() == true) {
				// Deleted or to-be-deleted rows disable the field.
				titleField.setDisable(true);
			} else {
				titleField.setDisable(false);
			}

			titleField.setText(item);

			// Apply theme styling when updating
			applyCurrentThemeStyling();
		} else {
			titleField.setVisible(true);
			titleField.setDisable(false);
			titleField.setText(null);
		}
	}
}
