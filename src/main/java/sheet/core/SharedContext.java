/*
 * Holds locale settings, scratch buffers, parser pools and an owner-based reentrant lock shared by
 * a group of Groupable items. getLock records an owner object (by default the current thread) and
 * a hold count, and waits on this monitor while another owner holds the lock; releaseLock fires
 * and clears the release listeners just before the last hold is dropped. Named contexts sit in a
 * static singly linked chain, so setName can move an item into an existing context with the same
 * name, and every constructed context is also recorded in a weak list that findAvailable scans.
 * Static state is guarded by the static lock object, and numbers from nextSequence index each
 * context's objects array through getObject and setObject.
 */
package sheet.core;

import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Locale;

public class SharedContext extends DstCopyable {
    final CellValue scratch;
    final MutableText propertyText;
    final MutableText resourcesText;
    public final ExcelDateTime tmpDateTime;
    /**
     * Guards chainHead, weakNodes, sharedThreadPool and sequence; it is assigned in the static
     * block at the end of the class.
     */
    private static final Object lock;
    private static ThreadPool sharedThreadPool;
    /**
     * Head of the chain of named contexts, linked through nextInChain; unnamed contexts are not
     * linked in.
     */
    private static SharedContext chainHead;
    private static WeakNode weakNodes;
    private ThreadPool pool;
    private String name;
    private SharedContext nextInChain;
    private String applicationName;
    private String userName;
    /**
     * Number of threads currently inside wait() in getLock; releaseLock notifies only when it is
     * non-zero, and checkForInterrupt reads it.
     */
    private int waiterCount;
    /**
     * Reentrant depth for owner; it is 1 right after a fresh acquire.
     */
    private int holdCount;
    /**
     * Object that holds the lock, any object and not only a thread; null while the lock is free.
     */
    private Object owner;
    private int readingDepth;
    private final ReleaseLockListenerList releaseListeners;
    private final ObjectArray groups;
    final Date createdAt;
    private final ObjectTable localeObjects;
    final StringComparator comparator;
    private final CollationWeightTable m_wt;
    private StringParser parserPool;
    private StringParser retainedParserPool;
    private final boolean lockEnabled;
    final DoubleFormatter numberHolder;
    final ExcelDateTime dateHolder;
    private final DoubleFormatter doubleFormatter;
    /**
     * Indexed by numbers from nextSequence, which are shared by all contexts; setObject grows it.
     */
    private Object[] objects;
    private static int sequence;
    final DigitBuffer[] slots;
    private final Event releaseEvent;
    private final int formatLocale;
    private final int uiLocale;
    private final short codePage;
    private short digitSubstitution;
    private final NumberFormatSettings numberFormatSettings;
    private final DateFormatInfo dateFormatInfo;
    public final CollationKey m_stTrue;
    public final CollationKey m_stFalse;
    public final CollationElement m_ctDecimalSeparator;
    public boolean m_bMetric;
    public boolean m_bShowChartTips;
    
    public SharedContext() {
        this(0, 0);
    }
    
    /**
     * A zero locale argument means the LocaleUtils default; the UI locale is then replaced by a
     * fixed fallback when it is not an available UI locale.
     */
    public SharedContext(final int nUILocale, final int nFormatLocale) {
        this.releaseListeners = new ReleaseLockListenerList();
        this.groups = new ObjectArray(Groupable.class);
        this.createdAt = new Date();
        this.localeObjects = new ObjectTable(16);
        this.scratch = new CellValue();
        this.propertyText = new MutableText();
        this.resourcesText = new MutableText();
        this.tmpDateTime = new ExcelDateTime();
        this.numberHolder = new DoubleFormatter();
        this.dateHolder = new ExcelDateTime();
        this.doubleFormatter = new DoubleFormatter();
        this.objects = new Object[32];
        this.slots = new DigitBuffer[4];
        // One event object is reused for every release notification.
        this.releaseEvent = new Event(this) {
            @Override
            protected void notify(final ReleaseListener listener) {
                listener.onRelease();
            }
        };
        this.digitSubstitution = 2;
        this.m_bShowChartTips = true;
        synchronized (SharedContext.lock) {
            // Every new context joins the static weak list, which is compacted as part of the same
            // step.
            SharedContext.weakNodes = new WeakNode(this, WeakNode.compact(SharedContext.weakNodes));
        }
        LocaleUtils.setDefaultLocaleInfoFactory();
        for (int i = 0; i < 4; ++i) {
            this.slots[i] = new DigitBuffer(this);
        }
        int formatLocale = nFormatLocale;
        if (formatLocale == 0) {
            formatLocale = LocaleUtils.getDefault();
        }
        this.formatLocale = formatLocale;
        int uiLocale = nUILocale;
        if (uiLocale == 0) {
            uiLocale = LocaleUtils.getDefault();
        }
        this.uiLocale = (LocaleUtils.isAvailableUILocale(uiLocale) ? uiLocale : 1415342);
        this.numberFormatSettings = getBasicLocaleInfo(this.formatLocale, this.uiLocale);
        this.dateFormatInfo = getExtendedLocaleInfo(this.formatLocale, this.uiLocale);
        this.codePage = LocaleUtils.getCodePage(this.uiLocale);
        // getBasicLocaleInfo() returns the field assigned above, so numberFormatSettings must be
        // set before this line and before the decimal separator is read.
        this.m_bMetric = getBasicLocaleInfo().m_bMetric;
        final Resources.ResourceReader res = Resources.ResourceReader.getResources(this);
        this.m_ctDecimalSeparator = this.numberFormatSettings.m_ctDecimalSeparator;
        this.comparator = LocaleUtils.getStringComparator(this);
        this.m_wt = CollationWeightTable.getWeightTable(this);
        // The true and false tokens are built with the weight table obtained just above, so m_wt
        // must be assigned first.
        this.m_stFalse = res.getStringToken(this.m_wt, 1073741871);
        this.m_stTrue = res.getStringToken(this.m_wt, 1073741870);
        this.lockEnabled = true;
    }
    
    /**
     * Copying shares the source's locale-derived objects instead of recomputing them, while name,
     * owner, groups, pools and buffers start fresh; the comparator and the weight table are
     * obtained again for the new context.
     */
    protected SharedContext(final SharedContext x, final CopyContext cc) {
        super(x, cc);
        this.releaseListeners = new ReleaseLockListenerList();
        this.groups = new ObjectArray(Groupable.class);
        this.createdAt = new Date();
        this.localeObjects = new ObjectTable(16);
        this.scratch = new CellValue();
        this.propertyText = new MutableText();
        this.resourcesText = new MutableText();
        this.tmpDateTime = new ExcelDateTime();
        this.numberHolder = new DoubleFormatter();
        this.dateHolder = new ExcelDateTime();
        this.doubleFormatter = new DoubleFormatter();
        this.objects = new Object[32];
        this.slots = new DigitBuffer[4];
        this.releaseEvent = new Event(this) {
            @Override
            protected void notify(final ReleaseListener listener) {
                listener.onRelease();
            }
        };
        this.digitSubstitution = 2;
        this.m_bShowChartTips = true;
        synchronized (SharedContext.lock) {
            SharedContext.weakNodes = new WeakNode(this, WeakNode.compact(SharedContext.weakNodes));
        }
        this.formatLocale = x.formatLocale;
        this.uiLocale = x.uiLocale;
        this.codePage = x.codePage;
        this.numberFormatSettings = x.numberFormatSettings;
        this.dateFormatInfo = x.dateFormatInfo;
        this.m_stTrue = x.m_stTrue;
        this.m_stFalse = x.m_stFalse;
        this.m_ctDecimalSeparator = x.m_ctDecimalSeparator;
        this.comparator = LocaleUtils.getStringComparator(this);
        this.m_wt = CollationWeightTable.getWeightTable(this);
        for (int i = 0; i < 4; ++i) {
            this.slots[i] = new DigitBuffer(this);
        }
        this.lockEnabled = true;
    }
    
    @Override
    protected ResettableCopyable sharedNewInstance(final CopyContext cc) {
        return new SharedContext(this, cc);
    }
    
    /**
     * Copies only the three mutable settings; everything else is fixed when the context is
     * constructed.
     */
    @Override
    protected void sharedCopy(final ValueComparable x, final CopyContext cc) {
        final SharedContext y = (SharedContext)x;
        this.digitSubstitution = y.digitSubstitution;
        this.m_bMetric = y.m_bMetric;
        this.m_bShowChartTips = y.m_bShowChartTips;
        super.sharedCopy(x, cc);
    }
    
    /**
     * The shared pool is created at most once, with a check repeated under the static lock so two
     * racing threads do not both create one; every context that calls this refers to the same
     * pool.
     */
    public void useThreadPool() {
        if (this.pool == null) {
            if (SharedContext.sharedThreadPool == null) {
                synchronized (SharedContext.lock) {
                    if (SharedContext.sharedThreadPool == null) {
                        SharedContext.sharedThreadPool = new ThreadPool(1, 64);
                    }
                }
            }
            this.pool = SharedContext.sharedThreadPool;
        }
    }
    
    public ThreadPool getThreadPool() {
        return this.pool;
    }
    
    public String getName() {
        return this.name;
    }
    
    public synchronized void add(final Groupable item) {
        this.groups.add(item);
        item.setGroup(this);
    }
    
    /**
     * When the last item leaves a named context, the context also leaves the name chain, so the
     * name can later be claimed by a new context.
     */
    public synchronized void remove(final Groupable item) {
        item.setGroup(null);
        this.groups.remove(item);
        if (this.groups.getSize() == 0 && this.name != null) {
            removeFromChain(this);
        }
    }
    
    /**
     * Returns the context that item belongs to afterwards; an empty name counts as null. With a
     * name, an existing context of that name is reused; otherwise this context takes the name if
     * item is its only member, or a fresh context is created with it. Clearing the name unnames
     * this context when item is its only member, and otherwise moves item to a fresh unnamed
     * context. Example: items A and B share an unnamed context, and setName("X", A) finds no "X",
     * so A moves to a new context named X.
     */
    public SharedContext setName(final String name, final Groupable item) throws SheetException {
        SharedContext context = this;
        final Object owner = this.owner;
        final String strName = (name != null && name.length() == 0) ? null : name;
        if (strName != null) {
            synchronized (SharedContext.lock) {
                // look for an existing context registered under this name
                for (context = SharedContext.chainHead; context != null && !context.name.equals(strName); context = context.nextInChain) {}
                if (context == null) {
                    if (this.groups.getSize() == 1) {
                        context = this;
                        if (this.name == null) {
                            addToChain(this);
                        }
                        this.name = strName;
                    }
                    else {
                        context = new SharedContext();
                        addToChain(context);
                        context.name = strName;
                    }
                }
            }
        }
        else if (this.name != null) {
            synchronized (SharedContext.lock) {
                if (this.groups.getSize() == 1) {
                    this.name = null;
                    removeFromChain(this);
                }
                else {
                    context = new SharedContext();
                }
            }
        }
        // Lock depth carries over: with owner at depth 3 here, getLock gives the target 1,
        // unwindLock returns 3 and frees this context, rewindLock raises the target to 4, and the
        // release in finally leaves it at 3.
        if (context != this) {
            // move the item over, carrying the current lock depth along
            context.getLock(owner);
            try {
                this.remove(item);
                context.rewindLock(owner, owner == null ? 0 : this.unwindLock(owner));
                context.add(item);
            }
            finally {
                context.releaseLock();
            }
        }
        return context;
    }
    
    public boolean hasLock() {
        return this.owner == Thread.currentThread();
    }
    
    public boolean hasLock(final Object caller) {
        return this.owner == caller;
    }
    
    public void getLock() {
        this.getLock(Thread.currentThread());
    }
    
    public boolean canGetLock() {
        return this.canGetLock(Thread.currentThread());
    }
    
    /**
     * Returns false without blocking when someone else owns the lock. Otherwise it acquires the
     * lock for caller.
     */
    public boolean canGetLock(final Object caller) {
        if (this.owner != null && this.owner != caller) {
            return false;
        }
        this.getLock(caller);
        return true;
    }
    
    /**
     * The same caller re-enters without synchronizing. Any other caller loops, taking the lock
     * under the monitor when it is free and otherwise waiting. An interrupt is printed and the
     * loop retries, so the method returns only once the lock is held.
     */
    public void getLock(final Object caller) {
        if (caller == this.owner) {
            ++this.holdCount;
        }
        else {
            while (true) {
                synchronized (this) {
                    if (this.owner == null) {
                        this.owner = caller;
                        this.holdCount = 1;
                        return;
                    }
                    try {
                        ++this.waiterCount;
                        this.wait();
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    finally {
                        --this.waiterCount;
                    }
                }
            }
        }
    }
    
    public void releaseLock() {
        this.releaseLock(Thread.currentThread());
    }
    
    public void releaseLock(final Object caller) {
        // Listeners run while the owner still holds the lock, just before the count reaches zero.
        if (this.holdCount == 1) {
            this.fireReleaseListeners();
        }
        if (--this.holdCount == 0) {
            // notify wakes a single waiter, which checks owner again inside its loop.
            synchronized (this) {
                this.owner = null;
                if (this.waiterCount != 0) {
                    this.notify();
                }
            }
        }
    }
    
    public int unwindLock() {
        return this.unwindLock(Thread.currentThread());
    }
    
    /**
     * Collapses all holds to one and releases it, returning the previous depth, so that rewindLock
     * can restore it; for example depth 3 returns 3 and leaves the lock free. It returns 0 and
     * changes nothing when caller is not the owner.
     */
    public int unwindLock(final Object caller) {
        int n = 0;
        if (this.hasLock(caller)) {
            n = this.holdCount;
            this.holdCount = 1;
            this.releaseLock(caller);
        }
        return n;
    }
    
    /**
     * getLock adds one hold and the rest are added directly, so n = 3 after a fresh acquire gives
     * a depth of 3.
     */
    public void rewindLock(final int n) {
        if (n > 0) {
            this.getLock(Thread.currentThread());
            this.holdCount += n - 1;
        }
    }
    
    public void rewindLock(final Object caller, final int n) {
        if (n > 0) {
            this.getLock(caller);
            this.holdCount += n - 1;
        }
    }
    
    /**
     * Lets long work done under the lock stop early when another thread is waiting for the lock.
     */
    public void checkForInterrupt() throws InterruptedException {
        if (this.waiterCount > 0) {
            throw new InterruptedException();
        }
    }
    
    private static void addToChain(final SharedContext group) {
        synchronized (SharedContext.lock) {
            group.nextInChain = SharedContext.chainHead;
            SharedContext.chainHead = group;
        }
    }
    
    /**
     * group must be in the chain; when it is not the head, the walk assumes it will find a
     * predecessor.
     */
    private static void removeFromChain(final SharedContext group) {
        synchronized (SharedContext.lock) {
            if (SharedContext.chainHead == group) {
                SharedContext.chainHead = group.nextInChain;
            }
            else {
                SharedContext prior;
                for (prior = SharedContext.chainHead; prior.nextInChain != group; prior = prior.nextInChain) {}
                prior.nextInChain = group.nextInChain;
            }
            group.nextInChain = null;
        }
    }
    
    public final int getFormatLocale() {
        return this.formatLocale;
    }
    
    public final int getUILocale() {
        return this.uiLocale;
    }
    
    public final Locale getJavaUILocale() {
        // Builds a Java Locale from the first two characters of the language name and from the
        // country of the UI locale.
        return new Locale(LocaleUtils.getLanguage(this.uiLocale).substring(0, 2), LocaleUtils.getCountry(this.uiLocale));
    }
    
    public final short getCodePage() {
        return this.codePage;
    }
    
    public final LocaleTypeKey getLocaleObj(final int objType, final int objID1, final int objID2) {
        return this.localeObjects.get(objType, objID1, objID2);
    }
    
    public final void addLocaleObj(final LocaleTypeKey obj) {
        this.localeObjects.add(obj);
    }
    
    public final NumberFormatSettings getBasicLocaleInfo() {
        return this.numberFormatSettings;
    }
    
    public final NumberFormatSettings getBasicLocaleInfo(final int nFormatLocale) {
        return LocaleUtils.getBasicLocaleInfo(this, nFormatLocale, nFormatLocale);
    }
    
    public final NumberFormatSettings getBasicLocaleInfo(final int nFormatLocale, final int nUILocale) {
        return LocaleUtils.getBasicLocaleInfo(this, nFormatLocale, nUILocale);
    }
    
    public final DateFormatInfo getExtendedLocaleInfo() {
        return this.dateFormatInfo;
    }
    
    public final DateFormatInfo getExtendedLocaleInfo(final int nFormatLocale, final int nUILocale) {
        return LocaleUtils.getExtendedLocaleInfo(this, nFormatLocale, nUILocale);
    }
    
    public final StringComparator getStringComparator() {
        return this.comparator;
    }
    
    public boolean equalsIgnoreCase(final String strProp, final String strResource) {
        this.propertyText.init(strProp);
        this.resourcesText.init(strResource);
        return this.propertyText.equalsIgnoreCase(this.resourcesText);
    }
    
    public short getDigitSubstitution() {
        return this.digitSubstitution;
    }
    
    public final CollationWeightTable getWeightTable() {
        return this.m_wt;
    }
    
    /**
     * Two free lists linked through m_next are kept: parserPool for parsers whose characters were
     * cleared on release, and retainedParserPool for parsers that own their characters, which only
     * getStringParser(String) draws from.
     */
    public StringParser getStringParser() {
        final StringParser p = this.parserPool;
        if (p != null) {
            this.parserPool = p.m_next;
            p.m_next = null;
            return p;
        }
        return new StringParser(this);
    }
    
    public StringParser getStringParser(final String x) {
        StringParser p = this.retainedParserPool;
        if (p != null) {
            this.retainedParserPool = p.m_next;
            p.m_next = null;
        }
        else {
            p = new StringParser(this);
        }
        p.init(x);
        return p;
    }
    
    /**
     * Routes the parser back to the pool that matches m_bOwnsChars; borrowed characters are
     * dropped so the pool keeps no reference to them.
     */
    public void release(final StringParser p) {
        if (p.m_bOwnsChars) {
            p.m_next = this.retainedParserPool;
            this.retainedParserPool = p;
        }
        else {
            p.m_chars = null;
            p.m_next = this.parserPool;
            this.parserPool = p;
        }
    }
    
    public StringParser getStringParser(final char[] pChars, final int nBegin, final int nChars) {
        final StringParser p = this.getStringParser();
        p.init(pChars, nBegin, nChars);
        return p;
    }
    
    public StringParser getStringParser(final StringParser other) {
        final StringParser p = this.getStringParser();
        p.copy(other);
        return p;
    }
    
    public StringParser getStringParser(final MutableText text) {
        final StringParser p = this.getStringParser();
        p.init(text);
        return p;
    }
    
    public void append(final double f, final MutableText strBuf, final CollationElement dChar) {
        this.doubleFormatter.appendDoubleToBuf(f, strBuf, dChar);
    }
    
    public void init(final double f, final MutableText strBuf, final CollationElement dChar) {
        strBuf.clear();
        this.doubleFormatter.appendDoubleToBuf(f, strBuf, dChar);
    }
    
    /**
     * Drops both parser pools; later requests create new parsers until some are released again.
     */
    public void gc() {
        this.retainedParserPool = null;
        this.parserPool = null;
    }
    
    public String getApplicationName() {
        // Read from resources on first use and cached after that.
        if (this.applicationName == null) {
            this.applicationName = Resources.ResourceReader.getResources(this).getString(1073742045);
        }
        return this.applicationName;
    }
    
    public String getUserName() {
        if (this.userName == null) {
            this.userName = System.getProperty("user.name");
            // A missing user.name property is cached as an empty string, so the lookup is done
            // only once.
            if (this.userName == null) {
                this.userName = "";
            }
        }
        return this.userName;
    }
    
    /**
     * Compacts the weak list, then returns the first live context in list order that is owned by
     * the caller or, unless bSkipUnowned is set, unowned. An unowned context ahead of one held by
     * the caller is therefore returned first; null means no match.
     */
    public static SharedContext findAvailable(final boolean bSkipUnowned) {
        synchronized (SharedContext.lock) {
            final Thread caller = Thread.currentThread();
            SharedContext.weakNodes = WeakNode.compact(SharedContext.weakNodes);
            // a context held by the calling thread wins; an unowned one is taken unless skipped
            for (WeakNode node = SharedContext.weakNodes; node != null; node = node.m_next) {
                final SharedContext ctx = (SharedContext)node.get();
                if (ctx != null) {
                    if (ctx.owner == caller) {
                        return ctx;
                    }
                    if (ctx.owner == null && !bSkipUnowned) {
                        return ctx;
                    }
                }
            }
            return null;
        }
    }
    
    public void beginReadingFile() {
        ++this.readingDepth;
    }
    
    public void endReadingFile() {
        --this.readingDepth;
    }
    
    /**
     * Numbers increase across all contexts, so one number indexes the same slot in every context's
     * objects array.
     */
    static int nextSequence() {
        synchronized (SharedContext.lock) {
            return SharedContext.sequence++;
        }
    }
    
    /**
     * An index past the array's end reads as null instead of failing.
     */
    Object getObject(final int nSequence) {
        return (nSequence >= this.objects.length) ? null : this.objects[nSequence];
    }
    
    /**
     * Grows by doubling until the length reaches at least the global sequence count. For example,
     * with length 32 and sequence 70 it tries 64, then settles on 128, and the old entries are
     * copied over. Returns p.
     */
    Object setObject(final int nSequence, final Object p) {
        if (nSequence >= this.objects.length) {
            int n;
            for (n = this.objects.length * 2; SharedContext.sequence > n; n *= 2) {}
            final Object[] objects = new Object[n];
            System.arraycopy(this.objects, 0, objects, 0, this.objects.length);
            this.objects = objects;
        }
        return this.objects[nSequence] = p;
    }
    
    /**
     * Throwables from listeners are swallowed so that the release goes on, and the list is cleared
     * afterwards, so each registration fires at most once.
     */
    private void fireReleaseListeners() {
        try {
            this.releaseListeners.notifyAll(this.releaseEvent);
        }
        catch (Throwable e) {}
        this.releaseListeners.clear();
    }
    
    public void addReleaseLockListener(final ReleaseListener listener) {
        this.releaseListeners.addListener(listener);
    }
    
    public void removeReleaseLockListener(final ReleaseListener listener) {
        this.releaseListeners.removeListener(listener);
    }
    
    static {
        lock = new Object();
    }
    
    /**
     * Hands each notification to the shared Event, which calls onRelease on the listener.
     */
    private static class ReleaseLockListenerList extends EventNotifier
    {
        @Override
        protected void notifyListener(final EventListener listener, final EventObject event) {
            ((Event)event).notify((ReleaseListener)listener);
        }
    }
    
    private abstract static class Event extends EventObject
    {
        protected abstract void notify(final ReleaseListener listener);
        
        Event(final SharedContext source) {
            super(source);
        }
    }
}
