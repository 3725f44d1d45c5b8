/*
 * Parses a little-endian stream of nested records into a drawing group, a drawing with its shape
 * tree, property sets and a shape selection. Each record is an 8-byte header (version, instance,
 * type, body length) followed by its body. The entry points take a byte range and depend on each
 * other: read fills the drawing group, readDrawing needs that group to build the shape container,
 * and readSelection needs that drawing. Reads go through a window over the byte array that
 * refillBuffer advances with the ShapeReader's help. enterRecord and leaveRecord save and restore
 * container bounds while the parser recurses into child records. Any malformed record ends parsing
 * with a FileException from fail.
 */
package app.drawing;

import app.imaging.ImageFormat;
import app.richtext.IntRect;
import sheet.core.CopyableBase;
import sheet.core.FileException;
import sheet.core.FileRecoverable;
import sheet.core.Guid;
import sheet.core.MutableText;
import sheet.core.StringUtils;
import java.nio.ByteOrder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class ShapeRecordReader extends CopyableBase implements FileRecoverable, ImageFormats {

    /**
     * Drawing group being filled. It is set by read or copied by the second constructor, and
     * readDrawing requires it.
     */
    public DrawingGroup m_dgg;

    /**
     * Drawing built by the last readDrawing; readSelection resolves shape ids against it.
     */
    public ShapeContainer m_dg;

    /**
     * Shape whose child records are being read. It is null while no shape is open and after a
     * shape was dropped.
     */
    public ShapeImpl m_sp;

    /**
     * Group that newly created shapes get as their parent; readShapeTree restores it after each
     * nested tree.
     */
    public GroupShape m_spgr;

    /**
     * Array holding the current window of input; refillBuffer has the reader load further bytes
     * starting at bufferBase.
     */
    byte[] buffer;

    /**
     * First index of the window; after a refill, reading restarts here.
     */
    int bufferBase;

    /**
     * Index just past the last valid byte of the window.
     */
    int bufferEnd;

    /**
     * Index of the next byte to read in buffer.
     */
    int pos;

    /**
     * Low four bits of the first 16-bit header field; recInstance holds the upper twelve bits.
     */
    int recVer;

    int recInstance;

    /**
     * The record type is a signed 16-bit value, which is why the type constants in the switches
     * are negative.
     */
    short recType;

    /**
     * Body length from the header, not counting the 8 header bytes.
     */
    int recLen;

    /**
     * End of the current record in window coordinates; typed reads that would cross it fail.
     */
    int limit;

    /**
     * End of the enclosing container in window coordinates, at which nextHeader returns false.
     * setBuffer starts it at Integer.MAX_VALUE, so the first header of a range is always read.
     */
    int recordEnd;

    /**
     * Number of bytes dropped by refills since setBuffer. Adding it to a window index gives an
     * absolute offset, which is how enterRecord and leaveRecord keep container ends valid across
     * refills.
     */
    int consumed;

    /**
     * Source of further bytes and of the textbox, anchor and client-data records.
     */
    ShapeReader reader;

    /**
     * Caller's context object, handed back on every reader call while a buffer is set.
     */
    public Object m_context;

    private final LegacyShapeIDReadInfo shapeIdInfo = new LegacyShapeIDReadInfo();

    /**
     * Keeps the cluster numbers read from the drawing group, listed per drawing id. It turns a
     * stored shape id into a per-drawing number, which is used for default names and shape
     * numbers.
     */
    private class LegacyShapeIDReadInfo {

        private int drawingId;

        HashMap entries;

        LegacyShapeIDReadInfo() {
            this.entries = new HashMap();
        }

        void setDrawingId(int drawingId) {
            this.drawingId = drawingId;
        }

        void addCluster(int drawingId, int cluster) {
            // Clusters are appended in the order they are read, and resolveShapeId counts
            // positions in that order.
            ArrayList clusters = (ArrayList) this.entries.get(drawingId);
            if(clusters == null) {
                clusters = new ArrayList();
                this.entries.put(drawingId, clusters);
            }
            clusters.add(Integer.valueOf(cluster));
        }

        // Low ten bits, plus 1024 for every cluster entry listed before the one matching the upper bits.
        int resolveShapeId(int shapeId) {
            ArrayList clusters = (ArrayList) this.entries.get(this.drawingId);
            // Without a cluster list for the current drawing, only the low ten bits are kept; for
            // example, 5127 gives 7.
            if(clusters == null || clusters.size() <= 0) {
                return shapeId & 0x3ff;
            }
            int resolved = shapeId & 0x3ff;
            int cluster = shapeId >>> 10;
            // Example: with clusters [3, 5] for the drawing, id 5127 (cluster 5, low bits 7) stops
            // at index 1 and gives 7 + 1024 = 1031. A cluster that is not listed adds 1024 for
            // every entry, giving 2055.
            for(int index = 0; index < clusters.size(); index++) {
                int listedCluster = ((Integer) clusters.get(index)).intValue();
                if(listedCluster == cluster) {
                    break;
                }
                resolved += 1024;
            }
            return resolved;
        }
    }

    public ShapeRecordReader(ShapeReader shapereader) {
        this.reader = shapereader;
    }

    /**
     * Shares another reader's drawing group, so readDrawing can run at once, while read on this
     * reader would fail.
     */
    public ShapeRecordReader(ShapeRecordReader shaperecordreader, ShapeReader shapereader) {
        this.m_dgg = shaperecordreader.m_dgg;
        this.reader = shapereader;
    }

    public void read(DrawingGroup drawinggroup, Object obj, byte data[], int start, int end)
            throws Exception {
        try {
            // A reader fills only one drawing group, so a second read fails.
            if(this.m_dgg != null) {
                fail();
            }
            setBuffer(obj, data, start, end);
            this.m_dgg = drawinggroup;
            // The range must open with a record of the group type, whose children readGroupInfo
            // walks.
            if(!nextHeader() || recType != -4096 + 0) {
                fail();
            }
            readGroupInfo();
        } catch(Exception e) {
            // Clearing m_dgg on failure lets read be tried again on this reader.
            this.m_dgg = null;
            throw e;
        }
        releaseBuffer();
    }

    public ShapeContainer readDrawing(Object obj, ShapeEventHandler shapeeventhandler, byte data[], int start,
            int end) throws Exception {
        ShapeContainer drawing;
        try {
            // read, or the copying constructor, must have set the drawing group first.
            if(m_dgg == null) {
                fail();
            }
            setBuffer(obj, data, start, end);
            if(!nextHeader() || recType != -4094) {
                fail();
            }
            drawing = readDrawingContainer(shapeeventhandler);
        } catch(Exception e) {
            // Clearing m_dg after a failure makes a later readSelection return an empty selection.
            m_dg = null;
            throw e;
        }
        releaseBuffer();
        return drawing;
    }

    public void readGelFrame(PropertySet propertyset, Object obj, byte data[], int start, int end)
            throws Exception {
        setBuffer(obj, data, start, end);
        recVer = 15;
        // Only a property record at the start of the range is read into propertyset; any other
        // record type is ignored.
        if(nextHeader()) {
            recordEnd = limit;
            switch (recType) {
                default:
                    break;

                case -4085:
                    // The body is copied out, so properties are parsed from a little-endian
                    // ByteBuffer that is independent of the window.
                    propertyset.readProperties(ByteBuffer.wrap(readRemaining()).order(ByteOrder.LITTLE_ENDIAN), m_dgg, recInstance);
                    break;
            }
        }
        releaseBuffer();
    }

    public void readSelection(ShapeSelection shapeselection, Object obj, byte data[], int start, int end)
            throws Exception {
        // The selection is emptied and marked for update first, so it ends up empty when there is
        // no drawing or no selection record.
        shapeselection.selectionType = 0;
        shapeselection.focus = null;
        shapeselection.shapes.clear();
        shapeselection.needsUpdate = true;
        if(m_dg == null) {
            return;
        }
        setBuffer(obj, data, start, end);
        if(nextHeader()) {
            recordEnd = limit;
            switch (recType) {
                default:
                    break;

                case -3815:
                    // Body layout: count, selection type (low 16 bits kept), focus shape id, then
                    // count shape ids.
                    int count = readInt();
                    shapeselection.selectionType = (short) (0xffff & readInt());
                    shapeselection.focus = m_dg.findShape(readInt());
                    for(int n = 0; n < count; n++) {
                        // Ids unknown to the drawing are skipped, so the selection can hold fewer
                        // shapes than count.
                        ShapeImpl shape = m_dg.findShape(readInt());
                        if(shape != null) {
                            shapeselection.shapes.add(shape);
                        }
                    }
                    // Without a valid focus, the first selected shape becomes the focus.
                    if(shapeselection.focus == null && shapeselection.shapes.getSize() > 0) {
                        shapeselection.focus = (ShapeImpl) shapeselection.shapes.getObject(0);
                    }
                    break;
            }
        }
        releaseBuffer();
    }

    protected void setBuffer(Object obj, byte data[], int start, int end)
            throws Exception {
        m_context = obj;
        buffer = data;
        // Setting limit to start makes the first nextHeader read a header right at the start of
        // the range.
        limit = start;
        pos = start;
        bufferBase = start;
        bufferEnd = end;
        recordEnd = 0x7fffffff;
        consumed = 0;
    }

    protected void refillBuffer()
            throws Exception {
        // With no ShapeReader the input cannot be extended, so running past the window counts as a
        // format error.
        if(reader == null) {
            fail();
        }
        // Slides the window forward by moving indices back by its size. For example, with base 0
        // and end 100, a limit of 150 becomes 50 and consumed grows by 100. The reader's return
        // value becomes the new end.
        int i = bufferEnd - bufferBase;
        limit -= i;
        recordEnd -= i;
        consumed += i;
        bufferEnd = reader.getMoreBytes(m_context);
        pos = bufferBase;
    }

    protected void releaseBuffer()
            throws Exception {
        buffer = null;
        bufferEnd = 0;
        m_context = null;
    }

    // Reads the next 8-byte record header of the current container; false at the container's end.
    boolean nextHeader()
            throws Exception {
        // Skips any unread part of the previous record, refilling until its end falls inside the
        // window, then positions there.
        for(; limit > bufferEnd; refillBuffer()) {
        }
        pos = limit;
        // Reaching the container end exactly means there are no more children, while a header that
        // would run past it fails.
        if(limit == recordEnd) {
            return false;
        }
        limit += 8;
        if(limit > recordEnd) {
            fail();
        }
        readHeader();
        // After the header, pos is at the body, so limit becomes the end of this record's body.
        limit = pos + recLen;
        return true;
    }

    final void copyBytes(byte dest[], int length)
            throws Exception {
        // Unlike readBytes, the copy does not check length against limit and continues across
        // refills. Afterwards limit is set to where the copy stopped.
        if(limit - pos >= length) {
            readBytes(dest, length);
            return;
        }
        int offset = 0;
        while(bufferEnd - pos < length) {
            int available = bufferEnd - pos;
            System.arraycopy(buffer, pos, dest, offset, available);
            offset += available;
            pos += available;
            length -= available;
            int consumedBytes = bufferEnd - bufferBase;
            recordEnd -= consumedBytes;
            consumed += consumedBytes;
            bufferEnd = reader.getMoreBytes(m_context);
            pos = 0;
        }
        System.arraycopy(buffer, pos, dest, offset, length);
        pos += length;
        limit = pos;
    }

    final void readHeader()
            throws Exception {
        // The first 16 bits pack the version in the low 4 bits and the instance in the high 12;
        // for example, 0x001F gives recVer 15 and recInstance 1.
        short i = readShort();
        recVer = i & 0xf;
        recInstance = (i & 0xfff0) >>> 4;
        recType = readShort();
        recLen = readInt();
    }

    final void readBytes(byte dest[], int length)
            throws Exception {
        // Fails before copying anything if the record holds fewer than length bytes; the loop then
        // copies one window at a time.
        if(limit - pos < length) {
            fail();
        }
        int offset = 0;
        while(bufferEnd - pos < length) {
            int available = bufferEnd - pos;
            System.arraycopy(buffer, pos, dest, offset, available);
            offset += available;
            pos += available;
            length -= available;
            refillBuffer();
        }
        System.arraycopy(buffer, pos, dest, offset, length);
        pos += length;
    }

    final int enterRecord() throws Exception {
        // Turns the record just read by nextHeader into the current container. Its end becomes
        // recordEnd, and limit moves back to pos so the next nextHeader reads its first child. The
        // returned outer end is absolute, so it survives refills.
        int savedRecordEnd = recordEnd + consumed;
        recordEnd = limit;
        limit = pos;
        return savedRecordEnd;
    }

    final void leaveRecord(int savedRecordEnd) throws Exception {
        // Jumps past any unread children to the container end, then restores the outer end. For
        // example, a saved 500 after 100 consumed bytes becomes 400 in window terms.
        for(; recordEnd > bufferEnd; refillBuffer()) {
        }
        pos = recordEnd;
        limit = recordEnd;
        recordEnd = savedRecordEnd - consumed;
    }

    void readBlipStore()
            throws Exception {
        // The store header's instance is taken as the number of table entries to reserve.
        m_dgg.m_imageTable.preAllocate(recInstance);
        int i = enterRecord();
        do {
            if(!nextHeader()) {
                break;
            }
            switch (recType) {
                case -4089:
                    byte btType = readByte();
                    // readByte sign-extends, so type bytes of 128 or more come out negative and
                    // fail this range check.
                    if(btType < 0 || btType >= s_imageFormats.length) {
                        fail();
                    }
                    ImageFormat fmt = s_imageFormats[btType];
                    Guid guid = new Guid();
                    Guid guid1 = new Guid();
                    skipBytes(1);
                    readBytes(guid.m_bytes, 16);
                    skipBytes(2);
                    int k = readInt();
                    int l = readInt();
                    skipBytes(4);
                    short usage = (short) readByte();
                    byte btNameLength = readByte();
                    skipBytes(2);
                    String name = null;
                    // The name is read as 16-bit code units up to a zero unit; btNameLength only
                    // decides whether a name is present.
                    if(btNameLength > 0) {
                        MutableText mutabletext = new MutableText();
                        char ch;
                        while((ch = (char) readShort()) != 0){
                            mutabletext.append(ch);
                        }
                        name = mutabletext.toString();
                    }
                    byte blipData[] = null;
                    char find = 255;
                    boolean bCompressed = false;
                    // A positive k means an embedded data record follows the entry fields.
                    if(k > 0) {
                        // The embedded header is read with readHeader rather than nextHeader, so
                        // limit stays at the end of the store entry and still bounds the reads.
                        readHeader();
                        // Bit 0 of the embedded instance marks compression and decides whether a
                        // second 16-byte id is read into guid.
                        bCompressed = (recInstance & 1) != 0;
                        switch (btType) {
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                readBytes(guid1.m_bytes, 16);
                                if(bCompressed == true) {
                                    readBytes(guid.m_bytes, 16);
                                }
                                // Only formats that are not metafiles carry one extra byte, kept
                                // in find; find stays 255 otherwise.
                                if(!ImageBlip.isFormatMetafile(fmt)) {
                                    find = (char) readByte();
                                }
                                // The data size is what is left of the entry. When that is less
                                // than the embedded length, recLen minus 17 is used instead, and
                                // copyBytes reads on across refills.
                                int metafileDataSize = limit - pos;
                                if(limit == 0x1ff9) {
                                    metafileDataSize -= 0;
                                }
                                if(metafileDataSize < recLen) {
                                    metafileDataSize = recLen - 17;
                                }
                                int i1 = metafileDataSize;
                                if(i1 < 0) {
                                    fail();
                                }
                                blipData = new byte[i1];
                                copyBytes(blipData, i1);
                                break;

                            default:
                                // Formats outside 2 to 7 take every remaining byte of the entry.
                                blipData = new byte[remaining()];
                                readBytes(blipData, remaining());
                                break;
                        }
                    } else {
                        // Entries without data are still added to the table, with no bytes and the
                        // error format.
                        blipData = null;
                        bCompressed = false;
                        fmt = ImageBlip.eFormatError;
                    }
                    ImageBlip imageblip = new ImageBlip(blipData, fmt, name, usage, l, guid, guid1, bCompressed,
                            m_dgg.getGroup(), find);
                    m_dgg.m_imageTable.add(imageblip);
                    break;
                default:
                    break;
            }
        } while(true);
        leaveRecord(i);
    }

    void readGroupInfo()
            throws Exception {
        int i = enterRecord();
        // The group fails unless at least one id-cluster record was seen.
        boolean bIdclusters = false;
        do {
            if(!nextHeader()) {
                break;
            }
            switch (recType) {
                case -4095:
                    readBlipStore();
                    break;

                case -4090:
                    bIdclusters = true;
                    readInt();
                    // The second int is one more than the number of (drawing id, int) pairs that
                    // follow, and cluster numbers start at 1; for example, 3 gives clusters 1 and
                    // 2.
                    int clusterLimit = readInt();
                    readInt();
                    readInt();
                    m_dgg.shapes.clear();
                    for(int cluster = 1; cluster < clusterLimit; cluster++) {
                        int drawingId = readInt();
                        shapeIdInfo.addCluster(drawingId, cluster);
                        readInt();
                    }

                    break;

                case -3814:
                    // The instance is the colour count and must fit the array. The position is the
                    // count modulo 8; for example, 10 colours give 2.
                    if(recInstance > m_dgg.m_mruColors.length) {
                        fail();
                    }
                    m_dgg.m_nMruColors = recInstance;
                    for(int k = 0; k < recInstance; k++) {
                        m_dgg.m_mruColors[k] = readInt();
                    }

                    m_dgg.m_nMruPos = m_dgg.m_nMruColors % 8;
                    break;
            }
        } while(true);
        if(!bIdclusters) {
            fail();
        }
        leaveRecord(i);
    }

    ShapeContainer readDrawingContainer(ShapeEventHandler shapeeventhandler)
            throws Exception {
        // m_dg is reset so that a missing drawing record is caught at the end.
        m_dg = null;
        int i = enterRecord();
        do {
            if(!nextHeader()) {
                break;
            }
            switch (recType) {
                case -4093:
                    // The shape tree may only come after the drawing record.
                    if(m_dg == null) {
                        fail();
                    }
                    readShapeTree(true);
                    break;

                case -4088:
                    // The instance is the drawing id, and it also selects the cluster list used to
                    // number this drawing's shapes.
                    m_dg = shapeeventhandler.createDrawing(m_dgg, recInstance, this);
                    shapeIdInfo.setDrawingId(recInstance);
                    // The first 4 bytes of the body are skipped, and the next int is read and
                    // discarded.
                    skipBytes(4);
                    readInt();
                    m_dgg.addDrawing(m_dg, recInstance, this);
                    if(!m_dgg.bHeaderFooter) {
                        reader.initDrawingClient(shapeeventhandler, m_dg);
                    }
                    break;

                case -3816:
                    if(m_dg == null) {
                        fail();
                    }
                    // The instance counts the pairs of 16-bit values that follow.
                    for(int k = 0; k < recInstance; k++) {
                        m_dg.loadRegroupItem(new RegroupItem(readShort(), readShort()), this);
                    }

                    break;
            }
        } while(true);
        if(m_dg == null) {
            fail();
        }
        leaveRecord(i);
        return m_dg;
    }

    void readShapeContainer()
            throws Exception {
        // The first child of the top-level tree must be a shape container that describes the
        // top-level group.
        if(nextHeader() && recType == -4092) {
            int i = enterRecord();
            boolean bShapegroup = false;
            boolean bForCluster = false;
            do {
                if(!nextHeader()) {
                    break;
                }
                switch (recType) {
                    case -4087:
                        bShapegroup = true;
                        break;

                    case -4086:
                        // The shape-id record must follow the group marker within this container.
                        if(!bShapegroup) {
                            fail();
                        }
                        bForCluster = true;
                        int k = readInt();
                        // The top-level group has no parent group. It becomes the drawing's root
                        // group and m_spgr, the parent for the shapes that follow.
                        m_spgr = new GroupShape(m_dg, k, null, this);
                        m_dg.setDrawing(m_spgr, this);
                        if((readInt() & 7) != 5) {
                            fail();
                        }
                        break;
                }
            } while(true);
            if(!bForCluster) {
                fail();
            }
            leaveRecord(i);
        } else {
            fail();
        }
    }

    void readShapeTree(boolean flag)
            throws Exception {
        int i = enterRecord();
        // flag is true only for the drawing's top-level tree, whose first child readShapeContainer
        // handles. A nested tree must open with a shape container, which is read as its group.
        if(flag) {
            readShapeContainer();
        } else if(nextHeader()) {
            if(recType != -4092) {
                fail();
            }
            readShape(true);
        }
        do {
            if(!nextHeader()) {
                break;
            }
            switch (recType) {
                case -4093:
                    // m_spgr is saved and restored because the nested tree sets it to its own
                    // group, and later siblings must attach to this tree's group.
                    GroupShape g = m_spgr;
                    readShapeTree(false);
                    m_spgr = g;
                    break;

                case -4092:
                    readShape(false);
                    break;
            }
        } while(true);
        leaveRecord(i);
    }

    void readShape(boolean flag)
            throws Exception {
        // m_sp starts null, so child records that need a shape fail if they come before the
        // shape-id record.
        m_sp = null;
        int i = enterRecord();
        IntRect intrect = null;
        do {
            if(!nextHeader()) {
                break;
            }
            switch (recType) {
                case -4087:
                    intrect = new IntRect(readInt(), readInt(), readInt(), readInt());
                    break;

                case -4086:
                    // For a group's own container (flag true), the coordinate-space record must
                    // come before the shape-id record.
                    if(flag == true && intrect == null) {
                        fail();
                    }
                    int shapeId = readInt();
                    if(flag != true) {

                        // recInstance is the shape type; a null result drops the whole record.
                        m_sp = createShape(recInstance, shapeId);
                        if(m_sp == null) {
                            leaveRecord(i);
                            return;
                        }

                        // The default name uses the per-drawing number from the id clusters; a
                        // name property read later can replace it.
                        int instId = shapeIdInfo.resolveShapeId(shapeId);
                        String Name = m_sp.getDefaultName(instId);
                        m_sp.setName(Name);

                        // Flag bits: 1 must be clear here, 2 must be set exactly when the shape is
                        // not top-level, and 4 must be clear. Bit 8 drops the shape, and bits 64
                        // and 128 set the horizontal and vertical flip.
                        int flags = readInt();
                        if((flags & 1) != 0 ^ flag == true) {

                            fail();

                        }
                        if(((flags & 2) != 0) ^ !m_sp.isTopLevel()) {
                            fail();
                        }

                        if((flags & 4) != 0) {
                            fail();
                        }

                        if((flags & 8) == 0) {
                            m_sp.m_bFlipH = (flags & 64) != 0;
                            m_sp.m_bFlipV = (flags & 128) != 0;
                        } else {

                            m_sp = null;
                            leaveRecord(i);
                            return;

                        }
                    } else {
                        // A group becomes the new m_spgr, so the shapes after it in the same tree
                        // get it as their parent; readShapeTree restores the outer group
                        // afterwards.
                        m_spgr = createGroup(shapeId);
                        m_sp = m_spgr;
                        m_spgr.setCoordinateSpace(intrect);
                    }
                    break;

                case -4085:
                    if(m_sp == null) {
                        fail();
                    }
                    ByteBuffer propBuffer;
                    // The body is copied out and parsed as little-endian, then applyProperties
                    // lets a non-empty name property replace the default name.
                    propBuffer = ByteBuffer.wrap(readRemaining()).order(ByteOrder.LITTLE_ENDIAN);
                    m_sp.readProperties(propBuffer, m_dgg, recInstance);
                    applyProperties(m_sp, m_sp);
                    break;

                case -4083:
                    if(m_sp == null) {
                        fail();
                    }
                    // When the whole record lies in the window, its bytes are handed over in place
                    // without copying; otherwise readRemaining gathers them across refills. Either
                    // way pos is not advanced, because nextHeader jumps to limit.
                    if(limit <= bufferEnd) {
                        reader.readClientTextbox(m_context, m_sp, buffer, pos, limit - pos);
                        break;
                    }
                    byte textboxData[] = readRemaining();
                    reader.readClientTextbox(m_context, m_sp, textboxData, 0, textboxData.length);
                    break;

                case -4081:
                    if(m_sp == null) {
                        fail();
                    }
                    m_sp.setChildAnchor(new IntRect(readInt(), readInt(), readInt(), readInt()));
                    break;

                case -4080:
                    if(m_sp == null) {
                        fail();
                    }
                    if(limit <= bufferEnd) {
                        m_sp.initClientAnchor(reader.readClientAnchor(m_context, buffer, pos, limit - pos));
                        break;
                    }
                    byte anchorData[] = readRemaining();
                    m_sp.initClientAnchor(reader.readClientAnchor(m_context, anchorData, 0, anchorData.length));
                    break;

                case -4079:
                    if(m_sp == null) {
                        fail();
                    }
                    if(limit <= bufferEnd) {
                        // The reader may return a different shape object, which replaces m_sp, and
                        // a null result drops the shape.
                        m_sp = reader.readClientData(m_context, m_sp, buffer, pos, limit - pos);
                    } else {
                        byte clientData[] = readRemaining();
                        m_sp = reader.readClientData(m_context, m_sp, clientData, 0, clientData.length);
                    }
                    if(m_sp == null) {
                        leaveRecord(i);
                        return;
                    }
                    break;
            }
        } while(true);
        // a shape whose client data made no known client of it is read to its end and dropped
        if(m_sp instanceof ClientShape.Stub) {
            m_sp = null;
        } else {
            // A kept shape is inserted into its parent group only here, after all of its records
            // were read.
            m_sp.getParentGroupShape().insertShape(m_sp, false);
        }
        leaveRecord(i);
    }

    final int remaining() {
        return limit - pos;
    }

    final int readLittleEndian(int byteCount)
            throws Exception {
        // Slow path for values that straddle the window end: bytes are taken low first with
        // refills in between, so 0x34 then 0x12 give 0x1234. This method does not check limit; its
        // callers do.
        int value = 0;
        for(int n = 0; n < byteCount; n++) {
            if(pos == bufferEnd) {
                refillBuffer();
            }
            value |= (buffer[pos++] & 0xff) << n * 8;
        }

        return value;
    }

    final byte readByte()
            throws Exception {
        if(limit - pos < 1) {
            fail();
        }
        return (byte) (bufferEnd - pos >= 1 ? buffer[pos++] & 0xff : readLittleEndian(1));
    }

    final int readInt()
            throws Exception {
        if(limit - pos < 4) {
            fail();
        }
        // The fast path assembles the int in place when four bytes remain in the window.
        return bufferEnd - pos < 4 ? readLittleEndian(4) : buffer[pos++] & 0xff | (buffer[pos++] & 0xff) << 8
                | (buffer[pos++] & 0xff) << 16 | (buffer[pos++] & 0xff) << 24;
    }

    final short readShort()
            throws Exception {
        if(limit - pos < 2) {
            fail();
        }
        return (short) (bufferEnd - pos >= 2 ? buffer[pos++] & 0xff | (buffer[pos++] & 0xff) << 8
                : readLittleEndian(2));
    }

    final void skipBytes(int i)
            throws Exception {
        if(limit - pos < i) {
            fail();
        }
        int j = 0;
        for(pos += i; pos > bufferEnd; refillBuffer()) {
            j = pos = pos - bufferEnd + bufferBase;
        }

        if(j != 0) {
            pos += j;
        }
    }

    final byte[] readRemaining()
            throws Exception {
        // Copies the rest of the current record into a new array, refilling as needed. pos is left
        // short of limit, and nextHeader later skips to limit.
        byte bytes[] = new byte[limit - pos];
        int i = 0;
        for(; limit > bufferEnd; refillBuffer()) {
            System.arraycopy(buffer, pos, bytes, i, bufferEnd - pos);
            i += bufferEnd - pos;
            pos = bufferEnd;
        }

        System.arraycopy(buffer, pos, bytes, i, limit - pos);
        return bytes;
    }

    static final void fail()
            throws Exception {
        throw new FileException();
    }

    protected ShapeImpl createShape(int shapeType, int shapeId)
            throws Exception {
        // The shape-id record's instance selects the shape class. Unknown types become a stub,
        // which readShape drops unless readClientData replaces it.
        switch (shapeType) {
            case 0:
                return new CommentShape(m_dg, shapeId, m_spgr, (short) 9, this);

            case 1:
                return new CommentShape(m_dg, shapeId, m_spgr, (short) 0, this);

            case 3:
                return new CommentShape(m_dg, shapeId, m_spgr, (short) 1, this);

            case 19:
                return new CommentShape(m_dg, shapeId, m_spgr, (short) 19, this);

            case 109:
            case 202:
                return new CommentShape(m_dg, shapeId, m_spgr, (short) 3, this);

            case 20:
            case 32:
                return new CommentShape(m_dg, shapeId, m_spgr, (short) 2, this);

            case 75:
                return new PictureImpl(m_dg, shapeId, m_spgr, this);

            case 201:
                // Stubs of type 201 also get a shape number from the id clusters.
                ClientShape.Stub stub = new ClientShape.Stub(m_dg, shapeId, m_spgr, this);
                stub.setShapeNumber(shapeIdInfo.resolveShapeId(shapeId), this);
                return stub;

            default:
                return new ClientShape.Stub(m_dg, shapeId, m_spgr, this);
        }
    }

    protected GroupShape createGroup(int shapeId)
            throws Exception {
        // Group shape-id records must have instance 0.
        if(recInstance != 0) {
            fail();
        }
        return new GroupShape(m_dg, shapeId, m_spgr, this);
    }

    public Object getFileRecoveryCookie() {
        return reader.getFileRecoveryCookie();
    }

    private void applyName(ShapeImpl shape, PropertySet pset) {
        // Property 896 is read as the shape name; only a value that StringUtils.isNotNullOrEmpty
        // accepts replaces the current name.
        String strName = pset.getString((short) 896);
        if(StringUtils.isNotNullOrEmpty(strName, true)) {
            shape.setName(strName);
        }
    }

    private void applyReserved(ShapeImpl shape, PropertySet pset) {
    }

    private void applyProperties(ShapeImpl shape, PropertySet pset) {
        applyName(shape, pset);
        applyReserved(shape, pset);
    }
}
