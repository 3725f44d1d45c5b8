package sheet.core;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Base implementation of <code>ValueComparable</code>.
 */
public class ComparableObject implements ValueComparable {
    /**
     * Decides if a given character is a path separator.
     * @param ch character.
     * @return <code>true</code> - it is a separator, <code>false</code> - it is not a separator
     */
    public static boolean isPathSeparator(char ch) {
        // A colon counts as a separator alongside both slash kinds, so drive-style prefixes split
        // too.
        return (ch == '/' || ch == '\\' || ch == ':');
    }
    /**
     * Clones this object.
     * @return clone of this object
     */
    public final Object clone() {
        // Only subclasses marked Cloneable may be cloned. Others get a CloneNotSupportedException
        // wrapped in an unchecked exception, because this clone() declares no checked exceptions.
        if(this instanceof Cloneable) {
            return clone(null);
        }
        throw new UndeclaredThrowableException(new CloneNotSupportedException());
    }
    /**
     * Clones this object.
     * @param ctx passed context
     * @return clone of this object
     */
    public ValueComparable clone(CopyContext ctx)
    {
        // Subclasses that support cloning must override this. The base implementation always
        // refuses.
        throw new UnsupportedOperationException();
    }
    /**
     * Disposes this object.
     */
    public void dispose()
    {
    }
    /**
     * Compares this object with the specified object for order.
     * @param obj <code>ValueComparable</code> object to be compared.
     * @param opts options.
     * @return negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
     */
    public int compare(ValueComparable obj, CollatorOptions opts)
    {
        return compare(obj);
    }
    /**
     * Compares this object with the specified object for order.
     * @param obj <code>ValueComparable</code> object to be compared.
     * @param ctx passed context
     * @return negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
     */
    public int compare(ValueComparable obj, CopyContext ctx)
    {
        return compare(obj);
    }
    /**
     * Compares this object with the specified object for order.
     * @param obj <code>ValueComparable</code> object to be compared.
     * @return negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
     */
    public int compare(ValueComparable obj)
    {
        return compare(obj, (CopyContext) null);
    }
    /**
     * Compares this <code>ValueComparable</code> object against the specified object.
     * @param obj <code>ValueComparable</code> object to compare with.
     * @return <code>true</code> - objects are equal, <code>false</code> - objects are not equal
     */
    public boolean equals(ValueComparable obj)
    {
        return compare(obj)==0;
    }
    /**
     * Compares this <code>ValueComparable</code> object against the specified object.
     * @param obj <code>ValueComparable</code> object to compare with.
     * @param ctx context.
     * @return <code>true</code> - objects are equal, <code>false</code> - objects are not equal
     */
    public boolean equals(ValueComparable obj, CopyContext ctx) {
        return compare(obj, ctx)==0;
    }
    /**
     * <code>ValueComparable</code> view of the enclosing object.
     */
    protected abstract class InnerAdapter implements ValueComparable {
        /**
         * Wraps <code>sheet.core.ComparableObject</code> into wrapper object.
         * @param obj original object
         * @return object wrapped
         */
        protected abstract Object fromOuter(Object obj);
        private ComparableObject toOuter(ValueComparable obj) {
            // obj must be an InnerAdapter. The cast unwraps it to its enclosing object, so
            // comparisons run between the outer objects. null passes through as null.
            return obj != null ? ((InnerAdapter)obj).compare() : null;
        }
        private ComparableObject compare() {
            return ComparableObject.this;
        }
        /**
         * Clones this object.
         * @param ctx passed context.
         * @return clone of this object
         */
        public ValueComparable clone(CopyContext ctx)
        {
            // The outer object is cloned, and the clone is wrapped by the subclass's fromOuter so
            // the caller gets the same adapter kind back.
            return (ValueComparable)fromOuter(ComparableObject.this.clone(ctx));
        }
        /**
         * Compares this object with the specified object for order.
         * @param obj <code>ValueComparable</code> object to be compared.
         * @return negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
         */
        public int compare(ValueComparable obj)
        {
            return ComparableObject.this.compare(toOuter(obj));
        }
        /**
         * Compares this object with the specified object for order.
         * @param obj <code>ValueComparable</code> object to be compared.
         * @param opts options.
         * @return negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
         */
        public int compare(ValueComparable obj, CollatorOptions opts)
        {
            return ComparableObject.this.compare(toOuter(obj), opts);
        }
        /**
         * Compares this object with the specified object for order.
         * @param obj <code>ValueComparable</code> object to be compared.
         * @param ctx passed context.
         * @return negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
         */
        public int compare(ValueComparable obj, CopyContext ctx)
        {
            return ComparableObject.this.compare(toOuter(obj), ctx);
        }
        /**
         * Compares this <code>ValueComparable</code> object against the specified object.
         * @param obj <code>ValueComparable</code> object to compare with.
         * @return <code>true</code> - objects are equal, <code>false</code> - objects are not equal
         */
        public boolean equals(ValueComparable obj)
        {
            return ComparableObject.this.equals(toOuter(obj));
        }
        /**
         * Compares this <code>ValueComparable</code> object against the specified object.
         * @param obj <code>ValueComparable</code> object to compare with.
         * @param ctx passed context.
         * @return <code>true</code> - objects are equal, <code>false</code> - objects are not equal
         */
        public boolean equals(ValueComparable obj, CopyContext ctx)
        {
            return ComparableObject.this.equals(toOuter(obj), ctx);
        }
        /**
         * Decides if the implementation has some contents.
         * @return <code>true</code> - implementation has no contents, <code>false</code> - implementation has some contents
         */
        public boolean isEmpty()
        {
            return ComparableObject.this.isEmpty();
        }
        /**
         * Disposes the enclosing object.
         */
        public void dispose()
        {
            ComparableObject.this.dispose();
        }
    }
    /**
     * Decides if the implementation has some contents.
     * @return <code>true</code> - implementation has no contents, <code>false</code> - implementation has some contents
     */
    public boolean isEmpty()
    {
        return false;
    }
    /**
     * Sets data in buffer.
     * @param data buffer
     * @param ofs offset in buffer
     * @param count length
     * @param value value
     */
    public static void memset(byte[] data,int ofs,int count,byte value)
    {
        // The buffer is filled from the end toward ofs. A count of zero or less writes nothing.
        for(;count-->0;)
        {
            data[ofs+count] = value;
        }
    }
    /**
     * Sets data in buffer to 0.
     * @param data buffer
     * @param ofs offset in buffer
     * @param count length
     */
    public static void memzero(byte[] data,int ofs,int count)
    {
        memset(data,ofs,count,(byte)0);
    }
    /**
     * Equality of two <code>boolean</code> arrays
     * @param l first array
     * @param r second array
     * @return <code>true</code> - equal, <code>false</code> - non-equal
     */
    public static boolean equals(boolean[] l,boolean[] r)
    {
        // Two null arrays count as equal. A null array never equals a non-null one.
        if(l == null) {
            return r == null;
        }
        if(r == null) {
            return false;
        }
        if(l.length!=r.length) {
            return false;
        }
        for(int i=l.length;i-->0;)
        {
            if(l[i]!=r[i]) {
                return false;
            }
        }
        return true;
    }
    /**
     * Equality of two <code>byte</code> arrays
     * @param l first array
     * @param r second array
     * @return <code>true</code> - equal, <code>false</code> - non-equal
     */
    public static boolean equals(byte[] l,byte[] r)
    {
        // Two null arrays count as equal. A null array never equals a non-null one.
        if(l == null) {
            return r == null;
        }
        if(r == null) {
            return false;
        }
        if(l.length!=r.length) {
            return false;
        }
        for(int i=l.length;i-->0;)
        {
            if(l[i]!=r[i]) {
                return false;
            }
        }
        return true;
    }
    /**
     * Checks if the size of a given <code>Object[]</code> is fittable in given capacity.
     * If it is not, then new array is allocated with the old size plus <code>growthRate</code> and returned.
     * @param c class
     * @param data actual data array
     * @param capacity desired capacity
     * @param growthRate if a new array have to be allocated then its growth will be <code>growthRate</code>
     * @return a new (if it was needed) array, otherwise the given one
     */
    public static Object[] checkSize(Class c,Object[] data,int capacity,int growthRate)
    {
        final int oldSize;
        if(data != null) {
            oldSize = data.length;
        } else {
            oldSize = 0;
        }
        // The new length is oldSize + growthRate, not capacity. For example, with 4 elements,
        // capacity 10 and growthRate 3, the result has length 7, still below capacity. Callers
        // must pass a large enough growthRate.
        if(capacity>oldSize)
        {
            final Object[] tmp;
            // The new array is created with component type c, so the result can be cast to c's
            // array type. A null data with capacity > 0 yields a fresh array of length growthRate.
            tmp = (Object[])Array.newInstance(c,oldSize+growthRate);
            if(oldSize>0) {
                // Existing elements keep their indexes. The slots past oldSize are null.
                System.arraycopy(data,0,tmp,0,oldSize);
            }
            data = tmp;
        }
        return data;
    }
    /**
     * Decides if the given <code>StringParser</code> matches the other given <code>StringParser</code>.
     * @param pat first <code>StringParser</code>.
     * @param str second <code>StringParser</code>.
     * @return <code>true</code> - they match, <code>false</code> - they do not match
     */
    public static boolean strMatch(StringParser pat,StringParser str)
    {
        final int patStart,strStart;
        // The starting positions are saved so a failed match can put both parsers back. The '*'
        // loop below relies on this to retry the same pattern from the next string position.
        patStart = pat.m_nNext; strStart = str.m_nNext;
        for(;;)
        {
            final char patCh,strCh;
            final int strPos = str.m_nNext;
            // Both sides are upper-cased, so matching ignores case. A zero char marks the end of
            // input.
            patCh = Character.toUpperCase(pat.getNextChar());
            strCh = Character.toUpperCase(str.getNextChar());
            // '?' consumes exactly one string character. At the string's end it fails the match.
            if(patCh == '?')
            {
                if(strCh == 0) {
                    break;
                }
                continue;
            }
            if(patCh == '*')
            {
                // A trailing '*' matches any rest of the string, including an empty one.
                if(pat.getNextCharWithoutAdvance() == 0) {
                    return true;
                }
                // Each remaining string suffix is tried against the rest of the pattern. On a
                // failed attempt the recursive call restores both positions before str advances by
                // one.
                str.m_nNext = strPos;
                while(!str.atEnd())
                {
                    if(strMatch(pat,str)) {
                        return true;
                    }
                    str.advance();
                }
            }
            // After an unsuccessful '*' scan, patCh is '*' and strCh is compared with it directly.
            if(patCh!=strCh) {
                break;
            }
            // Both sides reached the end together, so the whole string matched.
            if(patCh == 0) {
                return true;
            }
        }
        // Positions are restored only on failure. On success the parsers are left where matching
        // stopped.
        pat.m_nNext = patStart;
        str.m_nNext = strStart;
        return false;
    }
    /**
     * Decides if the given <code>String</code> matches the other given <code>String</code>.
     * @param pat first <code>String</code>.
     * @param str second <code>String</code>.
     * @return <code>true</code> - they match, <code>false</code> - they do not match
     */
    public static boolean strMatch(String pat,String str)
    {
        // Note the argument order: isStringMatching takes the string first and the pattern second.
        return (new WildcardMatcher()).isStringMatching(str,pat);
    }
    /**
     * Gets <code>Class</code> object for given named class.
     * @param s class name
     * @return class object
     * @exception ClassNotFoundException class not found
     */
    public static Class getMapperClass(String s)
        throws ClassNotFoundException
    {
        return Class.forName(s);
    }
    /**
     * Checks that each tested parameter class is assignable to the corresponding method parameter class.
     * @param methodParameters method parameter classes
     * @param testedParameters tested parameter classes
     * @return <code>true</code> - parameter types are assignable, <code>false</code> - parameter types are not assignable
     */
    public static boolean isAssignableFrom(Class[] methodParameters,Class[] testedParameters)
    {
        // Arrays of different lengths never match, so there is no varargs-style matching.
        if(methodParameters.length!=testedParameters.length) {
            return false;
        }
        for(int j=0;j<methodParameters.length;j++)
        {
            // Matching is by position. Each tested class must be the same as, or a subtype of, the
            // method's parameter class.
            if(!methodParameters[j].isAssignableFrom(testedParameters[j])) {
                return false;
            }
        }
        return true;
    }
    /**
     * Checks that each parameter class of the tested constructor is assignable to the corresponding parameter class of the constructor.
     * @param constructor constructor
     * @param testedConstructor tested constructor
     * @return <code>true</code> - parameter types are assignable, <code>false</code> - parameter types are not assignable
     */
    public static boolean isAssignableFrom(Constructor constructor,Constructor testedConstructor)
    {
        return isAssignableFrom(constructor.getParameterTypes(),testedConstructor.getParameterTypes());
    }
    private static Constructor findConstructor(Class cls,Class[] parameters)
    {
        Constructor[] constructors;
        Constructor entry;
        constructors = cls.getConstructors();
        int cnt=0;
        for(int i=0;i<constructors.length;i++)
        {
            // Incompatible constructors are nulled out in this local array from getConstructors,
            // and cnt counts the ones left.
            if(isAssignableFrom(constructors[i].getParameterTypes(),parameters)) {
                cnt++;
            } else {
                constructors[i] = null;
            }
        }
        switch(cnt)
        {
            case 1:
                // With exactly one compatible constructor left, it is the only non-null slot, so
                // the first non-null entry is returned.
                for(int i=0;i<constructors.length;i++)
                {
                    if((entry=constructors[i])!=null) {
                        return entry;
                    }
                }
                break;
            case 0: return null;
            // Two or more constructors accept the arguments. For each pair, the one whose
            // parameter types accept the other's is dropped. A unique survivor wins; ties and
            // unrelated signatures give null.
            default:
                // drop the more general of each pair of candidate constructors
                for(int i=0;i<constructors.length;i++)
                {
                    if((entry=constructors[i])!=null)
                    {
                        for(int j=0;j<constructors.length;j++)
                        {
                            if(j==i) {
                                continue;
                            }
                            if(constructors[j]==null) {
                                continue;
                            }
                            // entry accepts everything constructors[j] accepts, so entry is the
                            // more general one and is removed. The inner loop then stops, since
                            // entry is gone.
                            if(isAssignableFrom(entry,constructors[j]))
                            {
                                constructors[i] = null;
                                cnt--;
                                break;
                            }
                            else if(isAssignableFrom(constructors[j],entry))
                            {
                                constructors[j] = null;
                                cnt--;
                            }
                        }
                    }
                }
                // Zero or several survivors means there is no single most specific constructor,
                // and the caller sees null.
                if(cnt!=1) {
                    return null;
                }
                for(int i=0;i<constructors.length;i++)
                {
                    if((entry=constructors[i])!=null) {
                        return entry;
                    }
                }
                break;
        }
        return null;
    }
    /**
     * Gets new instance of a given <code>Class</code>.
     * At first it tries the public constructor whose parameter types are exactly the classes of the arguments.
     * If that fails, then it looks among the public constructors accepting the arguments
     * for the only one with the most derived parameter types.
     *
     * @param cls instance <code>Class</code>
     * @param args array of arguments to pass to the created object's constructor
     * @return new instance of a given <code>Class</code>
     * @exception ClassNotFoundException declared only; checked failures are thrown wrapped in
     *   <code>java.lang.reflect.UndeclaredThrowableException</code>
     */
    public static Object getInstance(Class cls,Object[] args)
        throws ClassNotFoundException
    {
        Class[] parameters;

        // Parameter types come from the runtime class of each argument, so every element of args
        // must be non-null. A boxed value yields its wrapper class, which a primitive parameter
        // such as int does not accept by isAssignableFrom.
        parameters = new Class[args.length];
        for(int i=0;i<args.length;i++) {
            parameters[i] = args[i].getClass();
        }
        try
        {
            // The exact signature is tried first. Any failure, including an exception thrown by
            // the constructor itself, falls through to the compatible-constructor search below.
            return cls.getConstructor(parameters).newInstance(args);
        }
        catch(Throwable x)
        {
            Constructor constructor;
            try
            {
                if((constructor=findConstructor(cls,parameters))!=null) {
                    return constructor.newInstance(args);
                }
                // With no unique compatible constructor, the original failure from the exact
                // lookup is rethrown rather than a new one.
                throw x;
            }
            catch(RuntimeException e)
            {
                throw e;
            }
            catch(Error e)
            {
                throw e;
            }
            catch(Throwable e)
            {
                throw new UndeclaredThrowableException(e);
            }
        }
    }
    /**
     * Throws exception with a specified exception code.
     * @param code exception code.
     * @exception SheetException throws <code>SheetException</code>.
     */
    public static void throwSXException(short code)
        throws SheetException
    {
        throw new SheetException(code);
    }
    public static void throwBadArgument()
        throws StringException
    {
        throw new StringException();
    }
    public static void throwGeneralException()
        throws SheetException
    {
        throwSXException((short) 1);
    }
    public static void throwInvalidSelection()
        throws SheetException
    {
        throwSXException((short) 35);
    }
    public static void throwInvalidObjectType()
        throws SheetException
    {
        throwSXException((short) 37);
    }
    public static boolean throwInvalidObjectTypeBool()
        throws SheetException
    {
        // The throw always happens. The return value exists only so the call can stand in boolean
        // expressions.
        throwInvalidObjectType();
        return false;
    }
    public static short throwInvalidObjectTypeInt()
        throws SheetException
    {
        // The throw always happens. The return value exists only so the call can stand in value
        // expressions.
        throwInvalidObjectType();
        return 0;
    }
    public static void arraycopy(char[] src, int srcStart, char[] dst, int dstStart, int len)
    {
        System.arraycopy(src, srcStart, dst, dstStart, len);
    }
    public static void setArrayOfArrays(ObjectArray2 array,Class cls,int newCount)
    {
        final int oldCount;
        oldCount = array.getSize();
        // Only slots added by growth get a fresh ObjectArray2 of cls. Existing slots are kept.
        // When shrinking, no new slots are created.
        if(oldCount != newCount)
        {
            // setSize is called with true before the new slots are filled by index.
            array.setSize(newCount,true);
            for(int i=oldCount;i<newCount;i++) {
                array.setObject(i, new ObjectArray2(cls));
            }
        }
    }
}
