/*
 * Connects a shared chart and sheet view to an AWT/Swing container. It sends the container's
 * mouse, key, focus, component and palette events to the handler, paints through device contexts,
 * and caches colours, cursors and shape geometry. Nearly every entry point first calls acquire to
 * take the group lock and releases it in a finally block. Lock-taking paths that paint, run or
 * handle focus take the container's tree lock first and then the group lock. GUI updates are
 * merged through runPending: updateGUILater posts this object to the event dispatch thread at most
 * once, and run clears the flag. Layout requests from doLayout are applied lazily inside acquire,
 * and only when the container's size has changed.
 */
package com.selnotia;

import app.drawing.DrawingAdapter;
import app.drawing.ShapeGeometry;
import app.drawing.ShapeImpl;

import app.printing.BaseView;
import app.printing.ChartSetup;
import app.printing.ClipboardAccess;
import app.printing.MouseHandler;
import app.printing.PrintConfig;
import app.printing.PrintJobBase;

import app.richtext.DeviceContext;
import app.richtext.ExcelPalette;
import app.richtext.Font;
import app.richtext.Frame2;
import app.richtext.IconProvider;
import app.richtext.IntRect;
import app.richtext.PaletteChange;
import app.richtext.PaletteListener;
import app.richtext.PanePainter;
import app.richtext.TextMeasurer;

import app.imaging.ImageFormat;

import app.events.MouseEventAware;
import controls.UiComponent;

import ui.ViewContainer;

import sheet.core.NumberFormatSettings;
import sheet.core.ResourceLoader;
import sheet.core.SharedContext;
import sheet.core.SoftReferenceCache;
import sheet.core.ThreadPool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.nio.ByteBuffer;

import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Implements Runnable so that updateGUILater can post this instance to the event dispatch thread;
 * run is that merged update.
 */
abstract public class SwingComponentView extends ChartSetup implements DrawingAdapter, PaletteListener, Runnable
{
	public static final long serialVersionUID = 1L;

	/**
	 * True while a child component or a modal dialog holds focus; checkActive ORs it into active.
	 */
	transient private boolean				childActive;
	transient private boolean				altDown;
	transient private boolean				shiftDown;
	transient private boolean				ctrlDown;
	/**
	 * Stays false until acquire finds isLayoutReady true. Until then updateGUILater only sets
	 * runPending and posts nothing.
	 */
	transient private boolean				listening;
	/**
	 * Set by updateGUILater and cleared by run or acquire; while it is true, no further run is
	 * posted.
	 */
	transient private boolean				runPending;
	/**
	 * Reset at the start of every getStatus call, so it describes only the current event.
	 */
	transient private boolean				popupTrigger;
	transient private boolean				focused;
	transient private boolean				active;
	transient private boolean				mouseDown;
	/**
	 * Set by doLayout and consumed by updateLayoutIfDirty during the next acquire.
	 */
	transient private boolean				layoutPending;
	/**
	 * Gates moveWithMouse. It is reset to true on every mouse release, so a
	 * setAllowChangeSelection(false) lasts at most until the button comes up.
	 */
	transient private boolean				allowSelectionChange = true;

	transient private int					mouseX;
	transient private int					mouseY;
	/**
	 * Container coordinates of the last accepted press, compared against in isMouseClick.
	 */
	transient private int					pressX;
	transient private int					pressY;
	transient private int					mouseButton;
	/**
	 * Mouse position in container space plus screenOrigin.
	 */
	transient private int					screenMouseX;
	transient private int					screenMouseY;

	/**
	 * Holds the container's last screen origin seen while it was showing; when the container is
	 * hidden, the previous value is reused.
	 */
	transient private Point					screenOrigin = null;

	/**
	 * Timestamp of the last press, taken from the event's own time.
	 */
	transient private long					pressTime;
	/**
	 * Wall-clock time of the press or of the last move or replay. Zero means drag timing is off,
	 * and moveWithMouse then leaves it at zero.
	 */
	transient private long					dragTime;

	/**
	 * Cursor index last given to the container; -1 at the start.
	 */
	transient private short 				lastCursor = -1;
	/**
	 * Cursor chosen through setCursor. At -1, applyCursor falls back to the current mouse tool's
	 * cursor.
	 */
	transient private short 				pendingCursor = -1;

	transient private Container				container;
	/**
	 * Last mouse event seen while the button was down; run replays it through getStatus.
	 */
	transient private InputEvent			pendingEvent;
	/**
	 * One lazily built Color per palette index. Only entries 8 to 63 are cleared when the palette
	 * changes; the fixed entries set in initColors stay.
	 */
	transient private Color[]				paletteColors;
	transient private boolean				destroyed = false;
	/**
	 * Slots 0 to 13 hold predefined cursors. createCursor hands out slots from 39 upward.
	 */
	transient private Cursor[]    			cursors;
	transient private RepaintManager		repaintManager;
	transient private UiComponent			mouseComponent;
    transient private ExcelPalette			excelPalette;
	transient private LayoutRunnable		layoutRunnable;
	transient private EventBridge			eventBridge;
	transient private SoftReferenceCache	shapeCache;
	transient private SoftReferenceCache	colorCache;

	/**
	 * Reusable lookup probe for the shape cache; getShapeAdapter clears it after each lookup.
	 */
	transient private ShapeKey				shapeKey = new ShapeKey();
	transient private ColorKey				colorKey = new ColorKey();
	transient private StrokeFactory						strokeFactory = new StrokeFactory (this);
	transient private AxisHost						axisHost = new AxisHost (this);

	/**
	 * When true, checkActive always reports the view as active, whatever the focus state.
	 */
	public static boolean s_bChildIsAlwaysActive;
	public static Color scWindow;
	public static Color scWindowText;
	public static Color scTextHighlight;
	public static Color scTextHighlightText;
	public static Color scControl;
	public static Color scControlText;
	public static Color scText;
	public static Color scTextText;
	public static Color scControlHighlight;
	public static Color scControlLtHighlight;
	public static Color scControlShadow;
	public static Color scControlDkShadow;
	public static Color scControlBorder;
	public static Color scActiveCaption;
	/**
	 * Decided once from scWindow. It selects the blended highlight colours in initColors.
	 */
	public static boolean					s_bInvertedColorScheme;
	private static AwtAdapter					jdkAdapter;
    /**
     * One clipboard manager shared by every instance and returned by getClipboardAdapter.
     */
    public static ClipboardManager s_clipboardAdapter = new ClipboardManager();

	static
	{
		// Runs once per class load, before any instance exists.
		DirtyRegionManager.setRepaintManager();

		// Unix-like systems get a fixed colour scheme instead of the system colours
		String sFileSeparator = System.getProperty ("file.separator");
		String sPathSeparator = System.getProperty ("path.separator");
		String sLineSeparator = System.getProperty ("line.separator");
		// All three separator properties must be present and match; if any one is missing or
		// differs, the system colours are used.
		if (null != sFileSeparator && null != sPathSeparator && null != sLineSeparator
			&& sLineSeparator.equals ("\n")
			&& sPathSeparator.equals (":")
			&& sFileSeparator.equals("/")
		){
			s_bChildIsAlwaysActive = true;

			scWindow = Color.white;
			scWindowText = Color.black;
			scTextHighlight = new Color( 49, 106, 197);
			scTextHighlightText = Color.white;
			scControl = Color.lightGray;
			scControlText = Color.black;
			scText = Color.white;
			scTextText = Color.black;
			scControlHighlight = Color.white;
			scControlLtHighlight = new Color(224, 224, 224);
			scControlShadow = Color.gray;
			scControlDkShadow = Color.black;
			scControlBorder = Color.black;
			// The fixed scheme reuses its selection blue as the active caption colour.
			scActiveCaption = scTextHighlight;

		}else{
			scWindow = SystemColor.window;
			scWindowText = SystemColor.windowText;
			scTextHighlight = SystemColor.textHighlight;
			scTextHighlightText = SystemColor.textHighlightText;
			scControl = SystemColor.control;
			scControlText = SystemColor.controlText;
			scText = SystemColor.text;
			scTextText = SystemColor.textText;
			scControlHighlight = SystemColor.controlHighlight;
			scControlLtHighlight = SystemColor.controlLtHighlight;
			scControlShadow = SystemColor.controlShadow;
			scControlDkShadow = SystemColor.controlDkShadow;

			// Takes the look-and-feel text field border colour only when that border is a
			// LineBorder; any other border falls back to the system window border colour.
			Border border = UIManager.getBorder ("TextField.border");
			if (border instanceof LineBorder)
				scControlBorder = ((LineBorder)border).getLineColor();
			else
				scControlBorder = SystemColor.windowBorder;
			scActiveCaption = SystemColor.activeCaption;

		}

		s_bInvertedColorScheme = DarkModeFilter.needsFiltered(scWindow);

		// A single static adapter serves every instance, for device contexts, print jobs and focus
		// toggling.
		jdkAdapter = new AwtAdapter();
	}

	/**
	 * No container exists yet. setContainer must be called before any method that touches
	 * container, repaintManager or the tree lock.
	 */
	public SwingComponentView()
	{
		eventBridge = new EventBridge();
		eventBridge.setAdapter(this);
	}

	/**
	 * comp is either an AWT Component or a BaseView whose adapter is a SwingComponentView; in the
	 * second case that view's container is the one added. nIndex falls back to appending when it
	 * is out of range.
	 */
	@Override
	public void add( Object comp, boolean bAddListeners, int nIndex)
	{
		addListeners (comp instanceof Component
				? (Component) comp
				: ((SwingComponentView) ((BaseView) comp).getAdapter()).container,
				bAddListeners, nIndex);
	}

	@Override
	public void addListeners( Object comp)
	{
		if (comp instanceof Component)
			addListeners ((Component)comp);
	}

	public void addListeners( Component comp)
	{
		eventBridge.addListeners(comp);
	}

    public void adjustmentValueChanged(AdjustmentEvent e) {}

	/**
	 * Marks a child as focused and recomputes active. Exceptions are swallowed, and releaseLock
	 * still runs in finally on every path.
	 */
	@Override
	public void childIsActive()
	{
		try
		{
			if (acquire())
			{
				childActive = true;
				checkActive();
			}
		}
		catch (java.lang.Exception sX)
		{
			return;
		}
		finally
		{
			releaseLock();
		}
	}

	@Override
	public PrintJobBase createPreviewJob(PrintConfig config)
	{
		return null;
	}

	@Override
	public PrintJobBase createPrintJob(PrintConfig config, Object data)
	{
		// Printing goes through the shared adapter, using this view's container and lock group.
		return jdkAdapter.createPrintJob(config, container, this, getGroup(), data);
	}

	@Override
	public TextMeasurer createTextLayout()
	{
		return new FontMeasure( this );
	}

	@Override
	public PanePainter createTransform()
	{
		return new TransformMatrix();
	}

	/**
	 * Stops the group's pool threads before tearing down. Then it detaches from the palette so
	 * modified is no longer called, and destroys the lazily made caches and the per-view helpers.
	 */
	@Override
	public void destroy()
	{
		SharedContext group = getGroup();
		if (group != null)
		{
			ThreadPool threadPool = group.getThreadPool();
			if (threadPool != null)
				threadPool.killThreads();
		}

		super.destroy();

        if ( excelPalette != null )  {
            excelPalette.removePaletteListener(this);
            excelPalette = null;
            paletteColors = null;
        }
 		jdkAdapter.destroy();
		if (shapeCache != null)
			shapeCache.destroy();
		if (colorCache != null)
			colorCache.destroy();
		strokeFactory.destroy();
		axisHost.destroy();
	}

	/**
	 * Only marks the layout as pending. The real relayout happens in updateLayoutIfDirty on the
	 * next acquire. The queued flag, checked under the runnable's monitor, keeps at most one
	 * LayoutRunnable waiting in the pool. With no group or no pool, only the flag is set.
	 */
	public void doLayout()
	{
		layoutPending = true;

		if (layoutRunnable == null)
			layoutRunnable = SwingComponentView.this.new LayoutRunnable();

		SharedContext group = getGroup();
		if (group != null)
		{
			ThreadPool threadPool = group.getThreadPool();
			if (threadPool != null)
			{
				boolean bTrigger = false;
				synchronized (layoutRunnable)
				{
					if (!layoutRunnable.queued)
						bTrigger = layoutRunnable.queued = true;
				}
				if (bTrigger)
					threadPool.invokeLater (layoutRunnable);
			}
		}
	}

	/**
	 * Holds childActive true while the dialog is up and clears mouse state, so a held button does
	 * not carry over. The group lock is unwound before setVisible, which blocks for a modal
	 * dialog, and rewound afterwards with the saved count. Then the old childActive is restored
	 * and active is recomputed.
	 */
	@Override
	public void doModal(Dialog dlg)
	{
		boolean bOldChildIsActive = childActive;
		childActive = true;
		resetMouse();

		int nUnwind = getGroup().unwindLock();
		dlg.setVisible (true);
		rewindLock(nUnwind);

		childActive = bOldChildIsActive;
		checkActive();
	}
	
	/**
	 * Focus on the container itself sets focused and clears childActive; focus on any child sets
	 * childActive instead. If the handler rejects the focus, the component's focusable flag is
	 * switched off and back on through the shared adapter.
	 */
	public void focusGained (FocusEvent e)
	{
		Object treeLock = container.getTreeLock();
		synchronized (treeLock)
		{
			try
			{
				if (acquire())
				{
					Component comp = e.getComponent();
					if (comp == container)
					{
						focused = true;
						childActive = false;
					}else
						childActive = true;

					checkActive();

					if (null != handler
						&& !handler.focusGained( getUIComponent( comp))
					){
						AwtAdapter.getJDKAdapter().setFocusable (comp, false);
						AwtAdapter.getJDKAdapter().setFocusable (comp, true);
					}
				}
			}
			finally
			{
				releaseLock();
			}
		}
	}

	/**
	 * Only a loss on the container clears focused. A child losing focus leaves childActive as it
	 * was, so the view stays active.
	 */
	public void focusLost (FocusEvent e)
	{
		Object treeLock = container.getTreeLock();
		synchronized (treeLock)
		{
			try
			{
				if (acquire())
				{
					Component comp = e.getComponent();
					if (comp == container)
						focused = false;

					checkActive();

					if (null != handler)
						handler.focusLost( getUIComponent( comp));
				}
			}
			finally
			{
				releaseLock();
			}
		}
	}

	/**
	 * Unpacks a packed ARGB int with unsigned shifts so the alpha is not sign-extended. For
	 * example, 0x80FF0000 gives a=128, r=255, g=0, b=0.
	 */
	public Color getAlphaColor( int color)
	{
		return getAlphaColor (color >>> 24, (color >>> 16) & 0xff, (color >>> 8) & 0xff, (color) & 0xff);
	}
	public Color getAlphaColor( int a, int r, int g, int b)
	{
		// colorKey is a reusable probe for the lookup; a fresh ColorKey is stored only on a
		// cache miss, so lookups do not allocate.
		colorKey.makeKey(r, g, b, a);

		// The cache is created on first use and bound to the current group. The ColorKey stored in
		// it is itself the Color returned.
		SoftReferenceCache colorCache = colorCache();
		ColorKey key = (ColorKey) colorCache.get (colorKey);
		if (null == key)
		{
			key = new ColorKey(r, g, b, a);
			key.makeKey(colorKey);
			colorCache.add(key);
		}

		return key;
	}

	@Override
	public NumberFormatSettings getBasicLocaleInfo()
	{
		return getGroup().getBasicLocaleInfo();
	}

	@Override
	public void getBounds(Frame2 bounds)
	{
		Rectangle rt = container.getBounds();
		bounds.setBounds(rt.x, rt.y, rt.width, rt.height);
  	}

	/**
	 * paletteColors must already exist, so initColors has to run first. For an index inside the
	 * palette, e.g. 10 with no cached entry, the RGB is read from the palette and the new Color is
	 * stored, so later calls return the same object. Any other value is split into an alpha byte
	 * and a low 24-bit part.
	 */
	public Color getColor( int index)
	{
		if (index >= 0 && index < paletteColors.length)
		{
			Color color = paletteColors[index];
			if (null != color)
				return color;

			int nValue = excelPalette.getRGB( index);

			return paletteColors[index] =
				new Color		( ExcelPalette.getRValue( nValue)
								, ExcelPalette.getGValue( nValue)
								, ExcelPalette.getBValue( nValue));
		}else{
			// the top byte holds the alpha value, the rest an RGB value
			int nIndex = (index & 0xffffff);
			int a = (index >>> 24);

			// Example: index 0x01000005 gives nIndex 5 and a 1. Because 5 lies inside the palette
			// range, a becomes 0.
			if (a == 1 && nIndex >= 0 && nIndex < paletteColors.length)
				a -= 1;

			return getAlphaColor(a, ExcelPalette.getRValue(nIndex), ExcelPalette.getGValue(nIndex), ExcelPalette.getBValue(nIndex));
		}
  	}

	public Container getContainer()
	{
		return container;
  	}
	
	@Override
	public boolean isDisplayable() {
		return container.isDisplayable();
	}

	@Override
	public DeviceContext getDC()
	{
		// Uses the container's own Graphics with the measuring flag set. The Graphics overload
		// below passes a caller's Graphics without it.
		return getDC(container, container.getGraphics(), this, true);
	}

	public DeviceContext getDC(Graphics g)
	{
		return getDC(container, g, this, false);
	}

	public DeviceContext getDC( Container container, Graphics g, ChartSetup setup, boolean bMeasure)
	{
		return jdkAdapter.getDC( container, g, setup, bMeasure, getGroup());
	}

	public static AwtAdapter getJDKAdapter()
	{
		return jdkAdapter;
	}

	@Override
	public int getMouseButton()
	{
		return mouseButton;
	}

	@Override
	public UiComponent getMouseComponent()
	{
		return mouseComponent;
  	}

	@Override
	public int getMouseX()
	{
		return mouseX;
  	}

	@Override
	public int getMouseY()
	{
		return mouseY;
  	}

    public ExcelPalette getPalette()
	{
		return getView().getPalette();
	}

	@Override
	public ViewContainer getPanel()
	{
		return (ViewContainer)container;
  	}

	@Override
	public Dimension getPreferredSize()
	{
		return container.getPreferredSize();
	}

	private boolean isInvertedColorScheme()
	{
		return s_bInvertedColorScheme;
	}

	@Override
	public int getScreenMouseX()
	{
		return screenMouseX;
  	}

	@Override
	public int getScreenMouseY()
	{
		return screenMouseY;
  	}
  	
    /**
     * Main mouse and key dispatcher. It records modifiers, button, position and press state, then
     * calls the handler method that matches the event id. It returns the handler's click result
     * only when the mouse tool asks for it; without the lock or a handler it returns false.
     */
    public boolean getStatus(InputEvent ev)
    {
    	boolean bMouseClick = false;
    	popupTrigger = false;

    	try
    	{
    		if (acquire() && null != handler)
    		{
				// The drag source is cleared at the start of every event.
				handler.setDragSource (null);

    			altDown = ev.isAltDown();
				ctrlDown = ev.isControlDown();
				shiftDown = ev.isShiftDown();

				// The state before this event. Releases with no matching press are skipped because
				// of it, and notifyMouseState receives it before dispatch.
				boolean bPriorMouseDown = mouseDown;
				UiComponent comp = mouseComponent = getUIComponent((Component) ev.getSource());
				int nModifiers = ev.getModifiers();
				boolean bDoubleClick = false;
				boolean bDrag = false;
				if (ev instanceof MouseEvent)
				{
					// The first matching mask wins, so buttons 1 and 3 held together count as
					// button 1.
					if ((InputEvent.BUTTON1_MASK & nModifiers) != 0)
						mouseButton = 1;
					else if ((InputEvent.BUTTON2_MASK & nModifiers) != 0)
						mouseButton = 2;
					else if ((InputEvent.BUTTON3_MASK & nModifiers) != 0)
						mouseButton = MouseEvent.BUTTON3;
					else
						mouseButton = 0;

					switch (ev.getID())
					{
						// A press or drag arriving while the button is already down sets bDrag,
						// and press handling below is then skipped.
						case MouseEvent.MOUSE_PRESSED:
						case MouseEvent.MOUSE_DRAGGED:
							bDrag = this.mouseDown;
							this.mouseDown = true;
							break;

						case MouseEvent.MOUSE_RELEASED:
							this.mouseDown = false;
							allowSelectionChange = true;
							break;

						case MouseEvent.MOUSE_ENTERED:
						case MouseEvent.MOUSE_EXITED:
							break;

						// Other mouse ids, such as moves and clicks, clear a stale mouseDown once
						// no button is reported.
						default:
							if ( this.mouseDown && mouseButton == 0)
								this.mouseDown = false;
							break;
					}

					MouseEvent mouseEvent = (MouseEvent) ev;
					
					bDoubleClick = mouseEvent.getClickCount() == 2;
					// pendingEvent is kept only while the button is down, so run has an event to
					// replay.
					if (!this.mouseDown)
					{
  						pendingEvent = null;
					}
					else
					{
						pendingEvent = ev;
						if (mouseEvent.isPopupTrigger())
  							popupTrigger = true;
					}

					mouseX = mouseEvent.getX();
					mouseY = mouseEvent.getY();

					// translate the coordinates into the container's space
					for (Component source = (Component) ev.getSource(); source != container;)
					{
						if (null == source)
						{
        					return false;
						}

						Rectangle bounds = source.getBounds();
  						source = source.getParent();

  						mouseX += bounds.x;
  						mouseY += bounds.y;
					}

					if (container.isShowing())
						screenOrigin = container.getLocationOnScreen();

					screenMouseX = mouseX + screenOrigin.x;
					screenMouseY = mouseY + screenOrigin.y;
				}

				// For key events, mouseDown is unchanged here, so they reset the mouse only if no
				// button was already down.
				if (!this.mouseDown)
					resetMouse();

				// The handler learns the prior button state before dispatch and the new one
				// afterwards, at the second notifyMouseState below.
				notifyMouseState(bPriorMouseDown);
				applyCursor();

				switch (ev.getID())
				{
					case MouseEvent.MOUSE_PRESSED:

						if (bDrag)
							break;

  						pressTime = ev.getWhen();
						pressX = mouseX;
						pressY = mouseY;

						// A double click is handled only when the mouse tool wants it. mouseDown
						// is then cleared so no drag follows.
						if (bDoubleClick && mouser().wantDblClk())
						{
							if (mouser().dblClk())
								bMouseClick = handler.mouseDblClk (comp, mouseX, mouseY);
							else
								handler.mouseDblClk (comp, mouseX, mouseY);

							this.mouseDown = false;
							break;
						}

						// Starts the drag timing that run uses to space its replays at least 100
						// ms apart.
						dragTime = System.currentTimeMillis();

						if (mouser().down())
							bMouseClick = handler.mouseDown(comp, mouseX, mouseY);
						else
							handler.mouseDown(comp, mouseX, mouseY);
						// keep the GUI updating while the button is held down
						getGroup().getThreadPool().invokeLater(new Runnable()
						{
							@Override
							public void run() {
								try
								{
									while (mouseDown )
									{
										Thread.sleep(100);
										updateGUILater();
									}
								} catch (java.lang.Throwable t) {
								}
							}
						});

						break;

					case MouseEvent.MOUSE_RELEASED:

						// A release without a press seen by this view is ignored.
						if (!bPriorMouseDown)
							break;

						getView().invalidateCheckScroll();
						if (mouser().up())
							bMouseClick = handler.mouseUp(comp, mouseX, mouseY);
						else
							handler.mouseUp(comp, mouseX, mouseY);
						break;

					case MouseEvent.MOUSE_MOVED:
					case MouseEvent.MOUSE_DRAGGED:
						// The non-short-circuit & makes handler.mouseMove run even when
						// moveWithMouse returns false.
						bMouseClick = moveWithMouse() & handler.mouseMove(comp, mouseX, mouseY);
						break;

					case MouseEvent.MOUSE_ENTERED:
						bMouseClick = handler.mouseEntered(comp, mouseX, mouseY);
						break;

					case MouseEvent.MOUSE_EXITED:
						bMouseClick = handler.mouseExited(comp, mouseX, mouseY);
						break;

					default:
						break;
				}

				notifyMouseState(mouseDown);
				applyCursor();
    		}

			// Normal exit. The finally block releases the lock, and the return after it is reached
			// only when an exception was caught.
			return bMouseClick;
    	}catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	finally
		{
			releaseLock();
		}
		return bMouseClick;
    }

	@Override
	public ClipboardAccess getClipboardAdapter()
	{
		return s_clipboardAdapter;
  	}

	/**
	 * getStatus first refreshes position and modifiers, taking and releasing the lock itself. The
	 * lock is then taken again to read the tip, giving null when that fails.
	 */
	public String getToolTipText(MouseEvent e)
	{
		getStatus (e);

		try
		{
	   		if (!acquire())
	   			return null;

	   		return getToolTipText();
	   	} finally
		{
			releaseLock();
		}
  	}

	/**
	 * The tip of the mouse tool in use at the last mouse position.
	 */
	public String getToolTipText()
	{
		return null != handler ? mouser().getToolTipText() : null;
	}

	/**
	 * Precondition: comp must be a UiComponent or sit inside one. The walk climbs parents until it
	 * finds one.
	 */
	public UiComponent getUIComponent(Component comp)
	{
		while (!(comp instanceof UiComponent))
			comp = comp.getParent();
		return (UiComponent) comp;
	}

	@Override
	public int getUILocale()
	{
		return getGroup().getUILocale();
	}

	private SoftReferenceCache shapeCache()
	{
		if (shapeCache == null)
			shapeCache = new SoftReferenceCache(getGroup());
		return shapeCache;
	}

	private SoftReferenceCache colorCache()
	{
		if (colorCache == null)
			colorCache = new SoftReferenceCache(getGroup());
		return colorCache;
	}

	StrokeFactory getStrokeFactory()
	{
		return strokeFactory;
	}

	AxisHost getAxisHost()
	{
		return axisHost;
	}

	/**
	 * Does nothing when the palette is unchanged. Otherwise it detaches from the old palette and
	 * clears entries 8 to 63. The slot writes below run only on the first call, when paletteColors
	 * is null; later palette switches just register the listener. A null palette leaves the view
	 * detached.
	 */
	public void initColors()
	{
		ExcelPalette excelPalette = getPalette();
		if ( excelPalette == this.excelPalette )
			return;

		if ( this.excelPalette != null )  {
			this.excelPalette.removePaletteListener(this);
			this.excelPalette = null;
		}

        if ( paletteColors != null )  {
            for (int i = 8; i <= 63; i++) {
            	paletteColors[i] = null;
            }
        }

		if (excelPalette == null)
			return;

        this.excelPalette = excelPalette;

        if (paletteColors == null) {
            paletteColors = new Color[ExcelPalette.getNumColors()];

            // Slots 0 to 3 take the window, window text, control and control text colours. For
            // slots 4 to 7 and 64 to 70, the Color objects are also preloaded so getColor never
            // rebuilds them.
            excelPalette.setRGB(1, toPaletteRgb(scWindow));

            excelPalette.setRGB(0, toPaletteRgb(scWindowText));

			excelPalette.setRGB(2, toPaletteRgb(scControl));
            excelPalette.setRGB(3, toPaletteRgb(scControlText));
            excelPalette.setRGB(67, toPaletteRgb(scControlLtHighlight));

            paletteColors[4] = Color.black;
            excelPalette.setRGB(4, toPaletteRgb(Color.black));

            paletteColors[5] = Color.white;
            excelPalette.setRGB(5, toPaletteRgb(Color.white));

            paletteColors[6] = Color.red;
            excelPalette.setRGB(6, toPaletteRgb(Color.red));

            paletteColors[7] = Color.green;
            excelPalette.setRGB(7, toPaletteRgb(Color.green));

            paletteColors[64] = Color.blue;
            excelPalette.setRGB(64, toPaletteRgb(Color.blue));

            paletteColors[65] = Color.gray;
            excelPalette.setRGB(65, toPaletteRgb(Color.gray));

            paletteColors[66] = Color.lightGray;
            excelPalette.setRGB(66, toPaletteRgb(Color.lightGray));

            paletteColors[68] = Color.yellow;
            excelPalette.setRGB(68, toPaletteRgb(Color.yellow));

            paletteColors[69] = Color.cyan;
            excelPalette.setRGB(69, toPaletteRgb(Color.cyan));

            paletteColors[70] = Color.magenta;
            excelPalette.setRGB(70, toPaletteRgb(Color.magenta));

            excelPalette.setRGB(71, toPaletteRgb(scControlDkShadow));
            excelPalette.setRGB(72, toPaletteRgb(scControlShadow));
            excelPalette.setRGB(73, toPaletteRgb(scControlHighlight));
            excelPalette.setRGB(74, toPaletteRgb(scTextHighlight));

            excelPalette.setRGB(78, toPaletteRgb(scTextHighlightText));

            // In the inverted scheme, slot 80 is the highlight blended 35% toward the highlight
            // text; otherwise it is the plain highlight.
            excelPalette.setRGB(80, isInvertedColorScheme()
				? blend( scTextHighlight, scTextHighlightText, .35f)
				: toPaletteRgb( scTextHighlight)
			);

            if ( isInvertedColorScheme() )  {
            	// getColor(80) reads back the value just written, so slot 80 must be set before
            	// 76, 77, 81 and 82. In the same way, slot 84 must precede 85.
            	excelPalette.setRGB(77, blend( getColor( 80), scWindow, .35f));
                excelPalette.setRGB(81, blend( getColor( 80), scWindow, .2f));
                excelPalette.setRGB(82, blend( getColor( 80), scWindow, .65f));
            }

            excelPalette.setRGB(76, blend( getColor( 80), scWindow, .35f));

            excelPalette.setRGB(79, blend( scControl, scWindow, .15f));

            excelPalette.setRGB(83, toPaletteRgb(scControlBorder));

            excelPalette.setRGB(84, blend( scActiveCaption, scWindow, .15f));
            excelPalette.setRGB(85, blend( getColor( 84), scControl, .5f));
        }

		excelPalette.addPaletteListener(this);
	}

	@Override
    public boolean isActive()
	{
		return active;
  	}

	@Override
	public boolean isAltDown()
	{
		return altDown;
  	}

	public boolean isChildActive()
	{
		return childActive;
  	}

	@Override
	public boolean isControlDown()
	{
		return ctrlDown;
  	}

	@Override
	public boolean isFocus()
	{
		return focused;
  	}

	@Override
    public boolean isInvertOnDrag()
	{
		return true;
	}

	/**
	 * A release counts as a click when it lies within 4 pixels of the press in both axes and comes
	 * under 200 ms after it.
	 */
	@Override
	public boolean isMouseClick()
	{
		return Math.abs(mouseX - pressX) <= 4
				&& Math.abs(mouseY - pressY) <= 4
				&& (System.currentTimeMillis() - pressTime) < 200;
	}

	@Override
	public boolean isMouseDown()
	{
		return mouseDown;
  	}

	@Override
	public boolean isPopupTrigger()
	{
		// True if the platform flagged a popup trigger while the button was down, or if the right
		// button is involved.
		return popupTrigger || mouseButton == MouseEvent.BUTTON3;
  	}

	@Override
    public boolean isScrollLock()
	{
		return false;
	}

	@Override
	public boolean isShiftDown()
	{
		return shiftDown;
 	}

	@Override
	public boolean isShowing()
	{
		return container.isShowing();
 	}

	@Override
	public void beginDrag(MouseHandler drag)
	{
	}

  	/**
  	 * Divides with half-up rounding for non-negative values. For a 200-twip font at 96 dpi: (19200
  	 * + 720) / 1440 = 13.
  	 */
  	public static int round(int n, int r)
  	{
  		return (n + r/2) / r;
  	}

	@Override
	public int getTextHeight(Font font)
	{
		Toolkit tk = Toolkit.getDefaultToolkit();
		int dpi = RenderContext.getScreenResolution(null);
		// font heights are given in twips (1/1440 inch)
		FontMetrics metrics = tk.getFontMetrics(
			FontCache.getInstance(getGroup()).getCachedFont(
				font.m_name, round(font.m_nHeight*dpi, 1440),
				font.m_bBold, font.m_bItalic).font
		);

		// Line height in pixels is the maximum ascent plus the maximum descent plus leading.
		return metrics.getMaxAscent() + metrics.getMaxDescent() + metrics.getLeading();
	}

	@Override
	public int getWidth()
	{
		return container.getWidth();
  	}

	@Override
	public int getHeight()
	{
		return container.getHeight();
  	}

	/**
	 * Already consumed events are skipped. The event is consumed when the handler reports it
	 * handled; getStatus first refreshes the modifier flags.
	 */
	public void keyPressed(KeyEvent e)
	{
		if (!e.isConsumed() && null != handler && acquire())
		{
			getStatus(e);

			if (handler.keyPressed( getUIComponent( (Component) e.getSource()), e.getKeyCode()))
				e.consume();
		}
		releaseLock();
 	}

	public void keyReleased(KeyEvent e)
	{
		if (null != handler && acquire())
		{
			getStatus(e);

  			if (handler.keyReleased( getUIComponent( (Component) e.getSource()), e.getKeyCode()))
  				e.consume();
  		}
		releaseLock();
 	}

	public void keyTyped(KeyEvent e)
	{
		if (null != handler && acquire())
		{
			getStatus( e);
			if (handler.keyTyped( getUIComponent( (Component) e.getSource()), e.getKeyChar()))
				e.consume();
		}
		releaseLock();
 	}

	/**
	 * Clamps the changed range to slots 8 to 63 before clearing cached Colors, then repaints. For
	 * example, a change of 0 to 10 clears 8 to 10, 50 to 90 clears 50 to 63, and 70 to 80 clears
	 * nothing.
	 */
	public void modified( PaletteChange event)
	{
		if (null != this.paletteColors)
		{
			int	start = event.getStartIndex();
			if (start < 8)
				start = 8;
			else if (start > 63)
				return;

			int end = event.getEndIndex();
			if (end < 8)
				return;
			else if (end > 63)
				end = 63;

			for (int i = start; i <= end; i++)
				paletteColors[i] = null;

			container.repaint();
		}
 	}

	/**
	 * The four component callbacks only forward to the layout helper.
	 */
	public void componentResized(ComponentEvent e) {
		vmlHelper.onResize();
	}

	public void componentMoved(ComponentEvent e) {
		vmlHelper.onMove();
	}

	public void componentShown(ComponentEvent e) {
		vmlHelper.onShow();
	}

	public void componentHidden(ComponentEvent e) {
		vmlHelper.onHide();
	}

	/**
	 * Shows no dialog and always returns 1. The high byte of nButtons picks the type: 0x100 gives
	 * 1, 0x200 gives 0, 0x300 gives 3 and 0x400 gives 2. With any other high byte, a low byte of 1
	 * gives type 1 and anything else gives 3. For example, 0x0201 gives 0. The group lock is
	 * unwound around the beep.
	 */
	@Override
	public int messageBox( String text, String title, short nButtons)
	{
		getLock();
		isFocus();
		int nUnwind = getGroup().unwindLock();
		isChildActive();

		byte type = -1;
		switch (nButtons & 0xff00)
		{
			case 256:	type = 1;	break;
			case 512:	type = 0;	break;
			case 768:	type = 3;	break;
			case 1024:	type = 2;	break;
		}

		nButtons &= 0xff;

		if (type == -1)
			type = (byte) (nButtons == 1
						? 1
						: 3);

		childIsActive();
		// no dialog is shown, the message is only signalled by a beep
		playBeep(text, title, -1, type);

		rewindLock(nUnwind);
		releaseLock();
		return 1;
	}

	/**
	 * Only beeps; every argument is ignored and 0 is returned.
	 */
	private int playBeep(String text, String title, int icon, int nButtons)
	{
		Toolkit.getDefaultToolkit().beep();
		return 0;
	}
	
	public void mouseClicked( MouseEvent event)
	{
		getStatus(event);
 	}

	public void mouseDragged(MouseEvent e)
	{
		getStatus(e);
 	}

	public void mouseEntered( MouseEvent event)
	{
		getStatus(event);
 	}

	public void mouseExited( MouseEvent event)
	{
		getStatus(event);
 	}

	public void mouseMoved( MouseEvent event)
	{
		getStatus(event);
 	}

	public void mousePressed( MouseEvent event)
	{
		getStatus(event);
 	}

	public void mouseReleased( MouseEvent event)
	{
		getStatus(event);
 	}

	/**
	 * Paints only the clip rectangle, with the layout checked first. The device context is
	 * released after painting. The locks are taken in the order tree lock, then group lock.
	 */
	public void paint(Graphics _g)
	{
		if (!isRepaint())
			return;

		Rectangle clip = _g.getClipBounds();

		Object treeLock = container.getTreeLock();
		synchronized (treeLock)
		{
			try
			{
			if (acquire())
			{
				vmlHelper.checkLayout();

				DeviceContext dc = getDC( container, _g, this, false);

				vmlHelper.paint(dc, clip.x, clip.y, clip.width, clip.height);

                jdkAdapter.releaseDC(dc);
			}
			} finally
			{
			releaseLock();
			}
		}
 	}

	/**
	 * Same steps as paint, but draws only the selections within the clip.
	 */
	public void paintSelections(Graphics _g)
	{
		if (!isRepaint())
			return;

		Rectangle clip = _g.getClipBounds();

		Object treeLock = container.getTreeLock();
		synchronized (treeLock)
		{
			try
	    	{
	   			if (acquire())
	   			{
					vmlHelper.checkLayout();

					DeviceContext dc = getDC( container, _g, this, false);

					vmlHelper.paintSelections(dc, clip.x, clip.y, clip.width, clip.height);

					jdkAdapter.releaseDC(dc);
				}
	   		} finally
			{
				releaseLock();
			}
		}
	}

	@Override
	public void release(DeviceContext dc)
	{
		jdkAdapter.releaseDC(dc);
	}

	/**
	 * Mirrors add. A BaseView argument removes that view's container.
	 */
	@Override
	public void remove( Object comp, boolean bRemoveListeners)
	{
		removeComponent	(
			comp instanceof Component
			? (Component) comp
			: ((SwingComponentView) ((BaseView) comp).getAdapter()).container,
			bRemoveListeners
		);
	}

	@Override
	public void removeListeners(Object comp)
	{
		if (comp instanceof Component)
			removeListeners((Component) comp);
	}

	public void removeListeners(Component comp)
	{
		eventBridge.removeListeners(comp);
	}

	@Override
	public void requestFocus()
	{
		if (!isFocus())
			container.requestFocus();
	}

	@Override
	public void repaint(int x, int y, int w, int h)
	{
		container.repaint(x, y, w, h);
  	}

	/**
	 * When the button has been held at least 100 ms since the last drag timestamp, the saved event
	 * is replayed through getStatus. Handling then keeps going without new mouse events.
	 * runPending is cleared in finally on every path; if the lock is not acquired, the update is
	 * dropped but later calls can post again.
	 */
	public void run()
	{
		Object treeLock = container.getTreeLock();
		synchronized (treeLock)
		{
			try
			{
				if (acquire() && runPending)
				{
					if (mouseDown
							&& (System.currentTimeMillis() - dragTime) >= 100
							&& pendingEvent != null
    					)
    				{
    					dragTime = System.currentTimeMillis();
    					getStatus(pendingEvent);
    				}

    				if (vmlHelper != null)
    				{
    					vmlHelper.updateGUI();
    				}
				}
			}
			finally
			{
				runPending = false;
				releaseLock();
			}
		}
  	}

	@Override
	public void setAllowChangeSelection(boolean bAllow)
	{
		allowSelectionChange = bAllow;
	}

	@Override
	public void setBounds(int x, int y, int w, int h)
	{
		container.setBounds(x, y, w, h);
   	}

	public void setChildActive(boolean b)
	{
		childActive = b;
  	}
	
	/**
	 * The repaint manager is looked up on every non-null call. Listeners move from the old
	 * container to the new one only when the container actually changes.
	 */
	public void setContainer(Container _container)
	{
		if (_container != null)
			repaintManager = DirtyRegionManager.currentManager(_container);

		if (container != _container)
		{
			if (container != null)
				removeListeners(container);

			container = _container;

			if (container != null)
				addListeners(container);
		}
	}

	@Override
	public void setVisible(boolean bIsVisible)
	{
		container.setVisible(bIsVisible);
  	}

	public void textValueChanged( TextEvent event)
	{
		if (null != handler)
			handler.textValueChanged ((MouseEventAware) event.getSource());
    }

	/**
	 * Merges repeated requests into one posted run. While listening is false, only the flag is
	 * set, and acquire posts the run once the layout becomes ready.
	 */
	@Override
	public void updateGUILater()
	{
		if (!runPending)
		{
			runPending = true;

			if (listening)
				SwingUtilities.invokeLater(this);
		}
	}

	@Override
	public void updateView()
	{
		// Paints dirty regions right away. This needs a prior setContainer with a non-null
		// container, which sets repaintManager.
		repaintManager.paintDirtyRegions();
  	}

	/**
	 * Returns true while holding the group lock, or false without it. If the group was replaced
	 * while this thread waited for the lock, that lock is released and the loop retries with the
	 * new group. On success, a deferred update is posted the first time listening turns on, and
	 * any pending layout is applied.
	 */
	boolean acquire()
	{
		boolean bAcquired = false;

		while (!disposed)
		{
			SharedContext group = getGroup();
			if (group == null)
				break;

			group.getLock();
			if (group == getGroup())
				if (!disposed)
				{
					group.useThreadPool();
					// The assignment runs only while listening is false; listening is never
					// cleared in the shown code.
					if (!listening && (listening = isLayoutReady()) && runPending)
					{
						runPending = false;
						updateGUILater();
					}
					updateLayoutIfDirty();
					bAcquired = true;
					break;
				}

			group.releaseLock();
		}

		return bAcquired;
	}

	/**
	 * active is the OR of focused, childActive and the static flag. A GUI update is requested only
	 * when that value changes.
	 */
	public void checkActive()
	{
		if ((focused | childActive | s_bChildIsAlwaysActive) != active)
		{
			active = focused | childActive | s_bChildIsAlwaysActive;
			updateGUILater();
		}
	}

    void resetMouse()
    {
        mouseDown = false;
        if (dragTime != 0)  {
            dragTime = 0;
        }
    }

    /**
     * An index of -1, or one past the current child count, appends. For example, with 3 children a
     * layer of 5 becomes -1.
     */
    private void addListeners(Component c, boolean addListeners, int layer)  {
		if ( addListeners )
            addListeners(c);
        if ( layer != -1 && layer >= container.getComponentCount() )
			layer = -1;
        container.add(c, layer);
    }

    private int blend(Color c1, Color c2, float r) {
		float r2 = 1.f - r;
		return ExcelPalette.RGB
			(
				(int) (c1.getRed() * r + c2.getRed() * r2 + .5)
					, (int) (c1.getGreen() * r + c2.getGreen() * r2 + .5)
					, (int) (c1.getBlue() * r + c2.getBlue() * r2 + .5)
			)
		;
    }

    private int toPaletteRgb(Color color)
    {
		return ExcelPalette.RGB(color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Slots 14 to 38 stay null, and user cursors begin at 39.
     */
    private void initCursors() {
        if (cursors == null) {
            cursors = new Cursor[39];
            cursors[0]  = Cursor.getDefaultCursor();
            cursors[1]  = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
            cursors[2]  = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
            cursors[3]  = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
            cursors[4]  = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
            cursors[5]  = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
            cursors[6]  = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
            cursors[7]  = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
            cursors[8]  = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
            cursors[9]  = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
            cursors[10] = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
            cursors[11] = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
            cursors[12] = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
            cursors[13] = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
        }
    }

    /**
     * Relayouts only when the container's size differs from the cached size. Throwables are
     * swallowed; the flag is already cleared, so a failed attempt waits for the next doLayout.
     */
    private void updateLayoutIfDirty()  {

        if (layoutPending)  {
            layoutPending = false;

            try	{
                Rectangle rt = container.getBounds();

                if (cachedWidth != rt.width || cachedHeight != rt.height)   {
                    cachedWidth = rt.width;
                    cachedHeight = rt.height;

                    invalidateLayout();
                    vmlHelper.checkLayout();
                }
            }catch (java.lang.Throwable t)
            {
            }
        }
    }

	/**
	 * Requires a non-null handler.
	 */
	private MouseHandler mouser()
	{
		return handler.getMouser();
	}

	private Object dragSource()
	{
		return handler.getDragSource();
	}

	/**
	 * The view is ready once it has a positive cached size and a showing container, and the call
	 * is on the event dispatch thread. Listening can therefore only turn on from an acquire made
	 * on that thread.
	 */
	private boolean isLayoutReady()
	{
		return cachedWidth > 0 && cachedHeight > 0 && container != null && container.isShowing()
				&& SwingUtilities.isEventDispatchThread();
	}

	/**
	 * Refreshes dragTime while drag timing is active, so run waits 100 ms after real movement
	 * before replaying. Auto-scroll follows the drag source when it is a MouseHandler, and the
	 * current tool otherwise.
	 */
	private boolean moveWithMouse()
	{
		boolean bMouseClick = false;

		if (dragTime != 0)
			dragTime = System.currentTimeMillis();
		Object source = dragSource();
		MouseHandler mouser = mouser();
		if (allowSelectionChange
			&& (mouseDown || mouser.wantMovesWithMouseUp())
		){
			if (mouser.wantViewAutoScrolling())
			{
				vmlHelper.checkScroll (null != source && source instanceof MouseHandler
					? (MouseHandler) source
					: mouser,
					mouseX, mouseY
				);
			}
			bMouseClick = mouser.move();
		}

		return bMouseClick;
	}

    private void notifyMouseState(boolean bMouseDown)
	{
		if (null != handler)
    		handler.checkMouser(bMouseDown);
    }

    /**
     * Bounds are read before removal so the area the component leaves is repainted. A removed
     * UiComponent is also destroyed.
     */
    private void removeComponent( Component comp, boolean bRemoveListeners)
	{
		Rectangle rt = comp.getBounds();
		container.remove( comp);

		if (bRemoveListeners)
			removeListeners(comp);

		container.repaint(rt.x, rt.y, rt.width, rt.height);

		if (comp instanceof UiComponent)
			getUIComponent(comp).destroy();
   	}

	/**
	 * Returns the previous explicit cursor, so the caller can restore it; passing -1 returns to
	 * the tool's cursor.
	 */
	@Override
	public short setCursor( short cursor)
	{
        initCursors();
  		short n = pendingCursor;
		pendingCursor = cursor;
		applyCursor();
  		return n;
    }

	/**
	 * Calls setCursor on the container only when the index changes. lastCursor also records -1, so
	 * the next real index is applied.
	 */
	private void applyCursor(){
        initCursors();
        int n = pendingCursor;
		if (n == -1)
			n = mouser().getCursor();

  		if (n != lastCursor && null != container)
  		{
  			lastCursor = (short) n;
  			if (n != -1)
  				container.setCursor(cursors[n]);
        }
 	}

	/**
	 * Returns the first empty slot from 39 upward, growing the array by 8 when none is free. In a
	 * headless environment it returns 0. Example: on the first call the array length is 39, so it
	 * grows to 47 and 39 is returned.
	 */
	@Override
	public short createCursor(ResourceLoader loader, int id)
	{
		if (GraphicsEnvironment.isHeadless())
			return 0;

		initCursors();
		// user cursors start at slot 39
		short n;
		for (n = 39; n < cursors.length && cursors[n] != null; n++) {}
		if (n == cursors.length)
		{
			Cursor[] grown = new Cursor[cursors.length + 8];
			System.arraycopy(cursors, 0, grown, 0, cursors.length);
			cursors = grown;
		}
		return n;
	}

	/**
	 * Slots below 39 hold predefined cursors and are never cleared.
	 */
	@Override
	public void deleteCursor(short n)
	{
		if (n >= 39)
			cursors[n] = null;
	}

	@Override
	public IconProvider createImageIcon(ResourceLoader loader, int id, int size)
	{
		return null;
	}

	@Override
	public void checkController()
	{
		notifyMouseState(mouseDown);
		applyCursor();
	}

	public ImageHolder createImageAdapter(ByteBuffer buffer, ImageFormat format)
	{
		return new ImageHolder(buffer, format);
	}

	/**
	 * Type 1 shapes are keyed by shape kind plus shape, and the rest by the shape alone, both with
	 * the offset. A miss stores a new HitShape. The probe is cleared after each lookup so it keeps
	 * nothing from this call.
	 */
	public ShapeGeometry getShapeAdapter( ShapeImpl shape, IntRect off)
	{
		if (shape.m_eType == 1)
			shapeKey.set(shape.m_eShape, shape, off);
		else
			shapeKey.set(shape, off);

		SoftReferenceCache shapes = shapeCache();
		HitShape resolved = (HitShape) shapes.get(shapeKey);
		if (resolved == null)
		{
			resolved = new HitShape(shape, off);
			shapes.add(resolved);
		}

		shapeKey.clear();
		return resolved;
	}

    /**
     * Pool task queued by doLayout. It clears queued before taking the lock, so any doLayout from
     * then on queues a new run. It takes the lock with the same group-change retry as acquire,
     * then posts a GUI update; if there is no group, it returns without posting.
     */
    class LayoutRunnable implements Runnable
    {
    	transient boolean queued;

    	public void run()
    	{
			SharedContext group;
    		for (;;)
    		{
    			synchronized (this)
    			{
    				queued = false;
    			}

    			group = getGroup();
    			if (group == null)
    				return;

    			group.getLock();
    			if (group == getGroup())
    			{
    				break;
    			}

    			group.releaseLock();
    		}

            updateGUILater();
            group.releaseLock();
    	}
    }
}
