/*
 * Declares an empty package-private class with no state and no behavior.
 */
package app.sheet;

class CKClosure {}
