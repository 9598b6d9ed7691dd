/* A list of to-dos; items by date finds those whose date field lies in a range. */
package javax.microedition.pim;

import java.util.Enumeration;

public interface ToDoList extends PIMList
{
    ToDo createToDo();

    ToDo importToDo(ToDo aItem);

    void removeToDo(ToDo aItem) throws PIMException;

    Enumeration items(int aField, long aStartDate, long aEndDate) throws PIMException;
}
