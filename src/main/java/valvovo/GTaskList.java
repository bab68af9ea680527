/*
 * Holds the id and display name of one task list as JavaFX string properties; the no-argument
 * constructor starts both as empty strings.
 */
package valvovo;

import javafx.beans.property.SimpleStringProperty;

public class GTaskList {
    
    private final SimpleStringProperty listId;
    private final SimpleStringProperty listName;

    public GTaskList() {
        this("", "");
    }

    public GTaskList(String id, String name) {
        this.listId = new SimpleStringProperty("");
        this.listName = new SimpleStringProperty("");
        
        setListId(id);
        setListName(name);
    }

    public String getListId() {
        return this.listId.get();
    }

    public void setListId(String myid) {
        this.listId.set(myid);
    }

    public void setListName(String myname) {
        this.listName.set(myname);
    }

    public String getListName() {
        return this.listName.get();
    }
}
