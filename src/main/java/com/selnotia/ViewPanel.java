/*
 * Swing panel that hosts a SwingComponentView and forwards layout, painting, locking, tooltips and
 * teardown to it. bindDelegate must run before use, either through the public constructor or
 * through init2 from a subclass, and it registers the panel as the view's container. Painting
 * happens only on the event thread, under the AWT tree lock and the view's own lock. Repaint
 * requests are dropped while the view reports it should not repaint. Focus gains and losses are
 * kept in a flag.
 */
package com.selnotia;

import ui.ViewContainer;

import app.printing.BaseView;
import app.printing.ChartSetup;
import app.richtext.Frame2;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * user visible class
 */
public class ViewPanel extends JPanel implements ViewContainer {
    public static final long serialVersionUID = 1L;

    protected transient SwingComponentView delegate;
    protected transient BaseView viewHandle;

    private transient boolean focus;

    private static Insets emptyInsets = new Insets(0, 0, 0, 0);

    private transient Object viewData;

    public ViewPanel(SwingComponentView adapter) {
        init2(adapter);
    }
    
    /**
     * Leaves the delegate null; a subclass must call init2 before locking, painting or asking for
     * the view, since those methods dereference it.
     */
    protected ViewPanel(){
    }

    protected void init2(SwingComponentView adapter) {
        bindDelegate(adapter);
        ToolTipManager.sharedInstance().registerComponent(this);
        setPreferredSize(new Dimension(288, 216));
    }

    /**
     * @return empty insets
     */
    public Insets getInsets() {
        // Returns one shared zero Insets object, so callers must not modify it.
        return emptyInsets;
    }
    public void getLock() {
        delegate.getLock();
    }
    public void releaseLock() {
        delegate.releaseLock();
    }
    
    public void destroy()
    {
	if(delegate!=null) delegate.destroy();
    }
    
    public boolean isDestroyed(){
        // Without a view, the panel counts as not destroyed.
        return delegate==null?false:delegate.isDestroyed();
    }

    public void childIsActive() {
    }

    public void doLayout() {
        if(delegate!=null){
            delegate.doLayout();
        }
        super.doLayout();
    }

    public ChartSetup getAdapter() {
        return this.delegate;
    }

    public void getBounds(Frame2 bounds) {
        Rectangle r = getBounds();
        bounds.setBounds(r.x, r.y, r.width, r.height);
    }

    public BaseView getView() {
        return delegate.getView();
    }

	public boolean isFocus() {
		return focus;
	}
	public void paint(Graphics g) {
            // Off the event thread, the paint is rescheduled instead of drawn.
            if(!SwingUtilities.isEventDispatchThread()) {
                repaint();
                return;
            }

        // The tree lock is taken first and the view lock second, and the finally block releases
        // the view lock.
        Object object = getTreeLock();
        synchronized (object) {
            if(!isDestroyed()){
                getLock();
                try {
                    if (delegate.isRepaint()) {
                        validate();
                        delegate.paint(g);
                        // Paint all our child components.
                        super.paintChildren(g);
                        delegate.paintSelections(g);
                    }
                } finally {
                    releaseLock();
                }
            }
        }
    }
    
    public void repaint(long tm, int x, int y, int width, int height) {
        // Requests are dropped when there is no view or while isRepaint is false.
        if (delegate != null && delegate.isRepaint())
            super.repaint(tm, x, y, width, height);
    }
    
    public void setBoundsWithClip(int x, int y, int width, int height, int invalidRegionPlusX, int invalidRegionPlusY, int invalidRegionWidth, int invalidRegionHeight) {
        setBounds(x, y, width, height);
    }

    public String getToolTipText() {
        return delegate != null ? delegate.getToolTipText() : null;
    }

    public String getToolTipText(MouseEvent e) {
        return delegate.getToolTipText(e);
    }

    public void update(Graphics g) {
        paint(g);
    }

	protected void processEvent(AWTEvent e) {
		switch(e.getID()){
			case FocusEvent.FOCUS_GAINED:
				// The flag is set before normal dispatch, so focus listeners already see the new
				// value.
				focus = true;
				break;
			case FocusEvent.FOCUS_LOST:
		   	   focus = false;
				break;
		}
		super.processEvent(e);
		
	}
	
    public boolean isManagingFocus() {
        return true;
    }

    /**
     * extra storage field
     */

    public void setViewData(Object adata) {
        viewData = adata;
    }

    public Object getViewData() {
        return viewData;
    }

    protected void bindDelegate(SwingComponentView adapter) {
        // No layout manager, so child components keep whatever bounds they are given.
        setLayout(null);
        delegate = adapter;
        delegate.setContainer(this);
    }
}
