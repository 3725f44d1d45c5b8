package sheet.core;

/** Marker interface. */
public interface Marker2
{}
