/*
 * Marker interface with no members.
 */
package app.sheet;

public interface Tag
{
}
