/*
 * Shows and edits a task's due date, held as epoch milliseconds, inside a tree-table cell. At rest
 * the cell shows the date as text in a pattern chosen from the default locale. A primary
 * double-click on an editable task row starts an edit, puts a DatePicker in the cell and tries to
 * open its calendar: first a direct show, then a synthetic arrow-button click, and on an exception
 * a popup from a fresh skin, then a hand-built calendar window. Every route ends in commitEdit or
 * cancelEdit, which write the task's date, restore the text and repaint the table when the
 * calendar day changed.
 */
package valvovo;

import valvovo.view.TaskUIController;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.skin.DatePickerSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * The text and the editor always read the due date from the row's GTask, not from the cell's Long
 * item.
 */
public class DatePickerCell<S, T> extends TreeTableCell<GTask, Long> {

    private DatePicker datePicker;
    private HBox editorBox;
    private ObservableList<GTask> taskData;
    /**
     * Built from the same pattern as dateFormatter, so the cell text and the picker's text field
     * show dates the same way.
     */
    private SimpleDateFormat sdf;
    private String sdfString;
    private final DateTimeFormatter dateFormatter;
    /**
     * While true, updateItem keeps the editor in the cell instead of the text; commitEdit and
     * cancelEdit reset it.
     */
    private boolean showingPicker = false; // Flag pour savoir si le sélecteur est affiché
    /**
     * True while the task's own date is loaded into the picker, so the value listener does not
     * take that load for a date the user picked.
     */
    private boolean loadingValue = false;

    public DatePickerCell(ObservableList<GTask> listTasks) {
        this.taskData = listTasks;

        // A default locale whose country is US gives MM/dd/yyyy, so the fifth of March reads
        // 03/05/yyyy; any other country, an empty one included, gives dd/MM/yyyy and reads
        // 05/03/yyyy.
        Locale locale = Locale.getDefault();
        // Choose the date format depending on the locale
        if (locale.getCountry().equals("US")) {
            sdfString = "MM/dd/yyyy";
        } else {
            sdfString = "dd/MM/yyyy";
        }

        dateFormatter = DateTimeFormatter.ofPattern(sdfString);
        sdf = new SimpleDateFormat(sdfString);

        // One editor is built per cell and reused for every row the cell later shows.
        createDateEditor();

        setContentDisplay(ContentDisplay.TEXT_ONLY);

        // Filtrage des clics pour gérer le double-clic
        this.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            // The filter runs before the cell's own handlers, and consuming the click keeps it
            // from travelling further. Rows that are list names or marked deleted, or to be
            // deleted, never open the editor.
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && !isEditing() && isEditable() && !isEmpty()) {
                GTask row = getTreeTableRow().getItem();
                if (row != null && !row.isListName() && !row.getIsDeleted() && !row.getToBeDeleted()) {
                    handleDoubleClick();
                    event.consume();
                }
            }
        });
    }

    private void createDateEditor() {
        datePicker = new DatePicker();
        datePicker.setPromptText(sdfString);
        datePicker.setPrefWidth(110);
        datePicker.setEditable(true);

        // Convertisseur pour le format de date
        datePicker.setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate date) {
                if (date != null) {
                    return dateFormatter.format(date);
                } else {
                    return "";
                }
            }

            @Override
            public LocalDate fromString(String string) {
                // Empty or unparsable text maps to null rather than throwing.
                if (string != null && !string.isEmpty()) {
                    try {
                        return LocalDate.parse(string, dateFormatter);
                    } catch (Exception e) {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        });

        // Every value change made while editing is committed at once, so picking a date ends the
        // edit. A null value clears the due date. Loading the task's own date commits nothing.
        datePicker.valueProperty().addListener((obs, oldValue, newValue) -> {
            // Set only by showEditor and updateItem while they load the task's date.
            if (loadingValue) {
                return;
            }
            if (newValue != null && isEditing()) {
                // Convertir LocalDate en Long
                java.util.Calendar cal = java.util.Calendar.getInstance();
                // The Calendar starts at the current instant and only its date fields are set, so
                // the stored millis carry the current time of day; commitEdit compares only the
                // day, so that time alone never counts as a change.
                cal.set(newValue.getYear(), newValue.getMonthValue() - 1, newValue.getDayOfMonth());
				commitEdit(cal.getTimeInMillis());
            } else if (newValue == null && isEditing()) {
                commitEdit(null);
            }
        });

        // Listener sur le focus
        datePicker.focusedProperty().addListener((obs, oldVal, newVal) -> {
            // Acts only on a focused-to-unfocused change during an edit, so tabbing or clicking
            // away keeps the shown date, or clears it when the picker is empty. Any exception
            // cancels the edit instead.
            if (oldVal && !newVal && isEditing()) {
                // Le DatePicker perd le focus
                try {
                    // Valider la valeur courante
                    LocalDate value = datePicker.getValue();
                    if (value != null) {
                        java.util.Calendar cal = java.util.Calendar.getInstance();
                        cal.set(value.getYear(), value.getMonthValue() - 1, value.getDayOfMonth());
                        commitEdit(cal.getTimeInMillis());
                    } else {
                        // Valeur nulle, effacer la date
                        commitEdit(null);
                    }
                } catch (Exception e) {
                    // En cas d'erreur, annuler l'édition
                    cancelEdit();
                }
            }
        });

        // Gérer la touche Escape pour annuler
        datePicker.setOnKeyPressed(event -> {
            // Escape cancels and is consumed so it goes no further.
            if (event.getCode() == KeyCode.ESCAPE) {
                cancelEdit();
                event.consume();
            }
        });

        editorBox = new HBox();
        editorBox.getChildren().add(datePicker);
        HBox.setHgrow(datePicker, Priority.ALWAYS);
        editorBox.setAlignment(Pos.CENTER_LEFT);
    }

    /**
     * Force l'ouverture du sélecteur de date du DatePicker
     */
    private void forceShowDatePicker() {
        // Nothing is done if the calendar is already open.
        if (!datePicker.isShowing()) {
            // Deferred to a later pulse, after the editor has been placed in the cell.
            Platform.runLater(() -> {
                try {
                    // Technique 1: essayer d'afficher directement
                    datePicker.show();

                    // If show() returned with the popup still closed, a primary click marked as
                    // synthesized is fired at the arrow button. Only an exception leads on to the
                    // skin popup.
                    if (!datePicker.isShowing()) {
                        // Technique 2: simuler un clic sur le bouton de flèche
                        Node button = findDatePickerButton(datePicker);
                        if (button != null) {
                            // Déclencher un événement de souris synthétique
                            MouseEvent mouseEvent = new MouseEvent(
                                MouseEvent.MOUSE_CLICKED,
                                0, 0, 0, 0, // coords
                                MouseButton.PRIMARY, 1, // button, clickCount
                                false, false, false, false, // modifiers
                                true, false, false, // primary, middle, secondary
                                true, false, false, // synthesized, popupTrigger, still 
                                null // pickResult
                            );
                            button.fireEvent(mouseEvent);
                        }
                    }
                } catch (Exception e) {
                    // Technique 3: afficher le contenu du skin dans un popup
                    showDatePickerPopupFromSkin();
                }
            });
        }
    }

    /**
     * Recherche le bouton de la flèche dans le DatePicker
     */
    private Node findDatePickerButton(DatePicker datePicker) {
        // Rechercher le bouton de flèche dans l'arbre de nœuds
        for (Node node : datePicker.lookupAll(".arrow-button")) {
            // Returns the first node with the arrow-button style class in lookupAll's order, or
            // null when none exists yet.
            return node;
        }
        return null;
    }

    /**
     * Affiche le contenu popup d'un nouveau DatePickerSkin dans un Popup manuel
     */
    private void showDatePickerPopupFromSkin() {
        // A new skin on the same picker supplies the calendar content, shown in a plain Popup. If
        // anything throws, the hand-built calendar window is used instead.
        try {
            // Créer le skin de DatePicker qui contient la logique d'affichage
            DatePickerSkin skin = new DatePickerSkin(datePicker);

            // Obtenir le contenu du popup
            Node popupContent = skin.getPopupContent();

            if (popupContent != null) {
                // Créer manuellement un Popup
                Popup popup = new Popup();
                popup.getContent().add(popupContent);

                // Position du popup par rapport à la cellule
                Window window = getScene().getWindow();
                // The screen position is the window's position plus the cell's top-left in scene
                // coordinates.
                popup.show(window,
                        window.getX() + localToScene(getBoundsInLocal()).getMinX(),
                        window.getY() + localToScene(getBoundsInLocal()).getMinY());
            }
        } catch (Exception ex) {
            // En dernier recours, créer un popup simple manuellement
            showCustomCalendarPopup();
        }
    }

    private void handleDoubleClick() {
        // Le double-clic déclenche l'édition
        if (!isEditing()) {
            startEdit();

            // Force l'ouverture du sélecteur
            forceShowDatePicker();
        }
    }

    /**
     * Swaps the text for the editor and loads the task's date into the picker.
     */
    private void showEditor() {
        setText(null);
        setGraphic(editorBox);
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        GTask item = getTreeTableRow().getItem();
        // Raised around setValue so the value listener does not commit the loaded date. A null or
        // non-positive due date loads as an empty picker.
        loadingValue = true;
        if (item != null && item.getDuedate() != null && item.getDuedate() > 0) {
            // Convertir Long en LocalDate
            java.util.Calendar cal = java.util.Calendar.getInstance();
            // Read in the default time zone; Calendar months start at 0, so month index 2 becomes
            // LocalDate month 3.
            cal.setTimeInMillis(item.getDuedate());
            LocalDate date = LocalDate.of(
                cal.get(java.util.Calendar.YEAR),
                cal.get(java.util.Calendar.MONTH) + 1,
                cal.get(java.util.Calendar.DAY_OF_MONTH)
            );
            datePicker.setValue(date);
        } else {
            datePicker.setValue(null);
        }
        loadingValue = false;
    }

    /**
     * Montre un popup de calendrier personnalisé comme solution de secours
     */
    private void showCustomCalendarPopup() {
        // Without a task on the row no window is opened.
        if (getTreeTableRow() == null || getTreeTableRow().getItem() == null) return;

        GTask item = getTreeTableRow().getItem();
        // Starts at the current date, or at the task's due date when it has one. The navigation
        // buttons move this shared calendar and the grid is rebuilt from it.
        java.util.Calendar currentCalendar = java.util.Calendar.getInstance();

        if (item.getDuedate() != null && item.getDuedate() > 0) {
            currentCalendar.setTimeInMillis(item.getDuedate());
        }

        // Créer une fenêtre popup
        Stage calendarStage = new Stage();
        // A borderless, non-modal window acts as the popup.
        calendarStage.initModality(Modality.NONE);
        calendarStage.initStyle(StageStyle.UNDECORATED);
        calendarStage.setResizable(false);

        // Créer la mise en page du calendrier
        VBox calendarBox = new VBox(5);
        calendarBox.setPadding(new Insets(10));
        calendarBox.setStyle("-fx-background-color: white; -fx-border-color: #cccccc; -fx-border-width: 1px;");

        // En-tête avec mois/année et navigation
        HBox header = new HBox(5);
        Button prevMonth = new Button("◀");
        Button nextMonth = new Button("▶");
        Label monthYearLabel = new Label();

        // Formatter le mois/année
        updateMonthYearLabel(monthYearLabel, currentCalendar);

        prevMonth.setOnAction(e -> {
            // Adding -1 month rolls the year over, so January goes back to December of the year
            // before.
            currentCalendar.add(java.util.Calendar.MONTH, -1);
            updateMonthYearLabel(monthYearLabel, currentCalendar);
            updateCalendarGrid(calendarBox, currentCalendar, calendarStage);
        });

        nextMonth.setOnAction(e -> {
            currentCalendar.add(java.util.Calendar.MONTH, 1);
            updateMonthYearLabel(monthYearLabel, currentCalendar);
            updateCalendarGrid(calendarBox, currentCalendar, calendarStage);
        });

        header.getChildren().addAll(prevMonth, monthYearLabel, nextMonth);
        header.setAlignment(Pos.CENTER);
        HBox.setHgrow(monthYearLabel, Priority.ALWAYS);
        monthYearLabel.setAlignment(Pos.CENTER);

        // Grille de calendrier
        GridPane calendarGrid = new GridPane();
        // The header sits at index 0 and the grid at index 1; updateCalendarGrid depends on this
        // to replace the grid in place.
        calendarBox.getChildren().addAll(header, calendarGrid);

        // Initialiser la grille
        updateCalendarGrid(calendarBox, currentCalendar, calendarStage);

        // Boutons d'action
        HBox buttonBar = new HBox(10);
        Button todayButton = new Button("Today");
        Button clearButton = new Button("Clear");
        Button closeButton = new Button("Close");

        todayButton.setOnAction(e -> {
            java.util.Calendar today = java.util.Calendar.getInstance();
            // Today commits the current instant, time of day included.
            commitEdit(today.getTimeInMillis());
            calendarStage.hide();
        });

        clearButton.setOnAction(e -> {
            commitEdit(null);
            calendarStage.hide();
        });

        // Close hides the window without committing a date.
        closeButton.setOnAction(e -> calendarStage.hide());

        buttonBar.getChildren().addAll(todayButton, clearButton, closeButton);
        buttonBar.setAlignment(Pos.CENTER);
        calendarBox.getChildren().add(buttonBar);

        // Afficher la scène
        Scene calendarScene = new Scene(calendarBox);
        calendarStage.setScene(calendarScene);

        // Positionner à droite de la cellule
        Window window = getScene().getWindow();
        // Placed level with the top of the cell, just past its right edge by adding the cell's
        // width.
        calendarStage.setX(window.getX() + localToScene(getBoundsInLocal()).getMinX() + getWidth());
        calendarStage.setY(window.getY() + localToScene(getBoundsInLocal()).getMinY());

        calendarStage.show();

        // Fermer si on clique ailleurs
        calendarStage.focusedProperty().addListener((obs, oldVal, newVal) -> {
            // Losing focus, such as after a click elsewhere, hides the window.
            if (!newVal) {
                calendarStage.hide();
            }
        });
    }

    private void updateMonthYearLabel(Label label, java.util.Calendar calendar) {
        // Month names come from the default locale.
        SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy");
        label.setText(monthYearFormat.format(calendar.getTime()));
    }

    private void updateCalendarGrid(VBox calendarBox, java.util.Calendar currentCalendar, Stage calendarStage) {
        // Supprimer l'ancienne grille
        if (calendarBox.getChildren().size() > 1 && calendarBox.getChildren().get(1) instanceof GridPane) {
            // Drops the old grid at index 1; on the first call this is the empty grid put there by
            // showCustomCalendarPopup.
            calendarBox.getChildren().remove(1);
        }

        // Créer une nouvelle grille
        GridPane calendarGrid = new GridPane();
        calendarGrid.setHgap(1);
        calendarGrid.setVgap(1);

        // En-têtes des jours
        String[] dayNames = new String[]{"Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"};
        for (int i = 0; i < 7; i++) {
            Label dayLabel = new Label(dayNames[i]);
            dayLabel.setAlignment(Pos.CENTER);
            dayLabel.setPrefWidth(30);
            dayLabel.setPrefHeight(20);
            dayLabel.setStyle("-fx-font-weight: bold; -fx-padding: 5;");
            calendarGrid.add(dayLabel, i, 0);
        }

        // Configurer la date pour le premier jour du mois
        java.util.Calendar calendar = (java.util.Calendar) currentCalendar.clone();
        // Working on a clone leaves the shared calendar's day untouched while the grid starts from
        // the first of the month.
        calendar.set(java.util.Calendar.DAY_OF_MONTH, 1);

        // Jour de la semaine du premier jour du mois (0-6)
        int firstDayOfWeek = calendar.get(java.util.Calendar.DAY_OF_WEEK) - 1;

        // Nombre de jours dans le mois
        int daysInMonth = calendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);

        // Date actuelle
        java.util.Calendar today = java.util.Calendar.getInstance();

        // Date sélectionnée actuelle: the task's due date, none when it has no date
        GTask item = getTreeTableRow().getItem();
        // Time 0 stands for no due date, and the > 0 test below keeps that epoch day from being
        // highlighted.
        java.util.Calendar selectedDate = java.util.Calendar.getInstance();
        selectedDate.setTimeInMillis(item != null && item.getDuedate() != null && item.getDuedate() > 0 ? item.getDuedate() : 0);

        // Ligne et colonne actuelles pour le remplissage de la grille
        int row = 1;
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so a month starting on a Wednesday (4)
        // gives firstDayOfWeek 3: columns 0 to 2 of row 1 get blank labels and day 1 lands in
        // column 3.
        int col = firstDayOfWeek;

        // Remplir la grille avec des cases vides jusqu'au premier jour
        for (int i = 0; i < firstDayOfWeek; i++) {
            Label emptyLabel = new Label("");
            emptyLabel.setPrefWidth(30);
            emptyLabel.setPrefHeight(20);
            calendarGrid.add(emptyLabel, i, row);
        }

        // Remplir la grille avec les jours
        for (int day = 1; day <= daysInMonth; day++) {
            Button dayButton = new Button(String.valueOf(day));
            dayButton.setPrefWidth(30);
            dayButton.setPrefHeight(20);
            dayButton.setMinWidth(20);
            dayButton.setStyle("-fx-background-radius: 0; -fx-padding: 0;");

            // Styler les boutons pour aujourd'hui et la date sélectionnée
            if (calendar.get(java.util.Calendar.YEAR) == today.get(java.util.Calendar.YEAR) &&
                calendar.get(java.util.Calendar.MONTH) == today.get(java.util.Calendar.MONTH) &&
                day == today.get(java.util.Calendar.DAY_OF_MONTH)) {
                dayButton.setStyle("-fx-background-color: lightblue; -fx-background-radius: 0; -fx-padding: 0;");
            }

            if (selectedDate.getTimeInMillis() > 0 &&
                calendar.get(java.util.Calendar.YEAR) == selectedDate.get(java.util.Calendar.YEAR) &&
                calendar.get(java.util.Calendar.MONTH) == selectedDate.get(java.util.Calendar.MONTH) &&
                day == selectedDate.get(java.util.Calendar.DAY_OF_MONTH)) {
                // Set after the today style, so a due date falling on today shows the selected
                // colour.
                dayButton.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white; -fx-background-radius: 0; -fx-padding: 0;");
            }

            final int selectedDay = day;
            dayButton.setOnAction(e -> {
                // Cloned from the first-of-month calendar with the day changed, so the committed
                // millis keep the time of day copied from the shared calendar.
                java.util.Calendar newDate = (java.util.Calendar) calendar.clone();
                newDate.set(java.util.Calendar.DAY_OF_MONTH, selectedDay);
                commitEdit(newDate.getTimeInMillis());
                calendarStage.hide();
            });

            calendarGrid.add(dayButton, col, row);

            // After Saturday, column 6, the next day wraps to Sunday on a new row; a 31-day month
            // starting in column 3 fills 34 cells, spanning rows 1 to 5.
            col++;
            if (col > 6) {
                col = 0;
                row++;
            }
        }

        // Ajouter la grille au box de calendrier
        calendarBox.getChildren().add(1, calendarGrid); // Insérer après l'en-tête
    }

    @Override
    public void updateItem(Long itemLong, boolean empty) {
        super.updateItem(itemLong, empty);

        // The row or its item can be null while the cell is not attached to a task.
        GTask row = (getTreeTableRow() != null) ? getTreeTableRow().getItem() : null;

        if (empty || row == null) {
            setText(null);
            setGraphic(null);
        } else {
            // Cells are reused across rows, so text and editability are recomputed for each task
            // shown.
            if (!isEditing() && !showingPicker) {
                setGraphic(null);
                setContentDisplay(ContentDisplay.TEXT_ONLY);

                if (row.getDuedate() != null && row.getDuedate() > 0) {
                    // SimpleDateFormat.format takes the Long as epoch milliseconds.
                    setText(sdf.format(row.getDuedate()));
                } else {
                    setText("");
                }

                boolean editable = !row.isListName() && !row.getIsDeleted() && !row.getToBeDeleted();
                setEditable(editable);
            } else {
                setText(null);
                setGraphic(editorBox);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

                boolean editable = !row.isListName() && !row.getIsDeleted() && !row.getToBeDeleted();
                datePicker.setDisable(!editable);
                // Same guard as in showEditor, so refreshing the editor does not commit the loaded
                // date.
                loadingValue = true;

                if (row.getDuedate() != null && row.getDuedate() > 0) {
                    // Convertir Long en LocalDate
                    java.util.Calendar cal = java.util.Calendar.getInstance();
                    cal.setTimeInMillis(row.getDuedate());
                    LocalDate date = LocalDate.of(
                        cal.get(java.util.Calendar.YEAR),
                        cal.get(java.util.Calendar.MONTH) + 1,
                        cal.get(java.util.Calendar.DAY_OF_MONTH)
                    );
                    datePicker.setValue(date);
                } else {
                    datePicker.setValue(null);
                }
                loadingValue = false;
            }
        }
    }

    @Override
    public void startEdit() {
        super.startEdit();

        // super.startEdit may leave the cell not editing, for example when the cell or table is
        // not editable; then no editor is shown.
        if (isEditing()) {
            showEditor();
            // Focus and the calendar wait for a later pulse, once the editor is in the scene.
            Platform.runLater(() -> {
                datePicker.requestFocus();
                forceShowDatePicker();
            });
        }
    }

    @Override
    public void commitEdit(Long newValue) {
        boolean changed = false;

        // The task is updated directly before the base commit. changed compares calendar days, so
        // a new time on the same day, or clearing an already empty date, is not a change.
        if (getTreeTableRow() != null && getTreeTableRow().getItem() != null) {
            String oldDay = getDateString(getTreeTableRow().getItem().getDuedate());
            String newDay = getDateString(newValue);
            changed = !oldDay.equals(newDay);

            getTreeTableRow().getItem().setDuedate(newValue);
        }

        // The base commit ends the edit and notifies the table.
        super.commitEdit(newValue);

        showingPicker = false;

        // Mettre à jour l'affichage du texte immédiatement
        if (getTreeTableRow() != null && getTreeTableRow().getItem() != null) {
            // The text is set at once rather than waiting for the next updateItem.
            GTask item = getTreeTableRow().getItem();
            if (item.getDuedate() != null && item.getDuedate() > 0) {
                setText(sdf.format(item.getDuedate()));
            } else {
                setText("");
            }
        }

        setGraphic(null);
        setContentDisplay(ContentDisplay.TEXT_ONLY);

        if (changed) {
            // Repainting runs only when the day really changed.
            TaskUIController.refreshPaint(getTreeTableView());
        }
    }

    @Override
    public void cancelEdit() {
        // After the base cancel the task's stored date is shown again as text, replacing the
        // editor.
        super.cancelEdit();

        showingPicker = false;

        // Restaurer l'affichage du texte
        GTask item = (getTreeTableRow() != null) ? getTreeTableRow().getItem() : null;
        if (item != null && item.getDuedate() != null && item.getDuedate() > 0) {
            setText(sdf.format(item.getDuedate()));
        } else {
            setText("");
        }
        setGraphic(null);
        setContentDisplay(ContentDisplay.TEXT_ONLY);
    }

    public ObservableList<GTask> getTaskData() {
        return taskData;
    }

    public void setTaskData(ObservableList<GTask> taskData) {
        this.taskData = taskData;
    }

    private String getDateString(Long dateLong) {
        // Null or non-positive values give "", the same as no date. Months get +1 and no zero
        // padding, so day 5 of Calendar month 2 in year Y gives Y-3-5.
        if (dateLong != null && dateLong > 0) {
            java.util.Date date = new java.util.Date(dateLong);
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(date);

            int year = cal.get(java.util.Calendar.YEAR);
            int month = cal.get(java.util.Calendar.MONTH) + 1; // Les mois commencent à 0
            int day = cal.get(java.util.Calendar.DAY_OF_MONTH);

            return year + "-" + month + "-" + day;
        }
        return "";
    }
}
