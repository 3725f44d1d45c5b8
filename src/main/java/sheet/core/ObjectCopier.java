package sheet.core;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Helpers for copy operations: look up the copy made of an object during a CopyContext, clone
 * values and arrays of values, and dispose of replaced objects.
 */
public class ObjectCopier {
    protected ObjectCopier() {
    }

    /** The copy recorded for src in this copy operation; src itself when it keeps no copies. */
    public static Object getDstCopy(Object src, CopyContext cc) {
        // Objects that keep no copies are shared between the source and the copy.
        if (src instanceof DstCopyable2)
            return ((DstCopyable2) src).getDstCopy(cc);
        return src;
    }

    /** Records the copies of an array of objects, element by element. */
    public static void setDstCopy(Object src, Object dst, CopyContext cc) {
        // A single copyable records its own copy; dst must then be a DstCopyable2, or the cast
        // fails.
        if (src instanceof DstCopyable2) {
            ((DstCopyable2) src).setDstCopy((DstCopyable2) dst, cc);
        } else if (src instanceof Object[] && dst instanceof Object[]) {
            Object[] s = (Object[]) src;
            Object[] d = (Object[]) dst;
            // Pairs elements only up to the shorter array; extra elements are left alone.
            for (int i = 0; i < s.length && i < d.length; i++)
                setDstCopy(s[i], d[i], cc);
        } else if (src instanceof ObjectArray && dst instanceof ObjectArray) {
            ObjectArray s = (ObjectArray) src;
            ObjectArray d = (ObjectArray) dst;
            for (int i = 0; i < s.getSize() && i < d.getSize(); i++)
                setDstCopy(s.getObject(i), d.getObject(i), cc);
        }
    }

    public static char[] clone(char[] a) {
        return a == null ? null : a.clone();
    }

    public static int[] clone(int[] a) {
        return a == null ? null : a.clone();
    }

    /** A new array holding the same elements. */
    public static <T> T[] clone(T[] a) {
        return a == null ? null : a.clone();
    }

    /** A deep copy: values are cloned, arrays are copied element by element. */
    public static Object clone(Object o, CopyContext cc) {
        if (o == null)
            return null;
        if (o instanceof ValueComparable)
            return ((ValueComparable) o).clone(cc);
        if (o instanceof Object[]) {
            Object[] src = (Object[]) o;
            // Keeps the runtime component type, so a copy of a String[] is still a String[].
            Object[] dst = (Object[]) Array.newInstance(src.getClass().getComponentType(), src.length);
            for (int i = 0; i < src.length; i++)
                dst[i] = clone(src[i], cc);
            return dst;
        }
        if (o instanceof char[])
            return ((char[]) o).clone();
        if (o instanceof int[])
            return ((int[]) o).clone();
        if (o instanceof short[])
            return ((short[]) o).clone();
        if (o instanceof byte[])
            return ((byte[]) o).clone();
        if (o instanceof double[])
            return ((double[]) o).clone();
        // Other objects, strings for instance, are shared rather than copied.
        return o;
    }

    /** Copies src into the existing elements of dst where the classes agree, else clones. */
    public static void copy(Object[] src, Object[] dst, CopyContext cc) {
        for (int i = 0; i < src.length && i < dst.length; i++) {
            Object s = src[i];
            Object d = dst[i];
            // Reuses the existing element when it has the same class, so references to it stay
            // valid; a null source element sets dst[i] to null.
            if (s != null && d instanceof ResettableCopyable && d.getClass() == s.getClass())
                ((ResettableCopyable) d).copy((ValueComparable) s, cc);
            else
                dst[i] = clone(s, cc);
        }
    }

    /** Fills dst with the copies recorded for the elements of src. */
    public static void shallowCopy(Object[] src, Object[] dst, CopyContext cc) {
        // An element without a recorded copy is stored as the source element itself.
        for (int i = 0; i < src.length && i < dst.length; i++)
            dst[i] = getDstCopy(src[i], cc);
    }

    public static Object newInstance(Object src, CopyContext cc) {
        if (src == null)
            return null;
        // src must be a ResettableCopyable, else a ClassCastException is thrown.
        return ((ResettableCopyable) src).newInstance(cc);
    }

    public static void dispose(Object o, CopyContext cc) {
        // Anything that is not a ValueComparable is left untouched.
        if (o instanceof ValueComparable)
            ((ValueComparable) o).dispose();
    }

    public static String base64Encode(String s) {
        // s must not be null; its UTF-8 bytes are what gets encoded.
        return base64Encode(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String base64Encode(byte[] data) {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }

    public static byte[] FromBase64String(String s) {
        // The MIME decoder skips line breaks and other chars outside the Base64 alphabet; null
        // yields null.
        return s == null ? null : Base64.getMimeDecoder().decode(s.trim());
    }
}
