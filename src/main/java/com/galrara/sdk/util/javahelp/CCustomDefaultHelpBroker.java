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
		java.awt.Window window = getWindowPresentation().getHelpWindow();
		java.awt.Frame frame = window instanceof java.awt.Frame ? (java.awt.Frame) window : null;
		// Runs after the superclass call and skips when the help window is no frame yet or nothing
		// was set.
		if(frame!=null && iBrowserIcon!=null)
		{
			frame.setIconImage(iBrowserIcon.getImage());
		}
		if(frame!=null && iTitle!=null)
		{
			frame.setTitle(iTitle);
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
