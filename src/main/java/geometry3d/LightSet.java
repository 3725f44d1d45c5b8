package geometry3d;

import java.util.ArrayList;

/**
 * The lights of a scene: an ambient intensity and directional sources.
 */
public class LightSet {
	private float ambientIntensity = 1;
	private final ArrayList<LightSource> sources = new ArrayList<LightSource>();

	public LightSet() {
	}

	/**
	 * Sets a single source. A zero direction means no source: only the ambient light remains.
	 */
	public void setLightSource(float x, float y, float z, float ambient, float intensity) {
		ambientIntensity = ambient;
		sources.clear();
		// Earlier sources are dropped even when the new direction is zero, so a zero direction
		// turns directional light off and keeps only the ambient intensity.
		if (x != 0 || y != 0 || z != 0)
			sources.add(new LightSource(x, y, z, intensity));
	}

	public boolean isSources() {
		return !sources.isEmpty();
	}

	public float getAmbientIntensity() {
		return ambientIntensity;
	}

	public int getSourceCount() {
		return sources.size();
	}

	public LightSource getSource(int index) {
		return sources.get(index);
	}
}
