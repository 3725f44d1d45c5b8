/*
 * Serializes a drawing group, its shape containers, shape selections and standalone property sets
 * into one reused RecordOutputStream as nested length-prefixed records, and returns the stream's
 * ByteBuffer after each call. Every record goes through beginRecord and endRecord, which keep a
 * stack of open length fields so that containers can nest and have their lengths patched when they
 * close. write(DrawingGroup) must run first for a non-transient group, because it builds the
 * LegacyShapeIDWriteInfo handle table that the container and selection writers read later.
 * Anchors, client data and text boxes are passed to the ClientDataWriter given at construction,
 * along with the caller's userData.
 */
package app.drawing;

import app.io.RecordOutputStream;

import app.richtext.IntRect;

import app.sheet.DrawingAnchor;

import app.sheet.Sheet;

import sheet.core.CopyableBase;
import sheet.core.ObjectArray2;
import sheet.core.StringUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class DrawingWriter extends CopyableBase implements ImageFormats
{
    public DrawingWriter(ClientDataWriter clientdatawriter)
    {
        // One output buffer serves every write call, and each call clears it with limit(0) before
        // writing.
        m_buffer = RecordOutputStream.allocate(4096);
        // These are stacks of open-record length positions and body starts, indexed by m_depth, so
        // their 64 entries cap the nesting depth.
        m_sizePos = new int[64];
        m_dataStart = new int[64];
        m_depth = 0;
        m_clientDataWriter = clientdatawriter;
    }

    public ByteBuffer write(DrawingGroup drawinggroup)
        throws Exception
    {
        // Clears output from any earlier call, so a transient group produces an empty buffer.
        m_buffer.limit(0);
        if(!drawinggroup.isTransient())
        {
            drawinggroup.prepareForWrite();
            beginContainer((short)-4096);
            // The group header record has instance 0. Its body holds four counts, then one
            // factory-index and handle-count pair for each cluster from index 1 onward.
            beginRecord((short)-4090, 0, 0);
            // Handles for every shape are assigned here and kept in m_shapeIdInfo for the later
            // container and selection writes.
            m_shapeIdInfo = new LegacyShapeIDWriteInfo(drawinggroup);
            m_buffer.putInt(m_shapeIdInfo.getObjectCount());
            int clusters = m_shapeIdInfo.getClusterCount();
            m_buffer.putInt(clusters);
            // Total shape ids: each non-transient container counts its patriarch plus
            // getShapeCount. For example, two containers with 3 and 0 shapes give 4 + 1 = 5.
            m_buffer.putInt(countShapes(drawinggroup));
            m_buffer.putInt(countNonTransientShapes(drawinggroup));
            for(int k = 1; k < clusters; k++)
            {
                LegacyShapeIDWriteInfo.Cluster cluster = m_shapeIdInfo.getCluster(k);
                m_buffer.putInt(cluster.getFactory().getIndex());
                m_buffer.putInt(cluster.getHandleCount());
            }

            endRecord();
            if(drawinggroup.m_nMruColors > 0)
            {
                // The instance field carries the colour count, and the body holds one int per
                // colour.
                beginRecord((short)-3814, 0, drawinggroup.m_nMruColors);
                for(int l = 0; l < drawinggroup.m_nMruColors; l++)
                    m_buffer.putInt(drawinggroup.m_mruColors[l]);

                endRecord();
            }
            if(drawinggroup.m_imageTable.hasImages())
            {
                ImageTable imagetable = drawinggroup.m_imageTable;
                int imageCount = imagetable.getSize();
                // The image container has version 15 and the image count as its instance, and one
                // record per image follows.
                beginContainer((short)-4095, 15, imageCount);
                for(int i = 0; i < imageCount; i++)
                {
                    ImageBlip imageblip = imagetable.getImage(i);
                    String name = imageblip.getName();
                    int format = imageblip.getEscherFormat();
                    // Each image record has version 2 and the format as its instance, and the
                    // format byte is repeated in the body.
                    beginRecord((short)-4089, 2, format);
                    m_buffer.put((byte)format);
                    m_buffer.put((byte)0);
                    m_buffer.put(imageblip.getPrimaryGUID().m_bytes);
                    m_buffer.putShort((short)255);
                    // Remembers where the block size goes, so it can be patched once the image
                    // data has been written.
                    int pos = m_buffer.position();
                    m_buffer.putInt(0); // block size
                    m_buffer.putInt(imageblip.m_refCount);
                    m_buffer.putInt(0);
                    m_buffer.put((byte)imageblip.m_flags);
                    // The name length is in bytes: UTF-16 characters plus a terminating null. A
                    // 3-character name gives (1 + 3) * 2 = 8, and the byte cast keeps only the low
                    // 8 bits.
                    m_buffer.put((byte)(name != null ? (1 + name.length()) * 2 : 0));
                    m_buffer.put((byte)0);
                    m_buffer.put((byte)0);
                    if(name != null)
                    {
                        name = imageblip.getName();
                        for(int j = 0; j < name.length(); j++)
                            m_buffer.putChar(name.charAt(j));

                        m_buffer.putChar('\0');
                    }
                    // Only used images carry their data; for the others the block size stays 0.
                    if(imageblip.isUsed())
                    {
                        short fff0 = imageblip.getEscherRec(format);
                        short inst = imageblip.getEscherInst(format);
                        int dpos = m_buffer.position();
                        beginRecord(fff0, 0, inst);
                        imageblip.writeImageData(format, m_buffer);
                        endRecord();
                        // The block size covers the nested record including its 8-byte header,
                        // because dpos is taken before beginRecord. For example, 100 bytes of
                        // image data give 108.
                        m_buffer.putInt(pos, m_buffer.position() - dpos); //block size
                        
                    }
                    // Closing the image record here makes its length include the name and any
                    // nested data.
                    endRecord();
                }

                endContainer();
                // Three fixed properties follow the image container, and this record is written
                // only when the table has images.
                PropertySet propertyset = new PropertySet();
                propertyset.putInt((short)191, 0x80008);
                propertyset.putInt((short)385, 0x8000041);
                propertyset.putInt((short)448, 0x8000040);
                beginRecord((short)-4085, 3, propertyset.getNumProperties());
                propertyset.writeProperties(m_buffer);
                endRecord();
                propertyset.clear();
            }
            endContainer();
            // Rewinds to the start before the buffer is handed out.
            m_buffer.position(0);
        }
        return m_buffer.getByteBuffer();
    }

    /**
     * Sums countShapeIds over all containers, so transient containers add 0.
     */
    private int countShapes(DrawingGroup drawinggroup)
        throws Exception
    {
        int cnt = 0;
        for(int k = 0; k < drawinggroup.getShapeCount(); k++)
            cnt += countShapeIds(drawinggroup.getShape(k));

        return cnt;
    }

    /**
     * Counts containers, not the shapes inside them.
     */
    private int countNonTransientShapes(DrawingGroup drawinggroup)
        throws Exception
    {
        int cnt = 0;
        for(int k = 0; k < drawinggroup.getShapeCount(); k++)
            if(!drawinggroup.getShape(k).isTransient())
                cnt++;

        return cnt;
    }

    /**
     * write(DrawingGroup) must already have run on the group that holds this container.
     * getHandleFactory returns null for a container it never registered, and the getIndex call
     * then throws.
     */
    public ByteBuffer write(ShapeContainer shapecontainer, Object obj)
        throws Exception
    {
        m_buffer.limit(0);
        if(shapecontainer.isTransient())
        {
            m_buffer.position(0);
            return m_buffer.getByteBuffer();
        }
        // userData is visible to the anchor, client data and textbox writers only while this
        // container is being written.
        userData = obj;
        beginContainer((short)-4094);
        DrawingWriter.LegacyShapeIDWriteInfo.HandleFactory handlefactory = m_shapeIdInfo.getHandleFactory(shapecontainer);
        // The container header has the factory index as its instance. Its body holds the id count
        // and the value of the factory's last assigned handle.
        beginRecord((short)-4088, 0, handlefactory.getIndex());
        m_buffer.putInt(countShapeIds(shapecontainer));
        m_buffer.putInt(handlefactory.getHandle().getValue());
        endRecord();
        if(shapecontainer.hasRegroupItems())
        {
            ObjectArray2 objectarray2 = shapecontainer.getRegroupItems();
            int size = objectarray2.getSize();
            // Writes one pair of shorts per regroup item, new before old, with the item count as
            // the instance.
            beginRecord((short)-3816, 0, size);
            for(int i = 0; i < size; i++)
            {
                RegroupItem regroupitem = (RegroupItem)objectarray2.getObject(i);
                m_buffer.putShort(regroupitem.m_fridNew);
                m_buffer.putShort(regroupitem.m_fridOld);
            }

            endRecord();
        }
        // Writes the whole shape tree recursively, starting at the patriarch group.
        writeShape(shapecontainer.getPatriarchGroupShape());
        endContainer();
        userData = null;
        m_buffer.position(0);
        return m_buffer.getByteBuffer();
    }

    public ByteBuffer write(ShapeSelection shapeselection)
        throws Exception
    {
        userData = null;
        m_buffer.limit(0);
        // Counting comes first because the count precedes the handles. Both passes use the same
        // filter (non-null, not transient, not deleted), so the count matches the handles written.
        int selCnt = 0;
        for(int k = 0; k < shapeselection.shapes.getSize(); k++)
        {
            ShapeImpl shapeimpl = (ShapeImpl)shapeselection.shapes.getObject(k);
            if(shapeimpl != null && !shapeimpl.isTransient() && !shapeimpl.isDeleted())
                selCnt++;
        }

        // Nothing is written when no shape qualifies or there is no focus shape; the returned
        // buffer is then empty.
        if(selCnt > 0 && shapeselection.focus != null)
        {
            beginRecord((short)-3815, 0, 0);
            m_buffer.putInt(selCnt);
            m_buffer.putInt(shapeselection.selectionType & 0xffff);
            // getHandle throws NullPointerException if the focus shape got no handle in the last
            // group write.
            m_buffer.putInt(m_shapeIdInfo.getHandle(shapeselection.focus));
            for(int i = 0; i < shapeselection.shapes.getSize(); i++)
            {
                ShapeImpl shape = (ShapeImpl)shapeselection.shapes.getObject(i);
                if(shape != null && !shape.isTransient() && !shape.isDeleted())
                    m_buffer.putInt(m_shapeIdInfo.getHandle(shape));
            }

            endRecord();
        }
        m_buffer.position(0);
        userData = null;
        return m_buffer.getByteBuffer();
    }

    /**
     * A non-transient container accounts for its patriarch group plus its getShapeCount shapes.
     */
    private int countShapeIds(ShapeContainer shapecontainer)
        throws Exception
    {
        return shapecontainer.isTransient() ? 0 : 1 + shapecontainer.getShapeCount();
    }

    /**
     * Skipping a transient shape also skips its whole subtree. A group gets an outer container
     * holding its own shape container and then each child, written recursively; a non-group gets
     * only the shape container.
     */
    private void writeShape(ShapeImpl shape)
        throws Exception
    {
        if(shape.isTransient())
            return;
        shape.prepareForWrite();
        boolean gp = shape.isGroup();
        if(gp)
            beginContainer((short)-4093);
        beginContainer((short)-4092);
        if(gp)
        {
            // The group coordinate space is written as four ints: left, top, right, bottom.
            beginRecord((short)-4087, 1, 0);
            IntRect rect = ((GroupShape)shape).getCoordinateSpaceReadOnly();
            m_buffer.putInt(rect.left);
            m_buffer.putInt(rect.top);
            m_buffer.putInt(rect.right);
            m_buffer.putInt(rect.bottom);
            endRecord();
        }
        // The shape record has the type code as its instance. Its body holds the shape's handle
        // and a flag word.
        beginRecord((short)-4086, 2, getShapeTypeCode(shape));
        m_buffer.putInt(m_shapeIdInfo.getHandle(shape));
        // Flag bits as set below: 1 group, 4 patriarch group, 2 neither patriarch nor top-level,
        // 64 and 128 flips, 512 anchored, 2048 not a group. For example, an anchored top-level
        // non-group flipped horizontally gives 64 | 512 | 2048 = 2624.
        int i = 0;
        if(gp)
        {
            i |= 1;
            if(shape.isPatriarchGroup())
                i |= 4;
        }
        if(!shape.isPatriarchGroup() && !shape.isTopLevel())
            i |= 2;
        if(shape.m_bFlipH)
            i |= 64;
        if(shape.m_bFlipV)
            i |= 128;
        if(shape.hasAnchor())
            i |= 512;
        if(!gp)
            i |= 2048;
        m_buffer.putInt(i);
        endRecord();
        if(!shape.isPatriarchGroup())
            addShapeProperties(shape, shape);
        // Read after the name is added, so the count includes it. No property record is written
        // when the shape has no properties.
        int numProps = shape.getNumProperties();
        if(numProps > 0)
        {
            beginRecord((short)-4085, 3, numProps);
            int j = shape.computeSize();
            j += 8;
            shape.writeProperties(m_buffer);
            endRecord();
        }
        // Top-level shapes use the client anchor and nested shapes use the child anchor. The
        // patriarch has no anchor, client data or textbox.
        if(!shape.isPatriarchGroup())
        {
            if(shape.isTopLevel())
                writeClientAnchor(shape);
            else
                writeChildAnchor(shape);
            writeClientData(shape);
            writeClientTextbox(shape);
        }
        endContainer();
        if(gp)
        {
            GroupShape groupshape = (GroupShape)shape;
            for(int k = 0; k < groupshape.getShapeCount(); k++)
                writeShape(groupshape.getShapeImpl(k));

            endContainer();
        }
    }

    /**
     * Writes a single property record into the cleared buffer, or nothing when the set is empty.
     */
    public ByteBuffer writeGelFrame(PropertySet propertyset, Object obj)
        throws Exception
    {
        userData = obj;
        m_buffer.limit(0);
        int size = propertyset.getNumProperties();
        if(size > 0)
        {
            beginRecord((short)-4085, 3, size);
            propertyset.writeProperties(m_buffer);
            endRecord();
        }
        m_buffer.position(0);
        userData = null;
        return m_buffer.getByteBuffer();
    }

    /**
     * A container is an ordinary record with version 15 and instance 0 by default, and
     * endContainer patches its length.
     */
    private void beginContainer(short type)
        throws Exception
    {
        beginContainer(type, 15, 0);
    }

    private void beginContainer(short type, int version, int instance)
        throws Exception
    {
        beginRecord(type, version, instance);
    }

    private void endContainer()
        throws Exception
    {
        endRecord();
    }

    private void writeChildAnchor(ShapeImpl shapeimpl)
        throws Exception
    {
        beginRecord((short)-4081, 0, 0);
        IntRect rect = shapeimpl.getChildAnchorReadOnly();
        m_buffer.putInt(rect.left);
        m_buffer.putInt(rect.top);
        m_buffer.putInt(rect.right);
        m_buffer.putInt(rect.bottom);
        endRecord();
    }

    /**
     * Header/footer drawing groups write their anchor here; all other groups defer to the
     * ClientDataWriter.
     */
    private void writeClientAnchor(ShapeImpl shapeimpl)
        throws Exception
    {
        beginRecord((short)-4080, 0, 0);
        if(shapeimpl.getDrawingGroup().bHeaderFooter)
            writeHeaderFooterAnchor(m_buffer, userData, shapeimpl.getClientAnchorReadOnly(), shapeimpl.m_dg.getClient());
        else
            m_clientDataWriter.writeClientAnchor(m_buffer, userData, shapeimpl.getClientAnchorReadOnly(), shapeimpl.m_dg.getClient());
        endRecord();
    }

    // anchor of a header/footer drawing, written without the client data writer
    private void writeHeaderFooterAnchor(RecordOutputStream m_buffer, Object obj, Boundable boundable, ShapeEventHandler shapeeventhandler)
    {
        // The boundable must be a DrawingAnchor, otherwise the cast throws ClassCastException.
        DrawingAnchor drcClientAnchor = (DrawingAnchor)boundable;
        Sheet.fromDrawingClient(shapeeventhandler);
        // Column and row are each cast to short and followed by the matching m_nC1 or m_nR1 field.
        m_buffer.putShort((short)drcClientAnchor.getCol1());
        m_buffer.putShort(drcClientAnchor.m_nC1);
        m_buffer.putShort((short)drcClientAnchor.getRow1());
        m_buffer.putShort(drcClientAnchor.m_nR1);
        
    }

    private void writeClientData(ShapeImpl shapeimpl)
        throws Exception
    {
        // A client data record appears only when the shape has m_cd set.
        if(shapeimpl.m_cd != null)
        {
            beginRecord((short)-4079, 0, 0);
            m_clientDataWriter.writeClientData(m_buffer, userData, shapeimpl);
            endRecord();
        }
    }

    private void writeClientTextbox(ShapeImpl shapeimpl)
        throws Exception
    {
        if(shapeimpl.hasClientTextbox())
        {
            beginRecord((short)-4083, 0, 0);
            m_clientDataWriter.writeClientTextbox(m_buffer, userData, shapeimpl);
            endRecord();
        }
    }

    // record header: version in the low 4 bits, instance above, then type;
    // the length field is skipped here and filled in by endRecord
    private void beginRecord(short type, int version, int instance)
        throws Exception
    {
        // instance is shifted past the 4 version bits, and the short cast keeps 12 bits of it. For
        // example, version 2 with instance 5 gives 0x52.
        m_buffer.putShort((short)(version & 0xf | instance << 4));
        m_buffer.putShort(type);
        // Saves where the length goes and where the body starts, then pushes. More than 64 nested
        // open records would exceed the stacks.
        int k = m_sizePos[m_depth] = m_buffer.position();
        m_dataStart[m_depth] = k + 4;
        m_depth++;
        m_buffer.skip(4);
    }

    /**
     * Pops the innermost open record and writes its body length at the saved position without
     * moving the stream. A record begun at 0 has its body start at 8, so ending it at 24 stores
     * 16. Each beginRecord needs exactly one endRecord, in reverse order.
     */
    private void endRecord()
        throws Exception
    {
        int i = m_buffer.position();
        m_depth--;
        m_buffer.putInt(m_sizePos[m_depth], i - m_dataStart[m_depth]);
    }

    /**
     * Maps m_eType, and for m_eType 1 also m_eShape, to the instance code of the shape record.
     * m_eShape 3 and 4 both give 202, and any unmapped combination throws Exception and aborts the
     * write.
     */
    private int getShapeTypeCode(ShapeImpl shapeimpl)
        throws Exception
    {
        switch(shapeimpl.m_eType)
        {
        default:
            break;

        case 4:
            return 0;

        case 2:
            return 201;

        case 3:
            return 75;

        case 1:
            switch(shapeimpl.m_eShape)
            {
            default:
                break;

            case 0:
                return 1;

            case 19:
                return 19;

            case 2:
                return 20;

            case 1:
                return 3;

            case 9:
                return 0;

            case 4:
            case 3:
                return 202;
            }
            break;
        }
        throw new Exception();
    }

    private void addNameProperty(ShapeImpl shapeimpl, PropertySet propertyset)
    {
        String s = shapeimpl.getName();
        // The name property is added only for names that StringUtils.isNotNullOrEmpty accepts with
        // its flag set.
        if(StringUtils.isNotNullOrEmpty(s, true))
            propertyset.putString((short)896, s);
    }

    private void addExtraProperties(ShapeImpl shapeimpl, PropertySet propertyset)
    {
    }

    private void addShapeProperties(ShapeImpl shapeimpl, PropertySet propertyset)
    {
        addNameProperty(shapeimpl, propertyset);
        addExtraProperties(shapeimpl, propertyset);
    }

    private RecordOutputStream m_buffer;
    private int m_sizePos[];
    private int m_dataStart[];
    private int m_depth;
    private ClientDataWriter m_clientDataWriter;
    private LegacyShapeIDWriteInfo m_shapeIdInfo;
    private Object userData;

    // Inner class LegacyShapeIDWriteInfo

    private class LegacyShapeIDWriteInfo
    {

        /**
         * Clusters are kept in creation order, and a cluster's position in this list is its index
         * inside handle values.
         */
        private final ObjectArray2 clusters;
        /**
         * Maps each shape to its Handle, and the first assignment for a shape is kept.
         */
        private HashMap shapeHandles;
        private HashMap containerFactories;
        /**
         * Always one above the largest handle value issued, as kept by updateObjectCount.
         */
        private int objectCount;

        /**
         * Works depth-first: the group gets a handle before its children, and nested groups
         * recurse with the same factory. A whole container therefore draws its handles from one
         * factory's clusters.
         */
        private void assignHandles(GroupShape groupshape, HandleFactory handlefactory)
        {
            int j = groupshape.getShapeCount();
            if(shapeHandles.get(groupshape) == null)
                shapeHandles.put(groupshape, handlefactory.assignHandle());
            for(int k = 0; k < j; k++)
            {
                ShapeImpl shapeimpl = groupshape.getShapeImpl(k);
                if(shapeimpl.isGroup())
                    assignHandles((GroupShape)shapeimpl, handlefactory);
                else
                if(shapeHandles.get(shapeimpl) == null)
                    shapeHandles.put(shapeimpl, handlefactory.assignHandle());
            }

        }

        int getObjectCount()
        {
            return objectCount;
        }

        int getClusterCount()
        {
            return clusters.getSize();
        }

        Cluster getCluster(int i)
        {
            return (Cluster)clusters.getObject(i);
        }

        HandleFactory getHandleFactory(ShapeContainer shapecontainer)
        {
            return (HandleFactory)containerFactories.get(shapecontainer);
        }

        /**
         * Throws NullPointerException for a shape that got no handle.
         */
        int getHandle(ShapeImpl shapeimpl)
        {
            return ((Handle)shapeHandles.get(shapeimpl)).getValue();
        }

        private Cluster nextCluster(Cluster cluster1)
        {
            return newCluster(cluster1.getFactory());
        }

        Cluster newCluster(HandleFactory handlefactory)
        {
            int i = clusters.getSize();
            Cluster cluster1 = this. new Cluster(i, handlefactory);
            clusters.add(cluster1);
            return cluster1;
        }

        /**
         * Keeps objectCount at the largest value + 1. For example, values 0, 1 and 1025 leave it
         * at 1026.
         */
        void updateObjectCount(int i)
        {
            if(i >= objectCount)
                objectCount = i + 1;
        }

        // Inner class Cluster

        class Cluster
        {

            /**
             * Hands out positions 0 to 1023 in order.
             */
            Handle allocateHandle()
            {
                // a full cluster continues in a new cluster of the same factory
                if(handleCount > 1023)
                    return nextCluster(this).allocateHandle();
                // A filled slot at the next position means the count and the array disagree.
                if(handles[handleCount] != null)
                    throw new AssertionError();
                Handle handle = new Handle(handleCount, this);
                handles[handleCount] = handle;
                handleCount++;
                return handle;
            }

            int getIndex()
            {
                return index;
            }

            HandleFactory getFactory()
            {
                return factory;
            }

            int getHandleCount()
            {
                return handleCount;
            }

            private final HandleFactory factory;
            private final int index;
            private final Handle handles[] = new Handle[1024];
            private int handleCount;

            Cluster(int i, HandleFactory handlefactory)
            {
                super();
                handleCount = 0;
                index = i;
                factory = handlefactory;
            }
        }


        // Inner class HandleFactory

        private final class HandleFactory
        {

            /**
             * The first call opens a new cluster. Later calls allocate from the previous handle's
             * cluster, which after an overflow is the new one, so a factory fills its clusters one
             * after another.
             */
            Handle assignHandle()
            {
                Handle handle;
                if(m_handle == null)
                {
                    Cluster cluster = newCluster(this);
                    handle = cluster.allocateHandle();
                } else
                {
                    Cluster cluster = m_handle.getCluster();
                    handle = cluster.allocateHandle();
                }
                m_handle = handle;
                return handle;
            }

            int getIndex()
            {
                return index;
            }

            Handle getHandle()
            {
                return m_handle;
            }

            private final int index;
            private Handle m_handle;

            HandleFactory(int i)
            {
                super();
                index = i;
            }
        }

        private final class Handle
        {

            // cluster index in the upper bits, position within the cluster in the low 10 bits
            int getValue()
            {
                // For example, cluster 2 at position 5 gives 2 << 10 | 5 = 2053.
                return cluster.getIndex() << 10 | index;
            }

            Cluster getCluster()
            {
                return cluster;
            }

            private final Cluster cluster;
            private final int index;

            Handle(int i, Cluster cluster)
            {
                index = i;
                this.cluster = cluster;
                // Every new handle raises the object count, so the group header reflects all
                // handles issued.
                updateObjectCount(getValue());
            }
        }


        /**
         * Creates one factory per container index. The factory is registered only for a
         * container's first occurrence, but assignHandles runs for every entry and skips shapes
         * that already have handles.
         */
        private LegacyShapeIDWriteInfo(DrawingGroup drawinggroup)
        {
            clusters = new ObjectArray2(Cluster.class, 1, true);
            shapeHandles = new HashMap();
            containerFactories = new HashMap();
            objectCount = 0;
            int i = drawinggroup.getShapeCount();
            for(int j = 0; j < i; j++)
            {
                HandleFactory handlefactory = this. new HandleFactory(j);
                ShapeContainer shapecontainer = drawinggroup.getShape(j);
                if(containerFactories.get(shapecontainer) == null)
                    containerFactories.put(shapecontainer, handlefactory);
                GroupShape groupshape = shapecontainer.getPatriarchGroupShape();
                assignHandles(groupshape, handlefactory);
            }

        }

    }

}
