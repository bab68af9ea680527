package valvovo;

import valvovo.view.TaskUIController;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeTableCell;

/**
 * Cell of the Delete column. Same pattern as TitleTextCell: one CheckBox as the graphic, showing
 * the task's to-be-deleted flag, and ticking or unticking it marks the task and repaints the rows.
 * List rows show no box; tasks already deleted show it disabled.
 */
public class CheckboxCellFactory extends TreeTableCell<GTask, Boolean> {

	/**
	 * One box per cell for its whole life; updateItem only re-points it at whichever row the cell
	 * now shows.
	 */
	private final CheckBox checkBox = new CheckBox();

	public CheckboxCellFactory() {
		checkBox.setOnAction(event -> {
			// A reused cell can sit in a row with no task, and then a click changes nothing.
			if (getTreeTableRow().getItem() != null) {
				getTreeTableRow().getItem().setToBeDeleted(checkBox.isSelected());
				TaskUIController.refreshPaint(getTreeTableView());
			}
		});
	}

	@Override
	protected void updateItem(Boolean item, boolean empty) {
		super.updateItem(item, empty);

		if (empty || getTreeTableRow().getItem() == null || getTreeTableRow().getItem().isListName()) {
			setGraphic(null);
		} else {
			// A null value shows unticked. setSelected fires no action, so repainting a row never
			// marks its task.
			checkBox.setSelected(item != null && item);
			checkBox.setDisable(getTreeTableRow().getItem().getIsDeleted());
			setGraphic(checkBox);
		}
	}
}
