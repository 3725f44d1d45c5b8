package xml.binding;

/**
 * Thrown when XML input cannot be read: malformed markup, or text that does not convert to the
 * requested type.
 */
public class XmlException extends Exception {
  public XmlException(String message) {
    super(message);
  }

  /**
   * Wraps a lower-level failure, such as a failed conversion, and keeps it as the cause.
   */
  public XmlException(Throwable cause) {
    super(cause);
  }

  public XmlException(String message, Throwable cause) {
    super(message, cause);
  }
}
