package com.selnotia.data;

import sheet.core.SheetException;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the row listeners of a row source and sends them each row and the end of data.
 */
public class RowEventSource
{
	private final Object source;
	private final List<RowListener> listeners = new ArrayList<RowListener>();

	public RowEventSource(Object source)
	{
		this.source = source;
	}

	public void addListener(RowListener listener)
	{
		listeners.add(listener);
	}

	public void fireRowEvent(DataRow row) throws SheetException
	{
		// Iterates over a copy, so a listener may add listeners during an event without breaking
		// the loop. A listener added this way hears only later events.
		for (RowListener listener : new ArrayList<RowListener>(listeners))
			listener.onRow(row);
	}

	public void fireEndEvent() throws SheetException
	{
		// Iterates over a snapshot for the same reason as fireRowEvent.
		for (RowListener listener : new ArrayList<RowListener>(listeners))
			listener.onEnd();
	}
}
