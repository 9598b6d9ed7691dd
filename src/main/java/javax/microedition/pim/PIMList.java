/* A list of PIM items of one type, with its categories and the fields it supports. */
package javax.microedition.pim;

import java.util.Enumeration;

/**
 * Items are found four ways: all of them, by a template item whose fields must match, by a string
 * matched against field values, or by category. The field-describing methods let code check
 * support, type and value limits before it writes to an item.
 */
public interface PIMList
{
    /**
     * Null rather than a name, so itemsByCategory(UNCATEGORIZED) asks for the items that are in no
     * category.
     */
    String UNCATEGORIZED = null;

    String getName();

    void close() throws PIMException;

    Enumeration items() throws PIMException;

    Enumeration items(PIMItem aMatchingItem) throws PIMException;

    Enumeration items(String aMatchingValue) throws PIMException;

    Enumeration itemsByCategory(String aCategory) throws PIMException;

    String[] getCategories() throws PIMException;

    boolean isCategory(String aCategory) throws PIMException;

    void addCategory(String aCategory) throws PIMException;

    /**
     * aDeleteUnassignedItems says whether items that the deletion leaves in no category are
     * removed too.
     */
    void deleteCategory(String aCategory, boolean aDeleteUnassignedItems) throws PIMException;

    void renameCategory(String aCurrentCategory, String aNewCategory) throws PIMException;

    int maxCategories();

    boolean isSupportedField(int aField);

    int[] getSupportedFields();

    boolean isSupportedAttribute(int aField, int aAttribute);

    int[] getSupportedAttributes(int aField);

    boolean isSupportedArrayElement(int aStringArrayField, int aArrayElement);

    int[] getSupportedArrayElements(int aStringArrayField);

    int getFieldDataType(int aField);

    String getFieldLabel(int aField);

    String getAttributeLabel(int aAttribute);

    String getArrayElementLabel(int aStringArrayField, int aArrayElement);

    int maxValues(int aField);

    int stringArraySize(int aStringArrayField);
}
