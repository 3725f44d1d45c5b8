/*
 * Shape view for a sheet object in the drawing layer. It keeps the sheet view and adapter it was
 * built with. On init it builds its own view and controller from the object's m_eControl, and the
 * controller shares the painter view's undo adapter. Hit-testing maps a nested shape's point to
 * local coordinates first, then checks the rectangle and asks the shape adapter.
 */
package app.sheet;

public class SheetTool extends app.drawing.ShapeView
   implements ControlTypes {
   
   public SheetObject m_fc;
   public SheetView m_ssView;
   public app.printing.OverlayDispatcher m_controller;
   public app.printing.BaseView m_view;
   public app.printing.ChartSetup m_adapter;
      
   public ViewHost getClientAdapter() {return (ViewHost) getAdapter().getClient();}
   
   public app.drawing.ClientShape.Adapter getAdapter() {
      return (app.drawing.ClientShape.Adapter) m_adapter;
   }

   public SheetTool(SheetView ssView, 
                      app.printing.ChartSetup adapter) {
      m_ssView = ssView;
      m_adapter = adapter;
   }

   public boolean hit(int x, int y) {
      if (!getShape().isTopLevel()) {
         app.richtext.Point3 p = mapToLocal(x, y);
         x = p.x;
         y = p.y;
      }
      // The adapter gets the point relative to the rectangle's corner, so x 120 with left 100 is
      // passed as 20.
      return (getRC().contains(x, y)
              && getShapeAdapter().hit(x - getRC().left, y - getRC().top, true));
   }
   
   public void init(app.drawing.ShapeImpl shape, boolean bLinked, app.drawing.DrawingPaneView p,
         app.drawing.GroupShapeView group){
      // super.init must run before the shape is cast, and the view is created before the
      // controller.
      super.init(shape, bLinked, p, group);
      m_fc = (SheetObject) shape;
      
      m_view = createView(m_fc);
      m_controller = createController(m_fc);
      
      m_controller.setUndoAdapter(getPainter().m_view.getController().getUndoAdapter());
   }
   
   public void uninit(){
      super.uninit();
      m_view.destroy();
   }
         
   public app.printing.OverlayDispatcher getController() {
      return m_controller;
   }

   public app.printing.BaseView getView() {
      return m_view;
   }

      
   app.printing.OverlayDispatcher createController(SheetObject s) {
      switch(s.m_eControl) {
         default:
            return null;
      }
   }
   
   app.printing.BaseView createView(SheetObject p) {
      switch(p.m_eControl) {
         default:
            return null;
      }
   }

}
