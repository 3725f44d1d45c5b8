/*
 * Spatial index of rectangle items, held as a tree of branch nodes and leaves, with insertion,
 * deletion, rectangle queries and several ways of copying a whole tree. Insertion descends by
 * least bounding-box growth to a leaf; a node that holds more than minEntries entries splits
 * quadratically, and the new sibling is pushed up through _condense, growing a new root when the
 * split reaches the top. Deletion removes the item from its leaf, detaches underfull nodes and
 * reinserts their entries at their old depth, then shrinks a root that is left with one child.
 * Iterators walk the tree with one cursor per level, so each getNext call resumes where the last
 * one stopped; iterators, nodes and leaves are kept in free lists on the tree and reused. Leaves
 * report items joining through rtOnAdd, unless a split or condense is only moving them, and report
 * removals through rtOnRemove.
 */
package app.richtext;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.StagedCopyable;
import sheet.core.ResettableCopyable;
import sheet.core.ShortValue;
import sheet.core.ValueComparable;

import java.util.Arrays;

public class RTree extends CopyableBase implements StagedCopyable {
    /**
     * Type tags returned by rtGetType for branch and leaf nodes; the iterator's type filter
     * compares tags by identity.
     */
    static final Item.EType BRANCH_TYPE = new Item.EType();
    static final Item.EType LEAF_TYPE = new Item.EType();
    /**
     * Works as a lower bound: in _condense, a non-root node with fewer children than this is
     * detached and its entries are reinserted. quadraticSplit also hands all remaining entries to
     * any side that would otherwise end below it.
     */
    int maxEntries;
    /**
     * Works as the capacity: a node splits once its child count exceeds this, and each children
     * array has this plus one slots to hold the overflowing entry. With the defaults 4 and 20,
     * nodes split at 21 entries.
     */
    int minEntries;
    Node root;
    /**
     * Number of levels, where a lone leaf root is height 1; iterators size their per-level cursor
     * arrays from it and treat depth height - 1 as the leaf level.
     */
    int height;
    /**
     * Count of items in leaves, kept by insert and delete; copies take it from the source.
     */
    int size;
    /**
     * Number of pooled Iterators currently handed out; it is changed only under the tree's
     * monitor.
     */
    int activeIterators = 0;
    private boolean clear = false;
    private boolean clone = false;
    /**
     * Nesting counters for split and condense; while either is non-zero, Leaf.makeChild skips
     * rtOnAdd because entries are only being moved.
     */
    short splitDepth = 0;
    short condenseDepth = 0;
    /**
     * Heads of singly linked free lists: nodes link through their parent field and iterators
     * through nextFree.
     */
    Iterator freeIterator;
    Node freeNode;
    Leaf freeLeaf;

    @Override
    public void clear() {
        this.clear(true);
    }

    public void deepClear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Tears down every node, recycling each into the free lists, and calls rtOnRemove on each item
     * when notify is true. The tree is left with a fresh empty leaf root at height 1.
     */
    public void clear(boolean notify) {
        this.root.clear(notify);
        // The root has to be recycled here because Node.clear recycles only the children, never
        // the node it is called on.
        this.root.recycle();
        this.root = this.newLeaf((Node) null);
        this.height = 1;
        this.size = 0;
    }

    public void preallocateForCopy(ValueComparable source, CopyContext copyContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(ValueComparable source, CopyContext copyContext) {
        throw new UnsupportedOperationException();
    }

    /**
     * Rebuilds this tree as a node-by-node duplicate of source; Leaf.copyFrom decides from the
     * copy context how items are duplicated. Existing items get rtOnRemove unless the context is
     * an undo.
     */
    public void shallowCopy(ValueComparable source, CopyContext copyContext) {
        RTree rt = (RTree) source;
        this.clear = copyContext != null && copyContext.isUndoSave();
        this.clone = false;
        this.clear(!copyContext.isUndo());
        this.maxEntries = rt.maxEntries;
        this.minEntries = rt.minEntries;
        this.height = rt.height;
        this.size = rt.size;
        // clear has just made an empty leaf root, which goes back to the pool and is replaced by a
        // node of the same kind as the source root. minEntries is copied first, so the arrays that
        // newLeaf and newNode allocate are sized for the source's entries.
        this.root.recycle();
        this.root = rt.root.asLeaf() != null ? this.newLeaf((Node) null) : this.newNode((Node) null);
        this.root.copyFrom(rt.root, copyContext);
    }

    /**
     * Like shallowCopy, except that items are neither cloned nor notified: leaves copy the
     * source's item references, and only branch and leaf nodes are new objects. The current items
     * are dropped without rtOnRemove.
     */
    public void directCopy(ValueComparable source, CopyContext copyContext) {
        RTree rt = (RTree) source;
        this.clear = copyContext != null && copyContext.isUndoSave();
        this.clone = false;
        this.clear(false);
        this.maxEntries = rt.maxEntries;
        this.minEntries = rt.minEntries;
        this.height = rt.height;
        this.size = rt.size;
        this.root.recycle();
        this.root = rt.root.asLeaf() != null ? this.newLeaf((Node) null) : this.newNode((Node) null);
        this.root.directCopy(rt.root, copyContext);
    }

    public int getItemCount() {
        return this.size;
    }

    /**
     * Called by Leaf.copyFrom for each item unless an undo is being rolled back; subclasses can
     * override it to change how items are duplicated.
     */
    protected Item cloneItem(Item item, CopyContext copyContext) {
        return (Item)item.clone(copyContext);
    }

    public RTree() {
        this(4, 20);
    }

    /**
     * Starts with an empty leaf root; the two values take the roles described on the fields, with
     * minEntries as the node capacity and maxEntries as the underfull threshold.
     */
    public RTree(int maxEntries, int minEntries) {
        this.maxEntries = maxEntries;
        this.minEntries = minEntries;
        this.initRoot();
    }

    /**
     * Used by newInstance; the new tree holds only an empty root leaf until the shallowCopy or
     * directCopy called by shallowClone or directClone fills it.
     */
    protected RTree(RTree predecessor, CopyContext copyContext) {
        super(predecessor, copyContext);
        this.initRoot();
        this.clone = true;
        this.clear = copyContext != null && copyContext.isUndoSave();
    }

    private void initRoot() {
        this.root = this.newLeaf((Node) null);
        this.height = 1;
        this.size = 0;
    }

    @Override
    public ResettableCopyable newInstance(CopyContext copyContext) {
        return new RTree(this, copyContext);
    }

    public final ResettableCopyable deepNewInstance(CopyContext copyContext) {
        RTree newInstance = (RTree)newInstance(copyContext);
        newInstance.preallocateForCopy(this, copyContext);
        return newInstance;
    }

    public ValueComparable shallowClone(CopyContext copyContext) {
        RTree copy = (RTree)this.newInstance(copyContext);
        copy.shallowCopy(this, copyContext);
        return copy;
    }

    public ValueComparable directClone(CopyContext copyContext) {
        RTree copy = (RTree)this.newInstance(copyContext);
        copy.directCopy(this, copyContext);
        return copy;
    }

    /**
     * Called once per acquisition from Iterator.reset and undone by Iterator.release.
     */
    void acquireIterator() {
        synchronized(this) {
            ++this.activeIterators;
        }
    }

    void releaseIterator() {
        synchronized(this) {
            --this.activeIterators;
        }
    }

    /**
     * Returns the first item, in tree order, that intersects the rectangle and has filterType when
     * that is non-null, or null if there is none. The pooled iterator goes back to the free list
     * before the method returns.
     */
    public Item findItem(long left, long top, long right, long bottom, Item.EType filterType) {
        Iterator iterator = this.getIterator(filterType, left, top, right, bottom);
        Item result = iterator.getNext();
        iterator.release();
        return result;
    }

    /**
     * Descends to the leaf whose bounds grow least; the leaf's insertItem handles any split and
     * the upward update of bounds.
     */
    public void insert(Item item) {
        this.root.chooseLeafFor(item).insertItem(item);
        ++this.size;
    }

    /**
     * Called when a split has propagated past the root: a new branch root takes the old root and
     * its new sibling as its two children, adding one level.
     */
    void growRoot(Node newNode) {
        Node oldRoot = this.root;
        this.root = this.newNode((Node)null);
        this.root.makeChild(oldRoot);
        this.root.makeChild(newNode);
        ++this.height;
    }

    /**
     * findLeaf follows only children whose bounds contain the item, then matches it by identity;
     * an item not found leaves size unchanged. The leaf calls rtOnRemove, condense tightens bounds
     * and reinserts the entries of underfull nodes, and shrink drops a root left with one child.
     */
    public void delete(Item item) {
        Leaf l = this.root.findLeaf(item);
        if (l != null) {
            l.removeChild(item);
            l.condense();
            this.shrink();
            --this.size;
        }
    }

    @Override
    public void shrink() {
        // A branch root with a single child is redundant, so that child becomes the root, and the
        // old root is cleared without touching the subtree and then pooled. At most one level is
        // removed per call.
        if (this.root.childCount == 1 && this.root.asLeaf() == null) {
            Node oldRoot = this.root;
            this.root = this.root.children[0].rtGetNode();
            this.root.setParent((Node)null);
            --this.height;
            oldRoot.shallowClear();
            oldRoot.recycle();
        }

    }

    public Iterator getIterator() {
        return this.getIterator((Item.EType)null);
    }

    /**
     * Pops a pooled iterator or creates one; mode 0 visits every item, filtered only by filterType
     * when it is non-null.
     */
    public Iterator getIterator(Item.EType filterType) {
        Iterator iterator = null;
        if (this.freeIterator == null) {
            iterator = new Iterator(this);
        } else {
            iterator = this.freeIterator;
            this.freeIterator = iterator.nextFree;
        }

        iterator.reset(filterType, 0, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
        return iterator;
    }

    /**
     * Mode 1 visits only items that intersect the rectangle; the rectangle is also passed as the
     * second one, which mode 1 never reads.
     */
    public Iterator getIterator(Item.EType filterType, long left, long top, long right, long bottom) {
        Iterator iterator = null;
        if (this.freeIterator == null) {
            iterator = new Iterator(this);
        } else {
            iterator = this.freeIterator;
            this.freeIterator = iterator.nextFree;
        }

        iterator.reset(filterType, 1, left, top, right, bottom, left, top, right, bottom);
        return iterator;
    }

    /**
     * Mode 2 visits items that intersect either of the two rectangles; the iterator first tests
     * the bounding box of both, to skip subtrees lying outside it.
     */
    public Iterator getIterator(Item.EType filterType, long left, long top, long right, long bottom, long copyLeft, long copyTop, long copyRight, long copyBottom) {
        Iterator iterator = null;
        if (this.freeIterator == null) {
            iterator = new Iterator(this);
        } else {
            iterator = this.freeIterator;
            this.freeIterator = iterator.nextFree;
        }

        iterator.reset(filterType, 2, left, top, right, bottom, copyLeft, copyTop, copyRight, copyBottom);
        return iterator;
    }

    /**
     * Walks a private directCopy of this tree, with its own branch and leaf nodes but the same
     * items, so later inserts and deletes here do not change what it visits. It is not pooled and
     * is not counted in activeIterators.
     */
    public VolatileIterator getVolatileIterator(Item.EType filterType, long left, long top, long right, long bottom) {
        VolatileIterator iterator = new VolatileIterator(this);
        iterator.reset(filterType, 1, left, top, right, bottom, left, top, right, bottom);
        return iterator;
    }

    /**
     * Reuses a pooled branch node when one exists; attachTo sets the parent, resets the count and
     * rectangle, and makes sure the children array has minEntries + 1 slots.
     */
    Node newNode(Node parent) {
        Node node = null;
        if (this.freeNode == null) {
            node = new Node();
        } else {
            node = this.freeNode;
            this.freeNode = node.getNextFree();
            node.setNextFree((Node)null);
        }

        node.attachTo(parent, this.minEntries);
        return node;
    }

    /**
     * Same as newNode but for the leaf pool; the free link is stored as a Node, so asLeaf turns it
     * back into a Leaf.
     */
    Leaf newLeaf(Node parent) {
        Node node = null;
        Leaf leaf;
        if (this.freeLeaf == null) {
            leaf = new Leaf();
        } else {
            leaf = this.freeLeaf;
            node = leaf.getNextFree();
            this.freeLeaf = node != null ? node.asLeaf() : null;
            leaf.setNextFree((Node)null);
        }

        leaf.attachTo(parent, this.minEntries);
        return leaf;
    }

    /**
     * Contract for everything stored in the tree: user items in leaves and the tree's own nodes in
     * branches. Branch code reaches child nodes through rtGetNode, and the geometry methods work
     * on LongRect bounds.
     */
    public interface Item extends ResettableCopyable {
        void rtOnAdd(RTree tree);

        void rtOnRemove(RTree tree);

        Node rtGetNode();

        EType rtGetType();

        long rtGetUnionArea(Item other);

        long rtGetIntersectionArea(Item other);

        long rtGetArea();

        void rtGetRect(LongRect rect);

        long rtGetUnionArea(LongRect rect);

        void rtUnion(LongRect rect);

        boolean rtIntersects(LongRect rect);

        boolean rtIsContainedBy(LongRect rect);

        boolean rtContains(Region region);

        public static class EType extends ShortValue {
        }
    }

    /**
     * Branch node whose own LongRect bounds cover all its children. The first childCount slots of
     * children are live, and the array keeps one slot beyond the split threshold so an entry can
     * be added before the split runs.
     */
    public class Node extends LongRect implements Item {
        private Node parent;
        Item[] children;
        int childCount;

        /**
         * Pushes this node onto the branch free list; each caller in this class clears the node
         * first, so no stale children or parent link remain.
         */
        void recycle() {
            this.setNextFree(RTree.this.freeNode);
            RTree.this.freeNode = this;
        }

        @Override
        public ResettableCopyable newInstance(CopyContext copyContext) {
            throw new UnsupportedOperationException();
        }

        Node getParent() {
            return this.parent;
        }

        void setParent(Node parent) {
            this.parent = parent;
        }

        // While pooled, the parent link serves as the free-list link.
        Node getNextFree() {
            return this.parent;
        }

        void setNextFree(Node next) {
            this.parent = next;
        }

        Leaf asLeaf() {
            return null;
        }

        @Override
        public void copy(ValueComparable source, CopyContext copyContext) {
            throw new UnsupportedOperationException();
        }

        /**
         * Copies this node's rectangle and count, then rebuilds each child subtree with fresh
         * nodes of the same kind owned by this tree; the leaves decide how items are copied.
         */
        void copyFrom(ValueComparable source, CopyContext copyContext) {
            Node srcApp = (Node)source;
            this.copy(srcApp);
            this.childCount = srcApp.childCount;

            for(int i = 0; i < this.childCount; ++i) {
                Node lockedChild = srcApp.children[i].rtGetNode();
                Node child = lockedChild.asLeaf() != null ? RTree.this.newLeaf(this) : RTree.this.newNode(this);
                child.copyFrom(lockedChild, copyContext);
                this.children[i] = child;
            }

        }

        void directCopy(Node source, CopyContext copyContext) {
            this.copy(source);
            this.childCount = source.childCount;

            for(int i = 0; i < this.childCount; ++i) {
                Node lockedChild = source.children[i].rtGetNode();
                Node child = lockedChild.asLeaf() != null ? RTree.this.newLeaf(this) : RTree.this.newNode(this);
                child.directCopy(lockedChild, copyContext);
                this.children[i] = child;
            }

        }

        /**
         * Depth-first: each child subtree is cleared and recycled before this node forgets its
         * children. The node itself is not recycled.
         */
        public void clear(boolean notify) {
            for(int i = 0; i < this.childCount; ++i) {
                Node child = this.children[i].rtGetNode();
                child.clear(notify);
                child.recycle();
            }

            this.shallowClear();
        }

        /**
         * Resets this node to an empty, parentless node with undefined bounds without visiting its
         * children, so a subtree still referenced elsewhere stays intact.
         */
        public void shallowClear() {
            Arrays.fill(this.children, (Object)null);
            this.childCount = 0;
            this.setParent((Node)null);
            this.setUndefinedRect();
        }

        /**
         * All four coordinates at Long.MIN_VALUE mark a node with no bounds yet. makeChild copies
         * the first child's rectangle instead of taking a union with this sentinel, which would
         * stretch the bounds to the minimum coordinate.
         */
        public boolean isUndefinedRect() {
            return this.left == -9223372036854775808L && this.top == -9223372036854775808L && this.right == -9223372036854775808L && this.bottom == -9223372036854775808L;
        }

        public void setUndefinedRect() {
            this.set(-9223372036854775808L, -9223372036854775808L, -9223372036854775808L, -9223372036854775808L);
        }

        /**
         * The parameter receives the tree's minEntries. An existing children array is kept if it
         * has more slots than that, such as 21 slots with minEntries 20; otherwise a new array of
         * minEntries + 1 slots is made.
         */
        void attachTo(Node parent, int maxEntries) {
            this.setParent(parent);
            if (this.children == null || this.children.length <= maxEntries) {
                this.children = new Item[maxEntries + 1];
            }

            this.childCount = 0;
            this.setUndefinedRect();
        }

        /**
         * Searches every child whose bounds contain the item, not just the first one, because the
         * rectangles of siblings can overlap.
         */
        Leaf findLeaf(Item item) {
            Node child;
            Leaf l;
            for(int i = 0; i < this.childCount; ++i) {
                child = this.children[i].rtGetNode();
                if (item.rtIsContainedBy(child)) {
                    l = child.findLeaf(item);
                    if (l != null) {
                        return l;
                    }
                }
            }

            return null;
        }

        /**
         * Descends maxNodeCount levels, or stops earlier at a leaf, taking at each level the child
         * with the least expansion: union area of item and child minus the item's area. For a 2x2
         * item at the origin, a child [0,4]x[0,4] gives 16 - 4 = 12 and a child [10,12]x[0,2]
         * gives 24 - 4 = 20, so the first child is taken. A tie keeps the earlier child, because
         * the areas compared are always the item's own.
         */
        Node chooseSubtree(Item item, int maxNodeCount) {
            int maxNodeCount1 = maxNodeCount - 1;
            if (maxNodeCount == 0) {
                return this;
            } else {
                Node minNode = this.children[0].rtGetNode();
                long minRectArea = item.rtGetArea();
                long minExpansion = item.rtGetUnionArea((LongRect) minNode) - minRectArea;

                for(int i = 1; i < this.childCount; ++i) {
                    Node node = this.children[i].rtGetNode();
                    long rectArea = item.rtGetArea();
                    long expansion = item.rtGetUnionArea((LongRect) node) - rectArea;
                    if (expansion < minExpansion || expansion == minExpansion && rectArea < minRectArea) {
                        minNode = node;
                        minRectArea = rectArea;
                        minExpansion = expansion;
                    }
                }

                return minNode.chooseSubtree(item, maxNodeCount1);
            }
        }

        /**
         * Integer.MAX_VALUE sets no depth limit, so the descent stops only at a leaf, whose
         * override returns itself.
         */
        Leaf chooseLeafFor(Item item) {
            return this.chooseSubtree(item, Integer.MAX_VALUE).asLeaf();
        }

        /**
         * Appends without a capacity check and relies on the spare slot; callers split afterwards
         * if the count exceeds minEntries. The parent link is set through rtGetNode, so entries
         * added here are nodes.
         */
        public void makeChild(Item item) {
            this.children[this.childCount++] = item;
            if (this.isUndefinedRect()) {
                item.rtGetRect(this);
            } else {
                item.rtUnion(this);
            }

            item.rtGetNode().setParent(this);
        }

        /**
         * After the append, an overfull node splits. _condense then walks to the root, widening
         * each ancestor's bounds and adding any split sibling to the parent, which may split in
         * turn; a sibling returned from the root means the root itself split.
         */
        void insertItem(Item item) {
            Node split = null;
            this.makeChild(item);
            if (this.childCount > RTree.this.minEntries) {
                split = this.split();
            }

            Node node = this._condense(split);
            if (node != null) {
                RTree.this.growRoot(node);
            }

        }

        /**
         * Moves every item still left in the split's work array into this node.
         */
        void distributeRemaining(Item[] items) {
            for(int i = 0; i < items.length; ++i) {
                Item item = items[i];
                if (item != null) {
                    this.makeChild(item);
                }
            }

        }

        /**
         * The sibling gets this node's parent but is not yet one of its children; _condense adds
         * it.
         */
        Node split() {
            return this.splitWith(RTree.this.newNode(this.getParent()));
        }

        /**
         * splitDepth stays raised for the whole split, so Leaf.makeChild does not call rtOnAdd for
         * entries that are only changing leaves.
         */
        Node splitWith(Node split) {
            ++RTree.this.splitDepth;
            Node r = this.quadraticSplit(split);
            --RTree.this.splitDepth;
            return r;
        }

        /**
         * The old children array becomes the work list, and each entry is nulled once placed. Two
         * seeds start the groups; each round then places the entry with the largest difference in
         * growth between the groups into the group that grows less, breaking ties by smaller area
         * and then by fewer children. When a group plus all unplaced entries would reach exactly
         * maxEntries, all the rest go to that group.
         */
        Node quadraticSplit(Node split) {
            this.setUndefinedRect();
            Item[] items = this.children;
            this.children = new Item[items.length];
            // Here minEntries is a local count of entries still to place. With 21 entries, 19
            // remain after the seeds; if this group holds 1 entry when 3 remain, 1 + 3 = 4 =
            // maxEntries and all three go to this group.
            int minEntries = this.childCount;
            this.childCount = 0;
            this.pickSeeds(items, split);
            minEntries -= 2;

            while(minEntries > 0) {
                int nearId;
                if (this.childCount + minEntries == RTree.this.maxEntries) {
                    this.distributeRemaining(items);
                    break;
                }

                if (split.childCount + minEntries == RTree.this.maxEntries) {
                    split.distributeRemaining(items);
                    break;
                }

                long area0 = this.getArea();
                long area1 = split.getArea();
                nearId = -1;
                Item nearItem = null;
                long nearIncrement0 = -1L;
                long nearIncrement1 = -1L;
                long nearGreatestDiff = -1L;

                // nearGreatestDiff starts at -1, so the first unplaced entry always becomes a
                // candidate, even when its difference is 0.
                for(int i = 0; i < items.length; ++i) {
                    Item entry = items[i];
                    if (entry != null) {
                        long diff0 = entry.rtGetUnionArea((LongRect) this) - area0;
                        long diff1 = entry.rtGetUnionArea((LongRect) split) - area1;
                        long greatestDiff = Math.abs(diff1 - diff0);
                        if (greatestDiff > nearGreatestDiff) {
                            nearId = i;
                            nearItem = entry;
                            nearIncrement0 = diff0;
                            nearIncrement1 = diff1;
                            nearGreatestDiff = greatestDiff;
                        }
                    }
                }

                boolean result0;
                if (nearIncrement0 != nearIncrement1) {
                    result0 = nearIncrement0 < nearIncrement1;
                } else if (area0 != area1) {
                    result0 = area0 < area1;
                } else {
                    result0 = this.childCount < split.childCount;
                }

                if (result0) {
                    this.makeChild(nearItem);
                } else {
                    split.makeChild(nearItem);
                }

                items[nearId] = null;
                --minEntries;
            }

            return split;
        }

        /**
         * Picks the pair whose shared bounding box wastes the most area: union area minus both
         * areas plus their overlap. For [0,10]x[0,10] and [20,30]x[0,10] the waste is 300 - 100 -
         * 100 + 0 = 100. The pair is split one into each group and removed from the work list.
         */
        void pickSeeds(Item[] items, Node split) {
            int id0 = -1;
            int id1 = -1;
            Item near0 = null;
            Item near1 = null;
            long nearWaste = -1L;

            for(int i = 0; i < items.length; ++i) {
                Item entry = items[i];
                if (entry != null) {
                    long area = entry.rtGetArea();

                    for(int j = i + 1; j < items.length; ++j) {
                        Item entry2 = items[j];
                        if (entry2 != null) {
                            long area2 = entry2.rtGetArea();
                            long waste = entry.rtGetUnionArea(entry2) - area - area2 + entry.rtGetIntersectionArea(entry2);
                            if (waste > nearWaste) {
                                id0 = i;
                                id1 = j;
                                near0 = entry;
                                near1 = entry2;
                                nearWaste = waste;
                            }
                        }
                    }
                }
            }

            this.makeChild(near0);
            split.makeChild(near1);
            items[id1] = null;
            items[id0] = null;
        }

        /**
         * Recursive walk from this node to the root: the parent's bounds are widened to cover this
         * node, a pending sibling is added to the parent, and an overflowing parent splits and
         * passes its own sibling up. At the root, whatever split is still pending is returned to
         * insertItem.
         */
        Node _condense(Node split) {
            Node parent = this.getParent();
            if (parent == null) {
                return split;
            } else {
                this.rtUnion(parent);
                Node newSplit = null;
                if (split != null) {
                    parent.makeChild(split);
                    if (parent.childCount > RTree.this.minEntries) {
                        newSplit = parent.split();
                    }
                }

                return parent._condense(newSplit);
            }
        }

        /**
         * Finds the entry by identity and shifts the rest of the array down one slot; an item that
         * is not present is ignored.
         */
        void removeChild(Item item) {
            for(int i = 0; i < this.childCount; ++i) {
                if (this.children[i] == item) {
                    System.arraycopy(this.children, i + 1, this.children, i, this.children.length - i - 1);
                    --this.childCount;
                    break;
                }
            }

        }

        /**
         * condenseDepth stays raised across the whole upward pass and any reinsertion it causes,
         * so moved items get no rtOnAdd.
         */
        public void condense() {
            ++RTree.this.condenseDepth;
            this._condense();
            --RTree.this.condenseDepth;
        }

        /**
         * A non-root node with fewer than maxEntries children, whose parent has other children, is
         * detached. Otherwise its bounds are recomputed from its children, or set to undefined if
         * it has none. Ancestors are condensed next; the entries of a detached node are then
         * reinserted and the node is recycled.
         */
        public void _condense() {
            Node parent = this.getParent();
            boolean r;
            if (parent != null && this.childCount < RTree.this.maxEntries && parent.childCount > 1) {
                r = true;
                parent.removeChild(this);
            } else {
                r = false;
                if (this.childCount > 0) {
                    this.children[0].rtGetRect(this);

                    for(int i = 1; i < this.childCount; ++i) {
                        this.children[i].rtUnion(this);
                    }
                } else {
                    this.setUndefinedRect();
                }
            }

            if (parent != null) {
                // cnt is the parent's depth, counting the root as 1, and a chooseSubtree from the
                // root with that limit stops at this node's level. When the root is the parent,
                // cnt is 1 and the target is a child of the root.
                int cnt = 0;

                for(Node p = parent; p != null; p = p.getParent()) {
                    ++cnt;
                }

                // Ancestors are tightened, and may be detached themselves, before the reinsertion,
                // so entries descend through up-to-date bounds.
                parent.condense();
                if (r) {
                    // Underfull node was detached: reinsert its entries at the same depth.
                    for(int i = 0; i < this.childCount; ++i) {
                        Item item = this.children[i];
                        Node reinserTargetNode = RTree.this.root.chooseSubtree(item, cnt);
                        reinserTargetNode.insertItem(item);
                    }

                    // shallowClear only drops the references in this array; the entries now live
                    // in their new parents.
                    this.shallowClear();
                    this.recycle();
                }
            }

        }

        public void rtOnAdd(RTree rtree) {
        }

        public void rtOnRemove(RTree rtree) {
        }

        /**
         * A node is its own tree node, which is how branch code reaches child nodes through the
         * Item interface.
         */
        public Node rtGetNode() {
            return this;
        }

        public EType rtGetType() {
            return RTree.BRANCH_TYPE;
        }

        /**
         * Casts the other item to LongRect, so the item passed in has to be a LongRect, such as a
         * node.
         */
        public long rtGetUnionArea(Item item) {
            return this.rtGetUnionArea((LongRect)item);
        }

        /**
         * Overlap width times overlap height; the four locals are reused for the bottom and top
         * edges. For [0,10]x[0,10] and [5,15]x[5,15] the result is (10 - 5) * (10 - 5) = 25, and
         * rectangles that do not intersect give 0.
         */
        public long rtGetIntersectionArea(Item item) {
            LongRect other = (LongRect)item;
            if (this.intersects(other)) {
                long sright = this.right;
                long oright = other.right;
                long right = sright < oright ? sright : oright;
                long sleft = this.left;
                long oleft = other.left;
                long left = sleft > oleft ? sleft : oleft;
                sright = this.bottom;
                oright = other.bottom;
                long bottom = sright < oright ? sright : oright;
                sleft = this.top;
                oleft = other.top;
                long top = sleft > oleft ? sleft : oleft;
                return (right - left) * (bottom - top);
            } else {
                return 0L;
            }
        }

        public long rtGetArea() {
            return this.getArea();
        }

        public void rtGetRect(LongRect rect) {
            rect.copy(this);
        }

        /**
         * Area of the bounding box of both rectangles, with top taken as the smaller coordinate
         * and bottom as the larger one.
         */
        public long rtGetUnionArea(LongRect rect) {
            long left = this.left;
            long lleft = rect.left;
            left = left < lleft ? left : lleft;
            long right = this.right;
            long lright = rect.right;
            right = right > lright ? right : lright;
            long bottom = this.bottom;
            long lbottom = rect.bottom;
            bottom = bottom > lbottom ? bottom : lbottom;
            long top = this.top;
            long ltop = rect.top;
            top = top < ltop ? top : ltop;
            return (right - left) * (bottom - top);
        }

        /**
         * Widens the given rectangle to cover this node, not the other way round.
         */
        public void rtUnion(LongRect rect) {
            rect.union(this);
        }

        public boolean rtIntersects(LongRect rect) {
            return this.intersects(rect);
        }

        /**
         * Containment is tested from the other rectangle's side, which lets findLeaf ask whether a
         * child's bounds contain the item.
         */
        public boolean rtIsContainedBy(LongRect rect) {
            return rect.contains(this);
        }

        public boolean rtContains(Region region) {
            return this.contains(region);
        }
    }

    /**
     * Bottom-level node whose children are the stored items; the items get no parent link.
     * originals is set only by an undo-save copy and holds the source's item objects.
     */
    class Leaf extends Node {
        Item[] originals;

        /**
         * Leaves go to their own free list, so newLeaf never hands out a branch node.
         */
        @Override
        void recycle() {
            this.setNextFree(RTree.this.freeLeaf);
            RTree.this.freeLeaf = this;
        }

        @Override
        public ResettableCopyable newInstance(CopyContext copyContext) {
            throw new UnsupportedOperationException();
        }

        @Override
        Leaf asLeaf() {
            return this;
        }

        @Override
        public void copy(ValueComparable source, CopyContext copyContext) {
            throw new UnsupportedOperationException();
        }

        /**
         * An undo rollback puts back the item objects recorded as originals in the saved copy,
         * restoring each one from the saved clone when the two differ. An undo save clones items
         * without rtOnAdd and records the source's items as originals. Any other copy clones each
         * item and notifies it.
         */
        @Override
        void copyFrom(ValueComparable source, CopyContext copyContext) {
            Leaf srcApp = (Leaf)source;
            this.copy(srcApp);
            this.childCount = srcApp.childCount;

            for(int i = 0; i < this.childCount; ++i) {
                Item child = srcApp.children[i];
                Item dstChild;
                if (copyContext.isUndoRollback()) {
                    Item origChild = srcApp.originals[i];
                    dstChild = origChild;
                    if (origChild != child) {
                        origChild.copy(child,copyContext);
                    }
                } else if (copyContext.isUndoSave()) {
                    dstChild = RTree.this.cloneItem(child, copyContext);
                } else {
                    dstChild = RTree.this.cloneItem(child, copyContext);
                    dstChild.rtOnAdd(RTree.this);
                }

                this.children[i] = dstChild;
            }

            if (copyContext.isUndoSave()) {
                this.originals = new Item[this.children.length];
                System.arraycopy(srcApp.children, 0, this.originals, 0, this.childCount);
            }

        }

        @Override
        public void directCopy(Node source, CopyContext copyContext) {
            Leaf srcApp = (Leaf)source;
            this.copy(srcApp);
            this.childCount = srcApp.childCount;
            System.arraycopy(srcApp.children, 0, this.children, 0, this.childCount);
        }

        @Override
        public void clear(boolean notify) {
            if (notify) {
                for(int i = 0; i < this.childCount; ++i) {
                    this.children[i].rtOnRemove(RTree.this);
                }
            }

            this.shallowClear();
        }

        @Override
        public void shallowClear() {
            super.shallowClear();
            this.originals = null;
        }

        @Override
        Leaf findLeaf(Item item) {
            for(int i = 0; i < this.childCount; ++i) {
                if (this.children[i] == item) {
                    return this;
                }
            }

            return null;
        }

        @Override
        Node chooseSubtree(Item item, int maxNodesToChoose) {
            return this;
        }

        @Override
        public void makeChild(Item item) {
            this.children[this.childCount++] = item;
            // Items are only notified when they are not being moved by a split or condense.
            if ((RTree.this.splitDepth | RTree.this.condenseDepth) == 0) {
                item.rtOnAdd(RTree.this);
            }

            if (this.isUndefinedRect()) {
                item.rtGetRect(this);
            } else {
                item.rtUnion(this);
            }

        }

        @Override
        Node split() {
            return this.splitWith(RTree.this.newLeaf(this.getParent()));
        }

        @Override
        void removeChild(Item item) {
            item.rtOnRemove(RTree.this);
            super.removeChild(item);
        }

        @Override
        public EType rtGetType() {
            return RTree.LEAF_TYPE;
        }
    }

    /**
     * Depth-first walk that keeps one cursor per tree level in getNext, so each call resumes
     * inside the subtree where the last match was found. bottom holds the query rectangle, copy
     * the second rectangle of mode 2, and fill the bounding box of both; reversed is true when
     * filtering by type.
     */
    public abstract static class BaseIterator {
        boolean reversed;
        int mode;
        Item.EType filterType;
        LongRect bottom = new LongRect();
        LongRect copy = new LongRect();
        LongRect fill = new LongRect();
        // Child cursor for each tree level.
        int[] getNext;
        Item current;

        protected abstract RTree getRTree();

        /**
         * Grows the cursor array in steps of 4 until it covers height, for example from empty to 8
         * for height 6, then zeroes it. The leaf level starts at -1 because the leaf scan advances
         * its cursor before reading.
         */
        void reset(Item.EType filterType, int mode, long left, long top, long right, long bottom, long copyLeft, long copyTop, long copyRight, long copyBottom) {
            this.current = null;
            this.filterType = filterType;
            this.reversed = filterType != null;
            this.mode = mode;
            this.bottom.set(left, top, right, bottom);
            this.copy.set(copyLeft, copyTop, copyRight, copyBottom);
            if (mode == 2) {
                this.fill.copy(this.copy);
                this.fill.union(this.bottom);
            }

            int cnt = this.getNext != null ? this.getNext.length : 0;
            if (cnt < this.getRTree().height) {
                do {
                    cnt += 4;
                } while(cnt < this.getRTree().height);

                this.getNext = new int[cnt];
            }

            Arrays.fill(this.getNext, 0);
            this.getNext[this.getRTree().height - 1] = -1;
        }

        public Item get() {
            return this.current;
        }

        /**
         * Always starts from the root; the position is held by the cursors, not by the call stack.
         */
        public Item getNext() {
            return this.current = this.advance(this.getRTree().root, 0);
        }

        public boolean next() {
            return this.getNext() != null;
        }

        /**
         * Runs reset again with the stored rectangles and mode, putting the cursors back at the
         * start.
         */
        public void rewind() {
            this.reset(this.filterType, this.mode, this.bottom.left, this.bottom.top, this.bottom.right, this.bottom.bottom, this.copy.left, this.copy.top, this.copy.right, this.copy.bottom);
        }

        /**
         * At a leaf, the cursor moves forward to the next item that passes the type and rectangle
         * tests and is stored; when the leaf runs out it is stored as -1, so the next leaf visited
         * starts at 0. At a branch, the cursor stays on a child while that child still yields
         * items and moves on once it is exhausted, skipping children that fail the rectangle test.
         * The type filter applies only to items in leaves.
         */
        Item advance(Node node, int index) {
            // An empty tree returns null at once, without touching the cursors.
            if (this.getRTree().size == 0) {
                return null;
            } else {
                int i = this.getNext[index];
                Item result;
                if (node.asLeaf() != null) {
                    result = null;

                    while(true) {
                        ++i;
                        if (i >= node.childCount) {
                            i = -1;
                            result = null;
                            break;
                        }

                        result = node.children[i];
                        boolean check = !this.reversed || result.rtGetType() == this.filterType;
                        if (check) {
                            switch (this.mode) {
                                case 0:
                                default:
                                    break;
                                case 1:
                                    check = result.rtIntersects(this.bottom);
                                    break;
                                case 2:
                                    check = result.rtIntersects(this.fill) && (result.rtIntersects(this.bottom) || result.rtIntersects(this.copy));
                            }

                            if (check) {
                                break;
                            }
                        }
                    }

                    this.getNext[index] = i;
                    return result;
                } else {
                    do {
                        Item rect = node.children[i];
                        boolean check = true;
                        switch (this.mode) {
                            case 0:
                            default:
                                break;
                            case 1:
                                check &= rect.rtIntersects(this.bottom);
                                break;
                            case 2:
                                check &= rect.rtIntersects(this.fill) && (rect.rtIntersects(this.bottom) || rect.rtIntersects(this.copy));
                        }

                        if (check) {
                            result = this.advance(rect.rtGetNode(), index + 1);
                            if (result != null) {
                                this.getNext[index] = i;
                                return result;
                            }
                        }

                        ++i;
                    } while(i < node.childCount);

                    // Reset so that a later pass through this branch starts again from its first
                    // child.
                    this.getNext[index] = 0;
                    return null;
                }
            }
        }
    }

    /**
     * Pooled iterator bound to one tree; release returns it to the tree's free list and lowers
     * activeIterators.
     */
    public static final class Iterator extends BaseIterator {
        private final RTree getRTree;
        Iterator nextFree;
        boolean acquired = false;

        public void release() {
            // Clears the current item, so the pooled iterator holds no reference to it.
            this.current = null;
            this.nextFree = this.getRTree().freeIterator;
            this.getRTree().freeIterator = this;
            this.getRTree().releaseIterator();
            this.acquired = false;
        }

        @Override
        void reset(Item.EType filterType, int mode, long left, long top, long right, long bottom, long copyLeft, long copyTop, long copyRight, long copyBottom) {
            super.reset(filterType, mode, left, top, right, bottom, copyLeft, copyTop, copyRight, copyBottom);
            // acquired stops rewind and repeated resets from counting the same iterator more than
            // once.
            if (!this.acquired) {
                this.getRTree().acquireIterator();
            }

            this.acquired = true;
        }

        @Override
        protected RTree getRTree() {
            return this.getRTree;
        }

        Iterator(RTree getRTree) {
            this.getRTree = getRTree;
        }
    }

    /**
     * Iterator over a snapshot: the constructor direct-copies the given tree into a private RTree,
     * whose branch and leaf nodes are its own while the items are shared.
     */
    public static final class VolatileIterator extends BaseIterator {
        private RTree directCopy = new RTree();

        @Override
        protected RTree getRTree() {
            return this.directCopy;
        }

        VolatileIterator(RTree parent) {
            this.directCopy.directCopy(parent, CopyContext.getCopyInfo());
        }
    }
}
