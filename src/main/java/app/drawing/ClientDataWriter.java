package app.drawing;

import app.io.RecordOutputStream;

/**
 * Writes the client specific anchor, data and textbox records of a shape.
 */
public interface ClientDataWriter
{
    /**
     * Each method writes one client record of a shape to the stream. Failures are thrown to the
     * caller.
     */
    public void writeClientAnchor(RecordOutputStream os, Object obj, Boundable clientAnchor, ShapeEventHandler slots) throws Exception;

    public void writeClientData(RecordOutputStream os, Object obj, ShapeImpl nd) throws Exception;
    
    public void writeClientTextbox(RecordOutputStream os, Object obj, ShapeImpl nd) throws Exception;
}
