/*
 * Holds one task row for a JavaFX table, either a task or a list header row, as bindable
 * properties alongside the server Task it was loaded from. Constructors copy the server values
 * into properties and record the starting list id and name, and later edits change only the
 * properties. isDirty compares the properties against the stored Task and the original list
 * values, plus the create, delete and restore flags, to decide whether the row needs syncing;
 * reset copies the stored values back. Status is kept as a display label and converted to and from
 * the API words on each set and get; dates are epoch milliseconds with 0 meaning unset.
 */
package valvovo;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;

import java.text.SimpleDateFormat;
import java.util.Objects;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Represents a Task with all fields and parent-list info.
 */
public final class GTask {

    private final SimpleStringProperty parentlist;
    private final SimpleStringProperty id;
    private final SimpleStringProperty title;
    private final SimpleStringProperty notes;
    /**
     * Holds the display labels "Completed" or "Incomplete", or the initial empty string when the
     * status given was neither API word.
     */
    private final SimpleStringProperty status;
    /**
     * Epoch milliseconds; 0 means no date, which isDirty, toCSVString and reset all treat as
     * unset.
     */
    private final SimpleLongProperty duedate;
    private final SimpleLongProperty completeddate;
    /**
     * Server copy the row was built from; isDirty compares against it and reset restores from it,
     * so it must stay unchanged while the user edits. Without a task it is an empty Task whose
     * fields are null.
     */
    private Task originalTask;
    private final SimpleBooleanProperty tobedeleted;
    private final SimpleBooleanProperty toberestored;
    private final SimpleBooleanProperty tobecreated;

    private String parentId;  
    private String parentListId;  
    /**
     * Starting list id and name, kept apart from the editable list properties so that moving a
     * task to another list shows as a change and reset can undo it.
     */
    private String oriParentListId;  
    private String oriparentlist;
    private final SimpleBooleanProperty deleted;
    private final SimpleBooleanProperty hidden;

    /**
     * A blank new row: with no task and no list id, the main constructor marks it to be created
     * and keeps the empty Task, and the status label becomes Incomplete.
     */
    public GTask() {
        this(null, null, "", "", "", "", "needsAction", null, null);
    }

    public GTask(String parentListId, Task task, String parentListName, String taskId, String taskTitle, String taskNotes, 
            String taskStatus, Long completedDateUNIX, Long dueDateUNIX) {
        
        this.parentlist = new SimpleStringProperty("");
        this.id = new SimpleStringProperty("");
        this.title = new SimpleStringProperty("");
        this.notes = new SimpleStringProperty("");
        this.status = new SimpleStringProperty("");
        this.duedate = new SimpleLongProperty();
        this.completeddate = new SimpleLongProperty();
        this.originalTask = new Task();
        this.tobedeleted = new SimpleBooleanProperty();
        this.toberestored = new SimpleBooleanProperty();
        this.tobecreated = new SimpleBooleanProperty();
        this.parentId = null; 
        this.parentListId = null;
        this.oriParentListId = null;
        this.oriparentlist = null;
        this.deleted = new SimpleBooleanProperty();
        this.hidden = new SimpleBooleanProperty();
        
        // No task and no list means a brand new row; any other call must pass a task, since its
        // parent id is read here.
        if (task == null && parentListId == null) {
            this.tobecreated.set(true);
        } else {
            this.tobecreated.set(false);
            setTask(task);
            setParentId(task.getParent());
        }
       
        setParentListId(parentListId); 
        setOriParentListId(parentListId);
        setParentListName(parentListName);
        setOriParentListName(parentListName);
        setTaskId(taskId);
        setTaskTitle(taskTitle);
        setNotes(taskNotes);
        setTaskStatus(taskStatus);
        
        // Null leaves the date at 0, i.e. unset.
        if (dueDateUNIX != null) {
            setDuedate(dueDateUNIX);
        }
        if (completedDateUNIX != null) {
            setCompletedDate(completedDateUNIX);
        }
        setToBeDeleted(false);
        
        if (task == null || task.getId() == null) {
            setIsDeleted(false);
            setIsHidden(false);
        } else {
            // getDeleted returns a Boolean; when the server omitted it, unboxing null throws and
            // the catch leaves the flag false. A false value falls through and keeps the default
            // false.
            try {
                if (task.getDeleted() == true)
                    setIsDeleted(true);
            } catch (Exception e) {
                setIsDeleted(false);
            }

            try {
                if (task.getHidden() == true)
                    setIsHidden(true);
            } catch (Exception e) {
                setIsHidden(false);
            }
        }
    }

    /**
     * List header rows are built with a null task id by the two-argument constructor; tasks carry
     * a real id.
     */
    public Boolean isListName() {
        return this.getTaskId() == null;
    }

    public Boolean getToBeCreated() {
        return this.tobecreated.get();
    }

    public void setToBeCreated(Boolean bool) {
        this.tobecreated.set(bool);
    }

    public boolean isDirty() {
        // Each text field counts as unchanged when both sides are empty, so null and "" compare
        // equal; for example, a title of "" against a stored null title gives no change.
        boolean titleChanged;
        if (getTaskTitle() != null && !"".equals(getTaskTitle())) {
            titleChanged = !getTaskTitle().equals(getTask().getTitle());
        } else {
            titleChanged = (getTask().getTitle() != null && !"".equals(getTask().getTitle()));
        }
      
        boolean notesChanged;
        if (getNotes() != null && !"".equals(getNotes())) {
            notesChanged = !getNotes().equals(getTask().getNotes());
        } else {
            notesChanged = (getTask().getNotes() != null && !"".equals(getTask().getNotes()));
        }
        
        boolean parentListChanged = !getParentListName().equals(getOriParentListName());
        
        boolean parentIdChanged;
        if (getParentId() == null) {
            parentIdChanged = getTask().getParent() != null;
        } else {
            parentIdChanged = !getParentId().equals(getTask().getParent());
        }
        
        // Only the yyyy-MM-dd part of each RFC 3339 string is compared, so a time-of-day
        // difference is ignored; "1970-01-01" stands for no date on both sides. The current value
        // is formatted in the local zone, which localDueDate makes fall on the server's calendar
        // day.
        String origDateStr = getTask().getDue() != null ? getTask().getDue().toStringRfc3339() : "1970-01-01";
        String curDateStr = getDuedate() != 0 ? new DateTime(getDuedate()).toStringRfc3339() : "1970-01-01";
        
        boolean dueDateChanged = !Objects.equals(origDateStr.substring(0, 10), curDateStr.substring(0, 10));
        
        boolean completedChanged;
        // getTaskStatus maps the label back to "completed" or "needsAction" before comparing with
        // the stored status; any other label gives "Unknown", which differs from both API words.
        if (getTaskStatus() == null) {
            completedChanged = getTask().getStatus() != null;
        } else {
            completedChanged = !getTaskStatus().equals(getTask().getStatus());
        }
        
        boolean toBeDeleted = getToBeDeleted();
        boolean toBeRestored = getToBeRestored();
        boolean toBeCreated = getToBeCreated();
        
        // A flagged create, delete or restore counts as dirty even when no field changed.
        return toBeCreated 
                || titleChanged 
                || notesChanged 
                || parentListChanged 
                || dueDateChanged 
                || completedChanged
                || toBeDeleted 
                || toBeRestored
                || parentIdChanged;
    }

    /**
     * Builds a list header row: list id and name are set, the task id is null so isListName is
     * true, the create flag stays false and the Task is empty.
     */
    public GTask(String listId, String mytitle) {
        this.parentlist = new SimpleStringProperty("");
        this.id = new SimpleStringProperty("");
        this.title = new SimpleStringProperty("");
        this.notes = new SimpleStringProperty("");
        this.status = new SimpleStringProperty("");
        this.duedate = new SimpleLongProperty();
        this.completeddate = new SimpleLongProperty();
        this.originalTask = new Task();
        this.tobedeleted = new SimpleBooleanProperty();
        this.toberestored = new SimpleBooleanProperty();
        this.tobecreated = new SimpleBooleanProperty();
        this.parentId = null; 
        this.parentListId = null;
        this.oriParentListId = null;
        this.oriparentlist = null;
        this.deleted = new SimpleBooleanProperty();
        this.hidden = new SimpleBooleanProperty();
        
        setParentListName(mytitle);
        setParentListId(listId);
        setTaskId(null);
    }
    
    public void setParentId(String id) {
        this.parentId = id; 
    }
    
    public String getParentId() {
        return this.parentId; 
    }
    
    public void setParentListId(String id) {
        this.parentListId = id;
    }
    
    public String getParentListId() {
        return this.parentListId;
    }
    
    public void setOriParentListId(String id) { 
        this.oriParentListId = id;
    }
    
    public String getOriParentListId() {
        return this.oriParentListId;
    }

    public void setTask(Task task) {
        this.originalTask = task;
    }

    public boolean getIsDeleted() {
        return this.deleted.get();
    }
    
    public boolean getIsHidden() {
        return this.hidden.get();
    }
    
    public void setIsDeleted(boolean isDeleted) {
        this.deleted.set(isDeleted);
    }
    
    public void setIsHidden(boolean isHidden) {
        this.hidden.set(isHidden);
    }
    
    public Task getTask() {
        return this.originalTask;
    }

    public String getTaskId() {
        return this.id.get();
    }

    public void setTaskId(String newid) {
        this.id.set(newid);
    }

    public void setTaskTitle(String newtitle) {
        this.title.set(newtitle);
    }

    public String getTaskTitle() {
        return this.title.get();
    }

    public SimpleStringProperty getTitleProperty() {
        return this.title;
    }

    public void setNotes(String newnotes) {
        this.notes.set(newnotes);
    }

    public String getNotes() {
        return this.notes.get();
    }

    public SimpleStringProperty getNotesProperty() {
        return this.notes;
    }

    public SimpleStringProperty getStatusProperty() {
        return this.status;
    }

    /**
     * Any other value, including null, leaves the current label in place.
     */
    public void setTaskStatus(String newstatus) {
        if ("completed".equals(newstatus)) {
            this.status.set("Completed");
        } else if ("needsAction".equals(newstatus)) {
            this.status.set("Incomplete");
        }
    }

    /**
     * Returns the API word for the shown label, or "Unknown" for the initial empty label.
     */
    public String getTaskStatus() {
        if ("Completed".equals(this.status.get())) {
            return "completed";
        } else if ("Incomplete".equals(this.status.get())) {
            return "needsAction";
        }
        return "Unknown";
    }

    public void setDuedate(Long myduedate) {
        this.duedate.set(myduedate);
    }

    public Long getDuedate() {
        return this.duedate.get();
    }

    public Long getCompletedDate() {
        return this.completeddate.get();
    }

    public void setCompletedDate(Long mycompleteddate) {
        this.completeddate.set(mycompleteddate);
    }

    public void setToBeDeleted(Boolean delete) {
        this.tobedeleted.set(delete);
    }

    public Boolean getToBeDeleted() {
        return this.tobedeleted.get();
    }

    public void setToBeRestored(Boolean restore) {
        this.toberestored.set(restore);
    }

    public Boolean getToBeRestored() {
        return this.toberestored.get();
    }

    public void setParentListName(String mylistname) {
        this.parentlist.set(mylistname);
    }

    public void setOriParentListName(String mylistname) {
        this.oriparentlist = mylistname;
    }

    public String getParentListName() {
        return this.parentlist.get();
    }

    public String getOriParentListName() {
        return this.oriparentlist;
    }

    public SimpleStringProperty getParentListProperty() {
        return this.parentlist;
    }

    private static final String COMMA_DELIMITER = ",";
    private static final String NEW_LINE_SEPARATOR = "\n";

    public String toCSVString() {
        // SimpleDateFormat formats in the default zone, so a due value made by localDueDate prints
        // the server's day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        
        String due = getDuedate() == null || getDuedate() <= 0 ? null : sdf.format(getDuedate());
        String comp = getCompletedDate() == null || getCompletedDate() <= 0 ? null : sdf.format(getCompletedDate());
        
        StringBuilder csvString = new StringBuilder();
        
        // Builds one row of nine quoted fields with no line ending: list name, task id hash,
        // title, notes, API status, due millis, due date, completed date and parent id hash. Inner
        // quotes are doubled as CSV requires.
        csvString.append("\"").append(getParentListName().replaceAll("\"", "\"\"")).append("\"").append(COMMA_DELIMITER);
        // The id is written as its hashCode, the same hash used for the parent column, so a
        // child's last field matches its parent's second field.
        csvString.append("\"").append(getTaskId().hashCode()).append("\"").append(COMMA_DELIMITER);
        csvString.append("\"").append(getTaskTitle() == null ? "" : getTaskTitle().replaceAll("\"", "\"\"")).append("\"").append(COMMA_DELIMITER);
        csvString.append("\"").append(getNotes() == null ? "" : getNotes().replaceAll("\"", "\"\"")).append("\"").append(COMMA_DELIMITER);
        csvString.append("\"").append(getTaskStatus()).append("\"").append(COMMA_DELIMITER);
        csvString.append("\"").append(getDuedate() > 0 ? getDuedate() : "").append("\"").append(COMMA_DELIMITER);
        csvString.append("\"").append(due != null ? due : "").append("\"").append(COMMA_DELIMITER);
        csvString.append("\"").append(comp != null ? comp : "").append("\"").append(COMMA_DELIMITER);
        csvString.append("\"").append(getParentId() != null ? getParentId().hashCode() : "").append("\"");
        
        return csvString.toString();
    }

    /**
     * A server due date, midnight UTC, as a duedate value in epoch milliseconds: less the zone
     * offset that sync adds back, it is midnight of that day here, so it shows and compares as the
     * same day west of UTC too.
     */
    public static long localDueDate(DateTime due) {
        // Example: in a zone at UTC-5 the offset is -18000 s, so 18,000,000 ms are added and
        // midnight UTC becomes 05:00 UTC, which is local midnight on the same date. The offset is
        // the current one, not the one in force on the due date.
        return due.getValue() - java.time.ZonedDateTime.now().getOffset().getTotalSeconds() * 1000L;
    }

    /**
     * Undoes user edits by copying the stored Task and the original list back into the properties
     * and clearing the delete and restore flags; the create, deleted and hidden flags are left as
     * they are.
     */
    public void reset() {
        if (getTask() == null) {
            return;
        }
        
        Long dueDate;
        if (getTask().getDue() != null) {
            // As when the task was loaded.
            dueDate = localDueDate(getTask().getDue());
        } else {
            // No server date becomes 0, the unset value.
            dueDate = 0L;
        }
        
        setDuedate(dueDate);
        setTaskTitle(getTask().getTitle());
        setNotes(getTask().getNotes());
        setParentId(getTask().getParent());
        setParentListId(getOriParentListId());
        setParentListName(getOriParentListName());
        setTaskStatus(getTask().getStatus());
        setToBeDeleted(false);
        setToBeRestored(false);
    }
}
