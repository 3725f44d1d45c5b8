package geometry3d;

/**
 * A directional light: a unit direction towards the light and its intensity.
 */
public class LightSource {
	private final Vertex3 direction = new Vertex3(0, 0, 1);
	private float intensity = 1;

	public LightSource() {
	}

	public LightSource(float x, float y, float z, float intensity) {
		set(x, y, z, intensity);
	}

	public void set(float x, float y, float z, float intensity) {
		direction.set(x, y, z);
		// The direction is kept as a unit vector. A zero direction stays zero because normalize
		// leaves it unchanged.
		direction.normalize();
		this.intensity = intensity;
	}

	public Vertex3 getDirection() {
		return direction;
	}

	public float getIntensity() {
		return intensity;
	}
}
