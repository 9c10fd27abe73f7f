package com.zendeno.integrations.netbeans;

import java.awt.Dialog;
import java.util.ArrayList;
import java.util.List;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * The IDE's dialog service for tests: records each message instead of showing it.
 */
public class Dialogs extends DialogDisplayer
{
	public static final List<NotifyDescriptor> SHOWN = new ArrayList<NotifyDescriptor>();

	public Object notify(NotifyDescriptor descriptor)
	{
		SHOWN.add(descriptor);
		return NotifyDescriptor.OK_OPTION;
	}

	public Dialog createDialog(DialogDescriptor descriptor)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * The texts shown since the last call, cleared for the next check.
	 */
	public static List<String> take()
	{
		List<String> texts = new ArrayList<String>();
		for (NotifyDescriptor shown : SHOWN)
			texts.add(shown.getMessageType() + ":" + shown.getMessage());
		SHOWN.clear();
		return texts;
	}
}
