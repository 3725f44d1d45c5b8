package data.streams;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/** Iterator helpers: a filtering iterator and a reverse iterator over a list.
**/
public final class IteratorUtils {

    private IteratorUtils() {
    }

    /** Decides which objects a selecting iterator passes on. **/
    public interface Selector {
        public boolean select(Object o);
    }

    /** An iterator over the objects of `source' that `selector' selects. Its
        remove() removes the last returned object from the source.
    **/
    public static Iterator select(final Iterator source, final Selector selector) {
        // Looks one element ahead: hasNext() pulls from the source until a selected object is
        // found, and keeps it until next() hands it out.
        return new Iterator() {
            private Object next;
            private boolean hasNext;

            private void advance() {
                while (!hasNext && source.hasNext()) {
                    Object o = source.next();
                    if (selector.select(o)) {
                        next = o;
                        hasNext = true;
                    }
                }
            }

            public boolean hasNext() {
                advance();
                return hasNext;
            }

            public Object next() {
                advance();
                if (!hasNext)
                    throw new NoSuchElementException();
                // Clearing the slot lets the next advance() fetch a new object, and it drops the
                // reference to the returned one.
                hasNext = false;
                Object o = next;
                next = null;
                return o;
            }

            public void remove() {
                source.remove();
            }
        };
    }

    /** Iterates a list from its last element to its first. **/
    public static class ReverseIterator implements Iterator {
        private final ListIterator it;

        public ReverseIterator(List list) {
            // Starting the list iterator past the last element makes previous() return the last
            // element first; an empty list yields nothing.
            it = list.listIterator(list.size());
        }

        public boolean hasNext() {
            return it.hasPrevious();
        }

        /**
         * Once the first element has been returned this throws NoSuchElementException, as
         * ListIterator.previous does.
         */
        public Object next() {
            return it.previous();
        }

        public void remove() {
            it.remove();
        }
    }
}
