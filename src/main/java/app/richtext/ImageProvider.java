package app.richtext;

/**
 * A picture that a device context can draw scaled into a rectangle; each kind of device
 * context knows the concrete images it can draw.
 */
public interface ImageProvider {
}
