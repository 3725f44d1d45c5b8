/*
 * Implements ChartSetup with no real window behind it: every size, mouse, keyboard and focus query
 * returns zero, false, null or an empty Dimension, and every action such as repaint, setBounds,
 * add, remove or setVisible does nothing. The only values taken from elsewhere are the locale
 * ones, which come from LocaleUtils defaults.
 */
package app.printing;

import app.richtext.DeviceContext;
import app.richtext.Font;
import app.richtext.Frame2;
import app.richtext.IconProvider;
import app.richtext.PanePainter;

import sheet.core.LocaleUtils;
import sheet.core.NumberFormatSettings;
import sheet.core.ResourceLoader;

import java.awt.Dialog;
import java.awt.Dimension;

public class NullViewAdapter extends ChartSetup {
	
	public void getBounds(Frame2 b) {
		
	}
	public Dimension getPreferredSize() {
		return new Dimension();
	}
	public Object getMouseComponent() {
		return null;
	}
	public int getMouseButton() {
		return 0;
	}
	public int getMouseX() {
		return 0;
	}
	public int getMouseY() {
		return 0;
	}
	public int getScreenMouseX() {
		return 0;
	}
	public int getScreenMouseY() {
		return 0;
	}
	public boolean isMouseClick() {
		return false;
	}
	public boolean isAltDown() {
		return false;
	}
	public boolean isControlDown() {
		return false;
	}
	public boolean isScrollLock() {
		return false;
	}
	public boolean isShiftDown() {
		return false;
	}
	
	public boolean isMouseDown() {
		return false;
	}
	
	public boolean isFocus() {
		return false;
	}
	
	public boolean isActive() {
		return false;
	}
	
	public boolean isDisplayable() {
		return false;
	}
	
	/**
	 * No device context or transform is ever supplied; both this and createTransform return null.
	 */
	public DeviceContext getDC() {
		return null;
	}
	
	public PanePainter createTransform() {
		return null;
	}
	
	public boolean isShowing() {
		return false;
	}
	public void release(DeviceContext dc) {
		
	}
	public void repaint(int a,int b,int c,int d) {
		
	}
	public void requestFocus() {
		
	}
	public void setBounds(int a,int b,int c,int d) {
		
	}
	public void doModal(Dialog dlg) {
		
	}
	public void add(Object a,boolean b,int c) {
		
	}
	public void remove(Object a,boolean b) {
		
	}
	
	public void addListeners(Object a) {
		
	}
	public void removeListeners(Object a) {
		
	}
	public void childIsActive() {
		
	}
	
	public Object getPanel() {
		return null;
	}
	
	/**
	 * Every cursor request returns 0, and createCursor likewise hands back 0 without reading the
	 * loader.
	 */
	public short setCursor(short a) {
		return 0;
	}
	public short createCursor(ResourceLoader rs,int a) {
		return 0;
	}
	
	public void deleteCursor(short a) {
		
	}
	public IconProvider createImageIcon(ResourceLoader rs,int a,int b) {
		return null;
	}
	
	public boolean isInvertOnDrag() {
		return false;
	}
	public void updateGUILater() {
		
	}
	public void setVisible(boolean b) {
		
	}
	/**
	 * Reports LocaleUtils' default locale id; getBasicLocaleInfo below returns the matching
	 * default number format settings.
	 */
	public int getUILocale() {
		return LocaleUtils.getDefault();
	}
	
	public NumberFormatSettings getBasicLocaleInfo() {
		return LocaleUtils.getDefaultBasicLocaleInfo();
	}
	public boolean isPopupTrigger() {
		return false;
	}
	 
	public void beginDrag(MouseHandler h) { }
	
	/**
	 * Text height, width and height are all 0, so anything measured against this adapter sees an
	 * empty area.
	 */
	public int getTextHeight(Font f) {
		return 0;
	}
	
	public int getWidth() {
		return 0;
	}
	
	public int getHeight() {
		return 0;
	}

	
	public void checkController() {
		
	}
	
	

}
