/*
 * Implemented by objects that can state the DataFlavor of the data they offer.
 */
package app.printing;

public interface DataFlavorSource {
    DataFlavor getDataFlavor();
}
