/*
 * Contact list built on the generic list: it creates contacts bound to this list and forwards
 * import and removal to the generic item routines, casting imported items back to Contact.
 */
package com.galrara.pim;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public final class ContactListImpl extends PIMListImpl implements ContactList
	{
	ContactListImpl(int aMode, String aName)
		{
		super(PIM.CONTACT_LIST, aMode, aName);
		}

	public Contact createContact()
		{
		return new ContactImpl(this);
		}

	public Contact importContact(Contact aItem)
		{
		return (Contact) importPIMItem(aItem);
		}

	public void removeContact(Contact aItem) throws PIMException
		{
		removePIMItem(aItem);
		}
	}
