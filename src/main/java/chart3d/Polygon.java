package chart3d;

import geometry3d.BoundingBox;
import geometry3d.LineSegment3;
import geometry3d.Vertex3;
import sheet.core.ObjectArray;

class Polygon {

  private final ObjectArray    points       = new ObjectArray(Vertex3.class);
  private final ObjectArray    sortedPoints = new ObjectArray(Vertex3.class);
  private final ObjectArray    mins         = new ObjectArray(LocalMinimum.class);
  private final Vertex3        intersection = new Vertex3();
  private final BoundingBox    bounds;
  private final Vertex3        origin       = new Vertex3();
  private final LineSegment3   segmentA;
  private final LineSegment3   segmentB;

  /**
   * Constructor
   */
  Polygon() {
    this.segmentA = new LineSegment3();
    this.segmentB = new LineSegment3();
    this.bounds   = new BoundingBox();
  }

  /**
   * Sets the number of points to zero.
   */
  public void clear() {
    points.clear();
    sortedPoints.clear();
    mins.clear();
  }

  /**
   * Returns the points.
   */
  ObjectArray getPoints() {
    return points;
  }

  /**
   * Returns the bounding box.
   */
  BoundingBox getBounds() {
    return bounds;
  }


  /**
   * Returns the origin.
   */
  Vertex3 getOrigin() {
    return origin;
  }

  /**
   * Triangulates this polygon.
   */
  void triangulate(boolean debug) {

    int index = 0;
    // At least two points are assumed; the first and last points are read without a size check, so
    // an empty polygon fails here.
    int nPoints = getPointCount();

    Vertex3 start = getPoint(index);
    Vertex3 end = getPoint(nPoints - 1);
    // A closed outline repeats its first point as its last; the duplicate start is copied once and
    // skipped so it is not visited twice.
    boolean closed = start.equals(end);

    if (closed) {
      appendPoint(sortedPoints, start);
      start = getPoint(++index);
    }

    // copy points and find local minimums
    index++;
    Vertex3 point;
    for (; index < nPoints - 1; index++) {
      appendPoint(sortedPoints, start);
      end = getPoint(index);
      if (debug) {
        point = getPoint(index + 1);
        // Only non-adjacent segments are tested, starting two segments ahead, so shared endpoints
        // of neighbouring segments are never reported as crossings.
        for (int index2 = index + 2; index2 < nPoints; index2++) {
          Vertex3 nextPoint = getPoint(index2);
          this.segmentA.set(start, end);
          this.segmentB.set(point, nextPoint);
          if (this.segmentA.intersect(this.segmentB, intersection, true)) {
            if (!this.segmentA.isParallel(this.segmentB)) {
              LocalMinimum min = addMin(intersection);
              Vertex3 intersect = min.point;
              // The crossing is inserted into the later segment unless it already coincides with
              // one of its endpoints, which would otherwise duplicate a vertex.
              if (!intersect.equals(point) && !intersect.equals(nextPoint)) {
                insertPoint(points, index2, intersect);
              }
              if (intersect.equals(start)) {
                // A crossing at the start point re-examines the current segment, since inserting
                // ahead of it shifted the indices.
                index--;
              } else {
                if (!intersect.equals(end)) {
                  insertPoint(points, index, intersect);
                }
                appendPoint(sortedPoints, intersect);
              }
              // Insertions grow the point list, so the count and the current end are re-read
              // before the loop continues.
              nPoints = getPointCount();
              end = getPoint(++index);
            }
            // Only the first crossing per segment is handled; the rest are found when the split
            // pieces are visited.
            break;
          }
          point = nextPoint;
        }
      }
      start = end;
    }
    appendPoint(sortedPoints, start);
    appendPoint(sortedPoints, getPoint(nPoints - 1));

    int nMins = getMinCount();
    for (int zMin = 0; zMin < nMins; zMin++) {
      int c;
      int min = zMin;
      LocalMinimum minPt = getMin(min);
      Vertex3 minVertex = minPt.point;
      // Each crossing appears twice in the sorted points; the two positions are recorded. If a
      // match is missing the index is left equal to the point count.
      for (c = 0; c < nPoints; c++) {
        if (minVertex.equals(getSortedPoint(c))) {
          break;
        }
      }
      minPt.firstIndex = c;
      for (c++; c < nPoints; c++) {
        if (minVertex.equals(getSortedPoint(c))) {
          break;
        }
      }

      minPt.secondIndex = c;
    }

    // triangulate the region
    int polyIndex = 0;
    this.clear(points, polyIndex);
    Vertex3 prevVertex;
    Vertex3 curVertex;
    index = 1;
    int incr = 1;

    end = getSortedPoint(0);
    point = getSortedPoint(index);
    LineSegment3 direction = segmentA;
    // The reference direction points from a mirrored x position toward the first point, so the
    // initial walk direction depends on which neighbour turns further from it.
    direction.set(2 * end.x - point.x, end.y, 0, end.x, end.y, end.z);
    // If the next point does not turn at least as far as the previous one, the walk runs
    // backwards; the closing duplicate is skipped when closed.
    if (!isAngleGreaterOrEqual(direction, point, getSortedPoint(nPoints - (closed ? 2 : 1)))) {
      index = nPoints - (closed ? 2 : 1);
      incr = -incr;
    }

    prevVertex = end;
    appendPoint(points, end);
    for (int i = 1; i < nPoints; i++) {
      curVertex = getSortedPoint(index);
      appendPoint(points, curVertex);
      for (int min = 0; min < nMins; min++) {
        LocalMinimum minPt = getMin(min);
        // At a crossing the walk jumps to the other occurrence and continues on whichever branch
        // turns further, reversing direction when the second branch wins.
        if (minPt.firstIndex == index || minPt.secondIndex == index) {
          int prevIndex;
          int nextIndex;
          if (minPt.firstIndex == index) {
            prevIndex = minPt.firstIndex + incr;
            nextIndex = minPt.secondIndex - incr;
          } else {
            prevIndex = minPt.secondIndex + incr;
            nextIndex = minPt.firstIndex - incr;
          }
          direction.set(prevVertex, curVertex);
          if (isAngleGreaterOrEqual(direction, getSortedPoint(prevIndex), getSortedPoint(nextIndex))) {
            index = prevIndex - incr;
          } else {
            index = nextIndex + incr;
            incr = -incr;
          }
          break;
        }
      }
      prevVertex = curVertex;
      index = index + incr;
    }
  }

  /**
   * Updates the bounding box.
   */
  void updateBounds(boolean triangulate) {
    int index2 = 0;
    int nPoints = getPointCount();
    Vertex3 minVertex = bounds.getMin();
    Vertex3 maxVertex = bounds.getMax();
    // Bounds start inverted so the first point sets both limits. The z components take the
    // origin's z.
    minVertex.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, origin.z);
    maxVertex.set(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, origin.z);
    for (int i = 0; i < nPoints; i++) {
      Vertex3 pt = getPoint(i);
      double x = pt.x;
      double y = pt.y;
      float xf = (float)x;
      float yf = (float)y;

      minVertex.x = Math.min(minVertex.x, xf);
      maxVertex.x = Math.max(maxVertex.x, xf);
      minVertex.y = Math.min(minVertex.y, yf);
      maxVertex.y = Math.max(maxVertex.y, yf);

      if (triangulate) {
        // The neighbour wraps to index 0 after the last point, closing the outline.
        double prevX = getPoint(i >= nPoints - 1 ? 0 : i + 1).x;
        // make sure that we start on the min (cw on the front side of
        // vertical segment that is the leftmost vertical segment)
        if (x == prevX && x == minVertex.x) {
          index2 = i;
        }
      }

    }

    // rotate array to get start point
    if (index2 != 0) {
      // The points are copied out first because the rotation overwrites them in place.
      copyPoints(points, sortedPoints);
      for (int i = 0; i < nPoints; i++) {
        // Rotates so index2 becomes point 0; for example with 5 points and index2 3, the order
        // becomes 3, 4, 0, 1, 2.
        setPointFrom(i, getSortedPoint(index2));
        index2++;
        if (index2 >= nPoints) {
          index2 = 0;
        }
      }
    }
  }

  /**
   * Sets the number of points; optionally also clears the sorted points
   * and the local mins.
   * @param index
   * @param resetSorted
   */
  void resetPoint(int index, boolean resetSorted) {
    this.clear(points, index);
    if (resetSorted) {
      this.clear(sortedPoints, index);
      // The sorted list is sized to index and then emptied, so any Vertex3 slots beyond the old
      // size are created but the list ends with no entries.
      this.clear(sortedPoints, 0);
      this.ensureMinCapacity(0);
    }
  }

  /**
   * Sets the specified point.
   */
  void setPoint(int index, float x, float y) {
    Vertex3 point = getPoint(index);
    point.x = x;
    point.y = y;
  }

  /**
   * Sets the specified point from the another point
   */
  void setPointFrom(int index, Vertex3 vertex) {
    getPoint(index).set(vertex);
  }

  /**
   * Adds a local min to this polygon.
   * @param point
   */
  private LocalMinimum addMin(Vertex3 point) {
    int index = mins.getSize();
    this.ensureMinCapacity(index + 1);
    LocalMinimum min = this.getMin(index);
    min.point.copy(point);
    min.secondIndex = 0;
    min.firstIndex = 0;
    return min;
  }

  /**
   * Appends a point to the array.
   * @param points
   * @param point
   */
  private void appendPoint(ObjectArray points, Vertex3 point) {
    int index = points.getSize();
    // Growing by one reuses an existing Vertex3 in the slot if present, so points are copied into
    // it rather than stored by reference.
    this.clear(points, index + 1);
    Vertex3 addTo = (Vertex3)points.getObject(index);
    addTo.copy(point);
  }

  /**
   * Ensures the min array has the required capacity.
   * @param capacity
   */
  private void ensureMinCapacity(int capacity) {
    int count = getMinCount();
    if (count != capacity) {
      this.mins.setSize(capacity, false);
      for (int i = count; i < capacity; i++) {
        if (this.mins.getObject(i) == null) {
          this.mins.setObject(i, new LocalMinimum());
        }
      }
    }
  }

  /**
   * Sets count to the specified capacity, creating
   * Vertex3 objects as necessary.
   * @param array
   * @param capacity
   */
  private void clear(ObjectArray array, int capacity) {
    int count = array.getSize();
    if (count != capacity) {
      array.setSize(capacity, false);
      for (int i = count; i < capacity; i++) {
        // Slots kept from earlier use are reused, so a shrink followed by a grow keeps old objects
        // and avoids new allocations.
        if (array.getObject(i) == null) {
          array.setObject(i, new Vertex3());
        }
      }
    }
  }

  /**
   * Copies the points from one array to another.
   * @param array
   * @param toArray
   */
  private void copyPoints(ObjectArray array, ObjectArray toArray) {
    int nPoints = array.getSize();
    this.clear(toArray, nPoints);
    for (int i = 0; i < nPoints; i++) {
      Vertex3 point = (Vertex3)array.getObject(i);
      Vertex3 pt = (Vertex3)toArray.getObject(i);
      pt.copy(point);
    }
  }

  /**
   * Wraps an angle difference back into the range of about -pi to pi.
   * @param angle
   * @return the wrapped angle
   */
  private static double normalizeAngle(double angle) {
    double sum;
    // The threshold is slightly above pi, so differences marginally over pi are not wrapped. A
    // single step suffices because atan2 differences stay within -2pi to 2pi.
    if (angle > 3.141592753589793) {
      sum = angle - 2 * Math.PI;
    } else if (angle < -3.141592753589793) {
      sum = angle + 2 * Math.PI;
    } else {
      sum = angle;
    }
    return sum;
  }

  /**
   * Determines if the angle to one pt is greater than or equal to the angle to another pt.
   * @param lineSegment
   * @param pointT
   * @param pointU
   * @return if the angle is greater or equal
   */
  private static boolean isAngleGreaterOrEqual(LineSegment3 lineSegment, Vertex3 pointT, Vertex3 pointU) {
    Vertex3 pointA = lineSegment.getPoint1();
    Vertex3 pointB = lineSegment.getPoint2();
    double dirAngle = Math.atan2(pointB.y - pointA.y, pointB.x - pointA.x);
    // Angles are measured at the segment's second point relative to its direction, so larger
    // values mean a turn further counterclockwise.
    double angleToT = normalizeAngle(Math.atan2(pointT.y - pointB.y, pointT.x - pointB.x) - dirAngle);
    double angleToU = normalizeAngle(Math.atan2(pointU.y - pointB.y, pointU.x - pointB.x) - dirAngle);
    return angleToT >= angleToU;
  }

  /**
   * Returns the local min at the specified index.
   * @param index
   * @return the local min
   */
  private LocalMinimum getMin(int index) {
    return (LocalMinimum)mins.getObject(index);
  }

  /**
   * Returns the number of mins in the polygon.
   * @return the number of mins
   */
  private int getMinCount() {
    return mins.getSize();
  }

  /**
   * Returns the point at the specified index.
   * @param index
   * @return the point
   */
  private Vertex3 getPoint(int index) {
    return (Vertex3)points.getObject(index);
  }

  /**
   * Returns the sorted point at the specified index.
   * @param index
   * @return the point
   */
  private Vertex3 getSortedPoint(int index) {
    return (Vertex3)sortedPoints.getObject(index);
  }

  /**
   * Returns the number of points in the polygon.
   * @return the number of points
   */
  private int getPointCount() {
    return points.getSize();
  }

  /**
   * Insert a point in the array.
   * @param array
   * @param index
   * @param point
   */
  private void insertPoint(ObjectArray array, int index, Vertex3 point) {
    array.insert(index, 1);
    // A new copy is stored so later changes to the source vertex do not affect the array.
    array.setObject(index, new Vertex3(point));
  }

}
