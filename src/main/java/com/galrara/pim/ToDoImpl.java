/*
 * Creates to-do items by handing PIMItemImpl the to-do list type, the owning list and the to-do
 * UID and REVISION field ids.
 */
package com.galrara.pim;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.ToDo;

/**
*   Implements the ToDo interface.
*/
public final class ToDoImpl extends PIMItemImpl implements ToDo
{
    public ToDoImpl(PIMList aList)
    {
        super(PIM.TODO_LIST, aList,  ToDo.UID, ToDo.REVISION);
    }
}
