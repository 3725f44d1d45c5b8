/*
 * Marks a resettable, copyable value that can absorb another's bounds through union.
 */
package app.drawing;

import sheet.core.ResettableCopyable;

public interface Boundable
	extends ResettableCopyable {

	void union(Boundable pBoundable);

}
