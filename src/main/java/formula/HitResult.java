/*
 * Stores a public hit flag; setHit assigns it and returns the value given.
 */
package formula;

import sheet.core.LegacyIndexed;

public class HitResult extends LegacyIndexed {

	public boolean m_bHit;

	
	public boolean isHit() {
		return m_bHit;
	}

	
	public boolean setHit(boolean hit) {
		m_bHit = hit;
		return hit;
	}
}
