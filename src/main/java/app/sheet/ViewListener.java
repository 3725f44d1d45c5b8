package app.sheet;

/**
 * <p>All listeners must implement this interface.</p>
 */
public interface ViewListener extends TypedReference {
    /**
     * <p>Invoked when viewport changes slightly like position, scaling, etc.
     * so that the view could do some drawing caching.</p>
     */
    void viewUpdate();
    /**
     * <p>Invoked when viewport changes significantly so that the view
     * could invalidate resources.</p>
     * <p>View changes include:</p>
     * <ul><li>Workbook/worksheet change</li>
     *  <li>Viewport scaled</li>
     *  <li>Viewport translate</li>
     *  <li>etc</li>
     * </ul>
     */
    void viewChanged();
    /**
     * <p>Invoked when the data of the view is changed. This is like a drawing
     * canvas; therefore, some view data may be cached.</p>
     */
    void modified();
    /**
     * <p>Invoked where the selection changes. The selection can be a drawing
     * object or a worksheet cell selection.</p>
     */
    void selectionChanged();
}
