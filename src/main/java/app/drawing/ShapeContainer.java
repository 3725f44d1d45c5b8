/*
 * Holds the shapes of one drawing under a patriarch GroupShape. It belongs to a DrawingGroup,
 * which supplies the lock and the layout invalidation, and to a ShapeEventHandler client, which
 * allows changes and is told about them. The add methods first ask the client whether new shapes
 * are allowed, then initialize the shape, append it and invalidate the layout; deletion detaches
 * the shape before removing it. The container also keeps the regroup items that map ids given to
 * ungrouped shapes back to their group's earlier id. Copies are made through a CopyContext, and
 * the inner API wraps lookups and additions in the group's lock.
 */
package app.drawing;

import app.richtext.IntRect;

import sheet.core.CopyContext;
import sheet.core.CopyHintedObject;
import sheet.core.DeepCopyable;
import sheet.core.DstCopyable2;
import sheet.core.FileRecoverable;
import sheet.core.EncryptionException;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.StringException;
import sheet.core.ValueComparable;

import app.sheet.DrawingAnchor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Handles a collection of shapes.
 */
public class ShapeContainer extends CopyHintedObject {

   /**
    * Created on first use by getAPI through the overridable createApi.
    */
   private API api;
   /**
    * Set by setTransient; isTransient also reports true when every shape is transient.
    */
   boolean transientFlag = false;

   /**
    * Regroup items in the order they were added; addRegroupItem relies on the last one holding the
    * highest new id.
    */
   private final ObjectArray2 regroupItems = new ObjectArray2(RegroupItem.class);
   /**
    * The patriarch group whose children are this drawing's top-level shapes; the shape index
    * methods all delegate to it.
    */
   private GroupShape drawing;
   public final DrawingGroup m_dgg;
   private final ShapeIdAllocator idAllocator  = new ShapeIdAllocator(this);
   private ShapeEventHandler client;

   public ShapeContainer(ShapeEventHandler client, DrawingGroup m_dgg) {
      this.m_dgg = m_dgg;
      this.client = client;
      drawing = new GroupShape(this, (GroupShape) null);
   }

   /**
    * Leaves the patriarch null until setDrawing is called, so findShapeNoAssert checks for null.
    */
   public ShapeContainer(ShapeEventHandler client, DrawingGroup m_dgg, int flags, FileRecoverable file) {
      this.m_dgg = m_dgg;
      this.client = client;
   }
   
	protected ShapeContainer(ShapeContainer src, CopyContext cc) {
       super(src, cc);
       // The drawing group is resolved to its copy in the same context, so a copied container
       // points at the copied group and not at the source's.
       m_dgg = (DrawingGroup)src.m_dgg.getDstCopy(cc);
   }

   void setDrawing(GroupShape drawing, FileRecoverable file) {
       this.drawing = drawing;
   }

    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext cc) {
        return new ShapeContainer(this, cc);
    }

	@Override
	public final DstCopyable2 getBorrowingClient() {
       return client;
   }

	@Override
	protected DeepCopyable createDstCopy(CopyContext cc) {
       // After cloning, the copy registers itself with its copied drawing group, so the group
       // lists the new drawing.
       ShapeContainer c = (ShapeContainer)clone(cc);
       c.m_dgg.addDrawing(c);
       return c;
   }

    @Override
    protected void initDstCopy(DstCopyable2 src, CopyContext cc, boolean ck) {
        super.initDstCopy(src, cc, ck);

        // When ck is set, the source group's copy is recorded in cc as this copy's group, so later
        // lookups of the source group through cc give the same group.
        if (ck) {
            ShapeContainer s = (ShapeContainer)src;

            m_dgg.setDstCopy(s.m_dgg, cc);
        }
    }

    @Override
    protected void sharedCopy(ValueComparable src, CopyContext cc) {
        super.sharedCopy(src, cc);

        ShapeContainer s = (ShapeContainer)src;

        // Copies the id allocator state along with the client and the patriarch, so shapes added
        // to the copy draw ids from the same state.
        idAllocator.copy(s.idAllocator, cc);
        client = (ShapeEventHandler)s.client.getDstCopy(cc);
        drawing = (GroupShape)ColorConverter.clone(s.drawing, cc);
    }

   protected API createApi() {
      return new API();
   }

        /**
         * Adds a ShapeImpl.
         */
	public void addShape(ShapeImpl image)
	{
		// Passing the current count as the index appends the shape after all existing ones.
		addShape(image, getShapeCount());
	}

        /**
         * Adds a ShapeImpl at the specified position in the array.
         */
	public void addShape(ShapeImpl image, int idx)
	{
   	drawing.addShape(image, idx);
	}

   public ShapeImpl addAutoShape(short autoShapeType, Boundable anchor) throws EncryptionException {
        // The permission check comes first, so a refused change throws before any shape is created
        // or added.
        getClient().checkAllowNewShapes();

        CommentShape shape = new CommentShape(this, anchor, autoShapeType);

		// Properties are set before the shape joins the drawing; invalidateObjLayout then makes
		// the drawing group lay its objects out again.
		shape.initProperties();
		addShape(shape);
                invalidateObjLayout();
                return shape;
   }

   public ShapeImpl addFormControl(ShapeFactory fmt, Boundable anchor) throws EncryptionException {
   	getClient().checkAllowNewShapes();

    	ShapeImpl shape = fmt.createFormControl(anchor);

      shape.initProperties();
   	addShape(shape);
      invalidateObjLayout();
   	return shape;
   }

   public ShapeImpl addOldPicture(Boundable anchor) throws EncryptionException {
      getClient().checkAllowNewShapes();

      PictureImpl shape = new PictureImpl(this, anchor);
      // Starts with an empty blip because this kind of picture has no image data yet.
      shape.setBlip(new ImageBlip(null, false));
      shape.initProperties();
      addShape(shape);
      invalidateObjLayout();
      return shape;
   }

   public ShapeImpl addPicture(byte[] imgData, Boundable anchor) throws EncryptionException, StringException {
   	getClient().checkAllowNewShapes();

        PictureImpl shape = new PictureImpl(this, anchor);
		shape.setPictureData(imgData);
		shape.initProperties();
		addShape(shape);
		invalidateObjLayout();
		return shape;
   }

   public ShapeImpl addPicture(InputStream is, Boundable anchor) throws EncryptionException, StringException {
   	getClient().checkAllowNewShapes();

      // A read failure gives null, which is then passed on to addPicture as the image data.
      byte[] imgData = readStreamBytes(is);

      return addPicture(imgData, anchor);
   }

   /**
    * Reads the stream until its end, however many chunks it delivers. Any exception is swallowed
    * and yields null.
    */
   static byte[] readStreamBytes(InputStream is) {
   	byte[] b = null;

      try {
         // The available count is only a starting size; the loop below reads until read returns
         // -1. For example, a 20000-byte stream is read as chunks of 8192, 8192 and 3616.
         ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(is.available(), 0));
         byte[] buf = new byte[8192];
         int n;

         while ((n = is.read(buf)) != -1) {
            out.write(buf, 0, n);
         }

         b = out.toByteArray();
      }
      catch (Exception ex) {
      }

      return b;
   }

   public boolean hasRegroupItems() {
   	return regroupItems.getSize() > 0;
   }

   public void deleteShape(ShapeImpl shape) throws StringException {
      // Detaching first marks the shape deleted and notifies the client; only then is the shape
      // removed from the patriarch's list.
      detachShape(shape, true);
      drawing.m_shapes.delete(findShapeIndexWithException(shape), 1);
      invalidateObjLayout();
      setModified();
   }

	public ShapeImpl findShape(int id)
    {
		// The scan runs from the highest index down, so if two shapes share an id, the one at the
		// higher index is returned.
		for (int i = getShapeCount(); i-- > 0;)
        {
        	ShapeImpl shape = getShapeImpl(i);

			if (id == shape.getID())
			{
				return shape;
			}
		}

		return null;
	}

	public ShapeImpl findShapeNoAssert(int id)
   {
      if (drawing == null){
         return null;
      }

       for (int i = getShapeCount(); i-- > 0;)
       {
                ShapeImpl shape = getShapeImpl(i);

         if (id == shape.getID())
         {
            return shape;
         }
       }

      return null;
   }

   public ShapeImpl findShape(String name)
   {
		for (int i = getShapeCount(); i-- > 0;)
        {
        	ShapeImpl shape = getShapeImpl(i);

			if (name.equals(shape.getName()))
			{
				return shape;
			}
		}

		return null;
	}

   /**
    * An id with no match adds null to the collection; ShapeCollection skips nulls when testing
    * ungrouping and refuses them when grouping.
    */
   public ShapeCollection findShapes(int[] ids) {
      ShapeCollection shapes = new ShapeCollection(this);

      for (int i = 0; i < ids.length; ++i) {
         shapes.add(findShape(ids[i]));
      }

      return shapes;
   }

   public ShapeCollection getAllShapes() {
      ShapeCollection shapes = new ShapeCollection(this);

      // The collection is filled from the highest index down, so its first entry is the last shape
      // of the drawing.
      for (int i = getShapeCount(); i-- > 0;) {
         shapes.add(getShapeImpl(i));
      }

      return shapes;
   }

   public final DrawingShapes getAPI() {
   	if (api == null) {
      	api = createApi();
      }

      return api;
   }

    public ShapeEventHandler getClient() {
        return client;
    }

   public GroupShape getPatriarchGroupShape()
   {
       return drawing;
   }

	public ShapeImpl getShape(int i)
  {
   	return drawing.getShape(i);
	}

	public int getShapeCount()
  {
		return drawing.getShapeCount();
	}

	void detachShape(ShapeImpl shape, boolean sendEvent)
  {
		shape.invalidate();
   	shape.deleted = true;

      if (sendEvent) {
	  		getClient().onDeleteShape(shape);
      }
	}

	@Override
	protected void disposeShared()
  {
      if (m_dgg.containsShape(this))
      {
         m_dgg.removeShape(this);
      }

		setModified();
	}

   public int findShapeIndexWithException(ShapeImpl shape) throws StringException {
        return drawing.findShapeIndexWithException(shape);
   }

    public void getLock ()
    {
        // Every container of the same drawing group shares that group's lock.
        m_dgg.getLock();
    }

    public ShapeImpl getShapeImpl(int i)
  {
   	return drawing.getShapeImpl(i);
	}

    public void releaseLock ()
    {
        m_dgg.releaseLock();
    }

    public void setModified()
    {
    	getClient().setModified();
    }

	public short addRegroupItem(short fridOld)
	{
   	// New ids start at 1 and each is one above the last item's new id, e.g. a last item with new
   	// id 4 gives 5; the short cast wraps to negative once 32767 is passed.
   	short fridNew = 1;

      if (regroupItems.getSize() > 0) {
      	fridNew = (short)(((RegroupItem)regroupItems.getObject(regroupItems.getSize() - 1)).m_fridNew + 1);
      }

    	regroupItems.add(new RegroupItem(fridNew, fridOld));

    	return fridNew;
	}

   public RegroupItem getRegroupItem(int frid) {
   	// Zero asks for the most recently added item.
   	if (frid == 0) {
         return (RegroupItem)regroupItems.getObject(regroupItems.getSize() - 1);
      }

      RegroupItem f = null;

      for (int i = 0; i < regroupItems.getSize(); ++i) {
         RegroupItem c = (RegroupItem)regroupItems.getObject(i);

         if (c.m_fridNew == frid) {
         	f = c;
            break;
         }
      }

		// Follows the chain of ids forward: each later item whose old id equals the current id
		// replaces the result and becomes the id to look for. With items (1,0), (2,1), (3,5) and
		// frid 1, the first loop finds (1,0), then (2,1) matches old id 1, frid becomes 2, and
		// (2,1) is returned.
		for (int i = 0; i < regroupItems.getSize(); ++i) {
         RegroupItem c = (RegroupItem)regroupItems.getObject(i);

         if (c.m_fridOld == frid) {
         	frid = c.m_fridNew;
            f = c;
         }
      }

		return f;
   }

   public ObjectArray2 getRegroupItems() {
   	return regroupItems;
   }

   public void removeRegroupItem(RegroupItem f) {
      regroupItems.remove(f);
   }

   void loadRegroupItem(RegroupItem f, FileRecoverable file) {
      regroupItems.add(f);
   }

   public void setRefCounts() {
		// The patriarch counts the references of its shapes against the drawing group.
		drawing.setRefCounts(m_dgg);
	}

   public void invalidateObjLayout() {
   	m_dgg.invalidateLayoutObjects();
   }

    public void convertShapeOffsetsFromEmus(DrawingAnchor anchor, IntRect bounds) {
    }

    public void convertShapeOffsetsToEmus(DrawingAnchor anchor, IntRect bounds) {
    }

    public void setTransient(boolean ck) {
        transientFlag = ck;
    }

    public boolean isTransient() {
        // Without the flag, the container is transient only if every shape is; a container with no
        // shapes is reported as transient.
        if (transientFlag) {
            return true;
        }

        for (int i = 0; i < getShapeCount(); ++i) {
            ShapeImpl shape = getShapeImpl(i);

            if (!shape.isTransient()) {
                return false;
            }
        }

        return true;
    }

   ShapeIdAllocator getIdAllocator() {
       return idAllocator;
   }

   public class API implements DrawingShapes {
      public ShapeImpl addShape(AutoShapeImpl type, ShapeAnchor anchor) throws EncryptionException {
         // In the API methods below the lock is released in finally, so an exception between
         // getLock and releaseLock does not leave it held.
         ShapeContainer.this.getLock();

         try {
          // The client turns the public ShapeAnchor into the Boundable the internal add methods
          // take.
          Boundable bounds = getClient().getClientAnchor(null, anchor);
          return ShapeContainer.this.addAutoShape(type.getValue(), bounds);
         }
         finally {
         ShapeContainer.this.releaseLock();
         }
      }

      public ShapeImpl addPicture(byte[] imgBytes, ShapeAnchor anchor) throws EncryptionException, StringException {
      	ShapeContainer.this.getLock();

         try {
          Boundable bounds = getClient().getClientAnchor(null, anchor);
          return ShapeContainer.this.addPicture(imgBytes, bounds);
         }
         finally {
         ShapeContainer.this.releaseLock();
         }
      }

      public ShapeImpl addPicture(InputStream is, ShapeAnchor anchor) throws EncryptionException, StringException {
      	ShapeContainer.this.getLock();

         try {
          Boundable bounds = getClient().getClientAnchor(null, anchor);
          return ShapeContainer.this.addPicture(is, bounds);
         }
         finally {
         ShapeContainer.this.releaseLock();
         }
      }

      public ShapeImpl findShape(int id) throws StringException {
      	ShapeContainer.this.getLock();

         try {
      	ShapeImpl shape = ShapeContainer.this.findShape(id);

         // Unlike the container's own findShape, which returns null, a missing id here raises
         // StringException.
         if (shape == null) {
         	// Throwing here still releases the lock in finally.
         	throw new StringException();
         }

         return shape;
         }
         finally {
         ShapeContainer.this.releaseLock();
         }
      }

      public ShapeImpl findShape(String name) throws StringException {
      	// Any exception in the lookup, including a missing name, is replaced by a new
      	// StringException, and the lock is released in finally.
      	try {
         	ShapeContainer.this.getLock();

        		ShapeImpl shape = ShapeContainer.this.findShape(name);

            if (shape == null) {
            	throw new StringException();
            }

            return shape;
         }
         catch (Exception ex) {
         	throw new StringException();
         }
         finally {
         	ShapeContainer.this.releaseLock();
         }
      }

      public ShapeCollection findShapes(int[] ids) throws StringException {
      	ShapeContainer.this.getLock();

         try {
      	ShapeCollection result = new ShapeCollection(ShapeContainer.this);

         for (int i = 0; i < ids.length; ++i) {
            // Calls the API findShape, so one missing id throws and ends the loop; the outer
            // lock is released in finally.
            result.add(findShape(ids[i]));
         }

         return result;
         }
         finally {
         ShapeContainer.this.releaseLock();
         }
      }


      public ShapeCollection getAllShapes() {
         ShapeContainer.this.getLock();

         // Gives the same reversed order as the container's getAllShapes.
         ShapeCollection shapes = ShapeContainer.this.getAllShapes();

         ShapeContainer.this.releaseLock();

         return shapes;
      }

      public void getLock() {
      	// Exposed together with releaseLock so a caller can pair them around several API calls.
      	ShapeContainer.this.getLock();
      }

      public ShapeImpl getShape(int i) {
		      ShapeContainer.this.getLock();

            try {
            // An out-of-range index throws while the lock is held; finally releases it.
            if (i < 0 || i >= ShapeContainer.this.getShapeCount()) {
               throw new IndexOutOfBoundsException();
            }

            return ShapeContainer.this.getShape(i);
            }
            finally {
            ShapeContainer.this.releaseLock();
            }
      }

      public int getShapeCount() {
      	ShapeContainer.this.getLock();

         int c = ShapeContainer.this.getShapeCount();

         ShapeContainer.this.releaseLock();

         return c;
      }

      public void releaseLock() {
      	ShapeContainer.this.releaseLock();
      }
   }

}
