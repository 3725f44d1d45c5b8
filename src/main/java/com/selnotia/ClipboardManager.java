package com.selnotia;

import app.printing.ClipboardAccess;
import app.printing.DataFlavorSource;
import app.printing.ImageData;
import app.printing.TextData;

import sheet.core.TypedError;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Falls back to a private clipboard when the system one is unavailable, so copy and paste still
 * work within this process.
 */
public class ClipboardManager implements ClipboardAccess {
  //-----------------------------------------------------------------------------
  private Clipboard clipboard;

    /**
   * Tests whether the clipboard contents support the given flavor
   * before getting the contents of the clipboard.
   *
   * Most clients should use {@link #getContents(app.printing.DataFlavor)} instead.
   * @param dataFlavor The desired data flavor
   * @return true if a flavor is supported otherwise false
   */
  public boolean isDataFlavorSupported(app.printing.DataFlavor dataFlavor)
  {
    final Transferable contents = getClipboard().getContents(this);

    if( contents != null )
    {
      return contents.isDataFlavorSupported( toDataFlavor( dataFlavor ) );
    }
    else
    {
      return false;
    }
  }
  //-----------------------------------------------------------------------------

  /**
   *  This function clears any data residing in the system clipboard.
   */
  public void clearContents()
  {
    // Clearing installs a transferable with no data, which reports no flavors.
    final ClipboardTransferable clipboardTransferable = new ClipboardTransferable( null, null );

    getClipboard().setContents( clipboardTransferable, clipboardTransferable );
  }
  //-----------------------------------------------------------------------------

  public DataFlavorSource getContents(app.printing.DataFlavor dataFlavor) throws TypedError 
  {
    final Transferable clientContent = getClipboard().getContents(this);   

    // An empty clipboard raises TypedError rather than returning null.
    if(clientContent != null) 
    {
      DataFlavor flavor;
      Object data;
      try {
        flavor = toDataFlavor(dataFlavor);
        data = clientContent.getTransferData( flavor );
        // Identity comparison holds because toDataFlavor returns the shared stringFlavor instance.
        if (flavor == DataFlavor.stringFlavor) {
          TextData td = new TextData();
          td.setText(String.valueOf(data));
          return td;
        }
      } catch (UnsupportedFlavorException e) {
        // Both failures surface as TypedError.
        throw new TypedError();
      } catch (IOException e) 
      {
        //The data is no longer available in the requested flavor.
        throw new TypedError();
      }

     // Images are re-encoded as PNG bytes. Data of any other flavor must itself be a
     // DataFlavorSource, or the cast fails.
     if (flavor == AwtAdapter.getJDKAdapter().getImageFlavor()) {
      ImageData id = new ImageData();
      Image img = (Image) data;
      id.setImageBytes(new ImageWriter().encodePNG(img));
      return id;
    } else {
      return (DataFlavorSource)data;
    }

    }else
      throw new TypedError();
  }
  //-----------------------------------------------------------------------------

  /**
   * Places the DataFlavorSource into the system clipboard
   *
   * @param dataFlavorSource a {@link DataFlavorSource} to add to the clipboard
   */
  public void setContents(DataFlavorSource dataFlavorSource)  {
    final app.printing.DataFlavor dataFlavor = dataFlavorSource.getDataFlavor();

    if ( dataFlavor == app.printing.DataFlavor.eStringFlavor ) { // text (required)
      final TextData textData = (TextData)dataFlavorSource;
      final StringSelection su = new StringSelection(textData.getText());
      getClipboard().setContents(su, su);
    } else if (dataFlavor == app.printing.DataFlavor.eImageFlavor) { //Don't set contents for image data
      // Image data is not written, and the clipboard keeps its current contents.
      return;
    } else {
      final ClipboardTransferable clipboardTransferable = new ClipboardTransferable(
        dataFlavorSource, toDataFlavor(dataFlavor) );

      getClipboard().setContents(clipboardTransferable, clipboardTransferable);
    }
  }

  private static DataFlavor toDataFlavor(app.printing.DataFlavor dataFlavor)
  {
    if (dataFlavor == app.printing.DataFlavor.eStringFlavor) {
      return DataFlavor.stringFlavor;
    } else if (dataFlavor == app.printing.DataFlavor.eImageFlavor) {
  return AwtAdapter.getJDKAdapter().getImageFlavor();
    } else {
      // Other flavors get a new DataFlavor on each call, so they match by equals, not identity.
      return new DataFlavor(dataFlavor.getRepresentationClass(),
                            dataFlavor.getPresentation());
    }
  }


  public Clipboard getClipboard()
  {
    if ( clipboard == null ) {
    	try {
			clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		} catch (Throwable e) {
		}
			// A failed or null system lookup leaves a named local clipboard, which later calls
			// reuse.
			if(clipboard == null)
				clipboard = new Clipboard("com.sx");
       
    }
    return clipboard;
  }
}
