/*
 * Maps the category names of one open list to integer ids, so items can keep ids while the names
 * change. New ids come from a counter that only ever rises, so with a fresh store the first name
 * gets 1 and deleted ids are not reissued. Every method is synchronized on the store.
 */
package com.galrara.pim;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents the categories held in an open PIMList - used primarily for handling categories
 * in PIMItems and PIMLists.
 */
final class PIMListCategoryStore
	{
	/**
	 * Holds the categories (<String, ID>)
	 */
    private final Hashtable iCategories;
    /**
     * The current id, to which 1 will be added to when setting a new category id.
     * Initialized to 0.
     */
    private int iCurrentId;

    PIMListCategoryStore()
        {
        iCategories = new Hashtable();
        }
    
    synchronized int addCategory(final String aCategory)
        {
        // Adding a name that already exists returns its current id and issues no new one.
        if (iCategories.containsKey(aCategory))
            {
            return ((Integer)iCategories.get(aCategory)).intValue();
            }
        else
            {
            // The counter is incremented before use, so id 0 is never issued.
            iCurrentId++;
            iCategories.put(aCategory, new Integer(iCurrentId));
            return iCurrentId;
            }
        }

    synchronized int getCategoryId(final String aCategory)
        {
        if (iCategories.containsKey(aCategory))
            {
            return ((Integer)iCategories.get(aCategory)).intValue();
            }
        else
            {
            return -1;
            }
        }

    synchronized String getCategory(final int aId)
        {
        // This is a linear scan over all names, returning null for an id with no name, for example
        // after deleteCategory.
        final Enumeration categories = iCategories.keys();
        while (categories.hasMoreElements())
            {
            final String category = (String)categories.nextElement();
            final int id = ((Integer)iCategories.get(category)).intValue();
            if (id == aId)
                {
                return category;
                }
            }
        return null;
        }

    synchronized int renameCategory(final String aOldCategory, final String aNewCategory)
        {
        // The id stays the same, so items holding it see the new name through getCategory; if
        // aNewCategory already existed, its old id is replaced.
        if (iCategories.containsKey(aOldCategory))
            {
            final Integer categoryId = (Integer)iCategories.get(aOldCategory);
            iCategories.remove(aOldCategory);
            iCategories.put(aNewCategory, categoryId);
            return categoryId.intValue();
            }
        return -1;
        }
    
    synchronized void deleteCategory(final String aCategory)
        {
        // Items that still hold the removed id get null from getCategory, and it is then skipped.
        iCategories.remove(aCategory);
        }
	}
