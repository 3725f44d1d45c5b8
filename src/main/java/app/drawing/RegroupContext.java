/*
 * Callbacks that update or initialize a shape's anchors; both may throw EncryptionException.
 */
package app.drawing;

import sheet.core.EncryptionException;

public interface RegroupContext {
  void updateClientAnchor(ShapeImpl sh) throws EncryptionException;

  void initChildAnchor(ShapeImpl sh) throws EncryptionException;
}
