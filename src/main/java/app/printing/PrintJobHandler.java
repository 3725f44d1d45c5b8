package app.printing;

/**
 * Marks a class whose checks a print job runs on the values it is given.
 */
public interface PrintJobHandler {
}
