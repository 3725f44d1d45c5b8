/*
 * Forwards AWT input and component events from one component to a SwingComponentView. The view is
 * set with setAdapter, and every listener callback passes its event on unchanged. A JScrollPane is
 * replaced by its viewport view, so listeners are attached to the scrolled content. Key, focus and
 * component listeners are always added. Mouse listeners are added unless the component is
 * MouseEventAware and declines them, and text listeners only for AWT text components.
 */
package com.selnotia;

import app.events.MouseEventAware;

import java.awt.Component;
import java.awt.TextComponent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.JScrollPane;

public class EventBridge
        implements KeyListener, MouseListener, MouseMotionListener, AdjustmentListener,
        FocusListener, TextListener, ComponentListener {
    /**
     * Null until setAdapter is called; any event arriving before then fails on the null reference.
     */
    SwingComponentView adapter;

  public EventBridge(){
  }

    public void setAdapter(SwingComponentView adapter){
        this.adapter = adapter;
    }

  /**
   * Components other than JScrollPane are returned as they are.
   */
  private Component toComponent(Object component) {
    return (component instanceof JScrollPane) ?
      ((JScrollPane) component).getViewport().getView() :
      (Component) component;
  }

  /**
   * Mouse listeners are removed only if the component still accepts mouse events, so that answer
   * should be the same as when addListeners ran.
   */
  public void removeListeners(Component component) {
    component = this.toComponent(component);

    component.removeComponentListener(this);
    component.removeKeyListener(this);
    component.removeFocusListener(this);

    if (addComponentListener(component)) {
        component.removeMouseListener(this);
        component.removeMouseMotionListener(this);
    }

    if (component instanceof TextComponent)
        ((TextComponent) component).removeTextListener(this);

  }
  /**
   * Returns true for any component that is not MouseEventAware.
   */
  protected boolean addComponentListener(Object component){
      component = this.toComponent(component);
      if (component instanceof MouseEventAware){
           return ((MouseEventAware)component).wantsMouseEvents();
      }
      return true;
  }
  public void addListeners(Component component) {
    component = this.toComponent(component);

    // Registering the same bridge twice gives duplicate callbacks, so addListeners should be
    // paired with removeListeners.
    component.addComponentListener(this);
    component.addKeyListener(this);
    component.addFocusListener(this);

    if (addComponentListener(component)){
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
    }

    // Only AWT TextComponent sends TextEvents; Swing text components get no text listener here.
    if (component instanceof TextComponent)
        ((TextComponent) component).addTextListener(this);
  }

  // KeyListener

  public void keyPressed(KeyEvent event) { adapter.keyPressed(event); }
  public void keyReleased(KeyEvent event) { adapter.keyReleased(event); }
  public void keyTyped(KeyEvent event) { adapter.keyTyped(event); }

  // MouseListener, MouseMotionListener

  public void mousePressed(MouseEvent event) { adapter.mousePressed(event); }
  /**
   * Mouse coordinates stay relative to the unwrapped view component.
   */
  public void mouseDragged(MouseEvent event) { adapter.mouseDragged(event); }
  public void mouseMoved(MouseEvent event) { adapter.mouseMoved(event); }
  public void mouseReleased(MouseEvent event) { adapter.mouseReleased(event); }
  public void mouseClicked(MouseEvent event) { adapter.mouseClicked(event); }
  public void mouseEntered(MouseEvent event) { adapter.mouseEntered(event); }
  public void mouseExited(MouseEvent event) { adapter.mouseExited(event); }

  // AdjustmentListener

  public void adjustmentValueChanged(AdjustmentEvent event) { adapter.adjustmentValueChanged(event); }

  // FocusListener

  public void focusGained(FocusEvent event) { adapter.focusGained(event); }
  public void focusLost(FocusEvent event) { adapter.focusLost(event); }

  // TextListener

  public void textValueChanged(TextEvent event) { adapter.textValueChanged(event); }

  // ComponentListener

  public void componentResized(ComponentEvent event) { adapter.componentResized(event); }
  /**
   * Resize, move, show and hide events are passed straight through.
   */
  public void componentMoved(ComponentEvent event) { adapter.componentMoved(event); }
  public void componentShown(ComponentEvent event) { adapter.componentShown(event); }
  public void componentHidden(ComponentEvent event) { adapter.componentHidden(event); }
}
