/*
 * Extends the JavaHelp default broker so a caller-chosen icon and title are applied to its frame
 * each time display is switched.
 */
package com.galrara.sdk.util.javahelp;

import javax.help.DefaultHelpBroker;
import javax.help.HelpSet;
import javax.swing.ImageIcon;

public class CCustomDefaultHelpBroker extends DefaultHelpBroker
{
	public CCustomDefaultHelpBroker(HelpSet hs)
	{
		super(hs);
	}

	public void setDisplayed(boolean displayed)
	{
		super.setDisplayed(displayed);
		// Runs after the superclass call and skips when the frame is still null or nothing was
		// set.
		if(super.frame!=null && iBrowserIcon!=null)
		{
			super.frame.setIconImage(iBrowserIcon.getImage());
		}
		if(super.frame!=null && iTitle!=null)
		{
			super.frame.setTitle(iTitle);
		}
	}

	/**
	 * Stored values only reach the frame on the next setDisplayed call.
	 */
	public void setBrowserIcon(ImageIcon aBrowserIcon)
	{
		iBrowserIcon=aBrowserIcon;
	}
	
	public void setIconTitle(String aTitle)
	{
		iTitle = aTitle;
	}

	private ImageIcon iBrowserIcon=null;
	
	private String iTitle= null;
}
