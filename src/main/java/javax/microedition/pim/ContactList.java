/* A list of contacts. */
package javax.microedition.pim;

public interface ContactList extends PIMList
{
    Contact createContact();

    /**
     * Adds a new contact to this list, copied from the given contact.
     */
    Contact importContact(Contact aContact);

    void removeContact(Contact aContact) throws PIMException;
}
