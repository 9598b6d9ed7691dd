package com.galrara.pim;

import java.util.Enumeration;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.ToDo;
import javax.microedition.pim.ToDoList;

/**
*   Implements the ToDoList interface.
*/
public final class ToDoListImpl extends PIMListImpl implements ToDoList
{
    ToDoListImpl(int aMode, String aName)
    {
        super(PIM.TODO_LIST, aMode, aName);
    }

    public ToDo createToDo()
    {
        return new ToDoImpl(this);
    }

    public ToDo importToDo(ToDo aItem)
    {
        return (ToDo)importPIMItem(aItem);
    }

    public Enumeration items(int aField, long aStartDate, long aEndDate) throws PIMException
    {
        // The field must be a supported to-do field of DATE type: DUE passes, while NOTE, a string
        // field in the default validators, throws IllegalArgumentException.
        iValidator.ensureValidFieldAndDataType(aField, ToDo.DATE);
        return customItems(aField, aStartDate, aEndDate, false);
    }

    public void removeToDo(ToDo aItem) throws PIMException
    {
        removePIMItem(aItem);
    }

}
