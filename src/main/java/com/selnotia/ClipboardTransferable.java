/*
 * A Transferable that offers one DataFlavorSource under one flavor, and offers nothing when either
 * is null. ClipboardManager clears the clipboard by installing one built with two nulls. It is
 * also its own ClipboardOwner and ignores losing ownership.
 */
package com.selnotia;

import app.printing.DataFlavorSource;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ClipboardTransferable implements Transferable, ClipboardOwner {

	private DataFlavorSource data;
	private DataFlavor dataFlavor;

	ClipboardTransferable(DataFlavorSource data, DataFlavor dataFlavor) {
		this.data = data;
		this.dataFlavor = dataFlavor;
	}

	public Object getTransferData(DataFlavor df) throws IOException, UnsupportedFlavorException {
		// Flavors are compared with equals. A mismatch, or an empty transferable, throws
		// UnsupportedFlavorException rather than returning null.
		if (hasNoData() || !df.equals(dataFlavor)) {
			throw new UnsupportedFlavorException(df);
		} else {
			return data;
		}
	}
	public DataFlavor[] getTransferDataFlavors() {
		if (hasNoData()) {
			return new DataFlavor[] {};
		} else {
			DataFlavor[] result = { dataFlavor };
			return result;
		}
	}
	public boolean isDataFlavorSupported(DataFlavor df) {
		return hasNoData() ? false : df.equals(dataFlavor);
	}
	public void lostOwnership(Clipboard clipboard, Transferable transferable) {
	}

	private boolean hasNoData() {
		return dataFlavor == null || data == null;
	}
}
