/* One record of a PIM list: fields holding typed values with attributes, and categories. */
package javax.microedition.pim;

public interface PIMItem
{
    /**
     * Data type codes, one for each get/add/set family below; PIMList.getFieldDataType reports
     * which one a field uses, so a caller can pick the matching methods.
     */
    int BINARY = 0;
    int BOOLEAN = 1;
    int DATE = 2;
    int INT = 3;
    int STRING = 4;
    int STRING_ARRAY = 5;
    /**
     * Zero, the attribute value with no bits set.
     */
    int ATTR_NONE = 0;

    PIMList getPIMList();

    void commit() throws PIMException;

    boolean isModified();

    int[] getFields();

    byte[] getBinary(int aField, int aIndex);

    /**
     * Stores the aLength bytes of aValue starting at aOffset, so a slice of a larger buffer can be
     * added.
     */
    void addBinary(int aField, int aAttributes, byte[] aValue, int aOffset, int aLength);

    void setBinary(int aField, int aIndex, int aAttributes, byte[] aValue, int aOffset, int aLength);

    long getDate(int aField, int aIndex);

    void addDate(int aField, int aAttributes, long aValue);

    void setDate(int aField, int aIndex, int aAttributes, long aValue);

    int getInt(int aField, int aIndex);

    void addInt(int aField, int aAttributes, int aValue);

    void setInt(int aField, int aIndex, int aAttributes, int aValue);

    String getString(int aField, int aIndex);

    void addString(int aField, int aAttributes, String aValue);

    void setString(int aField, int aIndex, int aAttributes, String aValue);

    boolean getBoolean(int aField, int aIndex);

    void addBoolean(int aField, int aAttributes, boolean aValue);

    void setBoolean(int aField, int aIndex, int aAttributes, boolean aValue);

    String[] getStringArray(int aField, int aIndex);

    void addStringArray(int aField, int aAttributes, String[] aValue);

    void setStringArray(int aField, int aIndex, int aAttributes, String[] aValue);

    int countValues(int aField);

    void removeValue(int aField, int aIndex);

    int getAttributes(int aField, int aIndex);

    void addToCategory(String aCategory) throws PIMException;

    void removeFromCategory(String aCategory);

    String[] getCategories();

    int maxCategories();
}
