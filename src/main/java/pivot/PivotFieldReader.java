/*
 * Fills a PivotField3 from a pivot field XML element read through DomUtil. readField drives the
 * work: readAttributes first resets the field to fixed defaults and then overwrites each flag or
 * value whose attribute is present, readItems builds one item per item child under items, and
 * readAutoSortScope inspects an autoSortScope child. Keyword attributes (axis, sortType and the
 * item type t) are turned into short codes by case-insensitive lookups that fall back to 0. A
 * missing count or a malformed item raises FileException, while a count that disagrees with the
 * items made raises AssertionError.
 */
package pivot;

import ooxml.opc.DomUtil;

import sheet.core.FileException;
import sheet.core.MutableText;
import sheet.core.SheetException;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps no state between calls beyond the registry passed to the constructor, so the same reader
 * can fill several fields in turn.
 */
public class PivotFieldReader {

  private final CacheRegistry definition;

  public PivotFieldReader(CacheRegistry definition) {
    this.definition = definition;
  }

  // Values used when the matching attribute is absent from the field element.
  private void applyDefaults(PivotField3 field) {
    field.setIsInDataArea(false);
    field.setShowDropDowns(true);
    field.setHasHiddenLevel(false);
    field.setWantCompact(true);
    field.setAllItemsAreExpanded(false);
    field.setWantOutline(true);
    field.setWantTopSubtotals(true);
    field.setAllowDragToRow(true);
    field.setAllowDragToColumn(true);
    field.setAllowMultipleItemsSelection(false);
    field.setAllowDragToPage(true);
    field.setAllowDragToData(true);
    field.setAllowDragOff(true);
    field.setWantAllItemsShown(true);
    field.setWantBlankRows(false);
    field.setIsServerField(false);
    field.setFieldNotInPageArea(false);
    field.setCustom(false);
    field.setWantTopAutoShow(true);
    field.setWantNewItemsHidden(false);
    field.setHasMeasureFilter(false);
    field.setWantNewItemsInFilter(false);
    // The item page count of 10 is the only numeric default here; every other call sets a flag.
    field.setItemPageCount(10);
    field.setWantDataSourceOrder(false);
    field.setIsNonAutoSortDefault(false);
    field.setWantDefaultSubtotal(true);
    field.setWantSumSubtotal(false);
    field.setWantCountASubtotal(false);
    field.setWantAverageSubtotal(false);
    field.setWantMaxSubtotal(false);
    field.setWantMinSubtotal(false);
    field.setWantProductSubtotal(false);
    field.setWantCountSubtotal(false);
    field.setWantStdDevSubtotal(false);
    field.setWantStdDevPSubtotal(false);
    field.setWantVarSubtotal(false);
    field.setWantVarPSubtotal(false);
    field.setShowPropertyCell(false);
    field.setShowPropertyTip(false);
  }

  /**
   * Defaults must be applied before any attribute is read. Otherwise absent attributes would leave
   * the field's earlier values in place, and applying defaults afterwards would erase the values
   * just read. Name, axis, subtotal caption, unique member property, numFmtId, sortType and rankBy
   * are not reset by applyDefaults, so when their attribute is missing the field keeps whatever
   * value it already had.
   */
  private void readAttributes(PivotField3 field, Element element) throws FileException, IOException {
    this.applyDefaults(field);
    if (DomUtil.hasAttribute(element, "name")) {
      field.setName(new MutableText(DomUtil.getAttribute(element, "name")));
    }

    // When the attribute is absent setAxis is never called, so the field keeps its current axis
    // rather than being set to 0.
    short axis = 0;
    if (DomUtil.hasAttribute(element, "axis")) {
      axis = this.parseAxis(DomUtil.getAttribute(element, "axis"));
      field.setAxis(axis);
    }

    if (DomUtil.hasAttribute(element, "dataField")) {
      field.setIsInDataArea(DomUtil.getAttributeAsBoolean(element, "dataField"));
    }

    if (DomUtil.hasAttribute(element, "subtotalCaption")) {
      field.setSubtotalCaption(DomUtil.getAttribute(element, "subtotalCaption"));
    }

    if (DomUtil.hasAttribute(element, "showDropDowns")) {
      field.setShowDropDowns(DomUtil.getAttributeAsBoolean(element, "showDropDowns"));
    }

    if (DomUtil.hasAttribute(element, "hiddenLevel")) {
      field.setHasHiddenLevel(DomUtil.getAttributeAsBoolean(element, "hiddenLevel"));
    }

    if (DomUtil.hasAttribute(element, "uniqueMemberProperty")) {
      field.setUniqueMemberProperty(DomUtil.getAttribute(element, "uniqueMemberProperty"));
    }

    if (DomUtil.hasAttribute(element, "compact")) {
      field.setWantCompact(DomUtil.getAttributeAsBoolean(element, "compact"));
    }

    if (DomUtil.hasAttribute(element, "allDrilled")) {
      field.setAllItemsAreExpanded(DomUtil.getAttributeAsBoolean(element, "allDrilled"));
    }

    if (DomUtil.hasAttribute(element, "numFmtId")) {
      field.setNumFmtId(DomUtil.getAttributeAsInt(element, "numFmtId"));
    }

    if (DomUtil.hasAttribute(element, "outline")) {
      field.setWantOutline(DomUtil.getAttributeAsBoolean(element, "outline"));
    }

    if (DomUtil.hasAttribute(element, "subtotalTop")) {
      field.setWantTopSubtotals(DomUtil.getAttributeAsBoolean(element, "subtotalTop"));
    }

    if (DomUtil.hasAttribute(element, "dragToRow")) {
      field.setAllowDragToRow(DomUtil.getAttributeAsBoolean(element, "dragToRow"));
    }

    if (DomUtil.hasAttribute(element, "dragToCol")) {
      field.setAllowDragToColumn(DomUtil.getAttributeAsBoolean(element, "dragToCol"));
    }

    if (DomUtil.hasAttribute(element, "multipleItemSelectionAllowed")) {
      field.setAllowMultipleItemsSelection(DomUtil.getAttributeAsBoolean(element, "multipleItemSelectionAllowed"));
    }

    if (DomUtil.hasAttribute(element, "dragToPage")) {
      field.setAllowDragToPage(DomUtil.getAttributeAsBoolean(element, "dragToPage"));
    }

    if (DomUtil.hasAttribute(element, "dragToData")) {
      field.setAllowDragToData(DomUtil.getAttributeAsBoolean(element, "dragToData"));
    }

    if (DomUtil.hasAttribute(element, "dragOff")) {
      field.setAllowDragOff(DomUtil.getAttributeAsBoolean(element, "dragOff"));
    }

    if (DomUtil.hasAttribute(element, "showAll")) {
      field.setWantAllItemsShown(DomUtil.getAttributeAsBoolean(element, "showAll"));
    }

    if (DomUtil.hasAttribute(element, "insertBlankRow")) {
      field.setWantBlankRows(DomUtil.getAttributeAsBoolean(element, "insertBlankRow"));
    }

    if (DomUtil.hasAttribute(element, "serverField")) {
      field.setIsServerField(DomUtil.getAttributeAsBoolean(element, "serverField"));
    }

    if (DomUtil.hasAttribute(element, "insertPageBreak")) {
      field.setFieldNotInPageArea(DomUtil.getAttributeAsBoolean(element, "insertPageBreak"));
    }

    if (DomUtil.hasAttribute(element, "autoShow")) {
      field.setCustom(DomUtil.getAttributeAsBoolean(element, "autoShow"));
    }

    if (DomUtil.hasAttribute(element, "topAutoShow")) {
      field.setWantTopAutoShow(DomUtil.getAttributeAsBoolean(element, "topAutoShow"));
    }

    if (DomUtil.hasAttribute(element, "hideNewItems")) {
      field.setWantNewItemsHidden(DomUtil.getAttributeAsBoolean(element, "hideNewItems"));
    }

    if (DomUtil.hasAttribute(element, "measureFilter")) {
      field.setHasMeasureFilter(DomUtil.getAttributeAsBoolean(element, "measureFilter"));
    }

    if (DomUtil.hasAttribute(element, "includeNewItemsInFilter")) {
      field.setWantNewItemsInFilter(DomUtil.getAttributeAsBoolean(element, "includeNewItemsInFilter"));
    }

    if (DomUtil.hasAttribute(element, "itemPageCount")) {
      field.setItemPageCount(DomUtil.getAttributeAsInt(element, "itemPageCount"));
    }

    // As with axis, setSortType runs only when the attribute is present; the local 0 is never
    // written to the field.
    short sortType = 0;
    if (DomUtil.hasAttribute(element, "sortType")) {
      sortType = this.parseSortType(DomUtil.getAttribute(element, "sortType"));
      field.setSortType(sortType);
    }

    if (DomUtil.hasAttribute(element, "dataSourceSort")) {
      field.setWantDataSourceOrder(DomUtil.getAttributeAsBoolean(element, "dataSourceSort"));
    }

    if (DomUtil.hasAttribute(element, "nonAutoSortDefault")) {
      field.setIsNonAutoSortDefault(DomUtil.getAttributeAsBoolean(element, "nonAutoSortDefault"));
    }

    if (DomUtil.hasAttribute(element, "rankBy")) {
      field.setAutoShowRankBy(DomUtil.getAttributeAsInt(element, "rankBy"));
    }

    if (DomUtil.hasAttribute(element, "defaultSubtotal")) {
      field.setWantDefaultSubtotal(DomUtil.getAttributeAsBoolean(element, "defaultSubtotal"));
    }

    if (DomUtil.hasAttribute(element, "sumSubtotal")) {
      field.setWantSumSubtotal(DomUtil.getAttributeAsBoolean(element, "sumSubtotal"));
    }

    if (DomUtil.hasAttribute(element, "countASubtotal")) {
      field.setWantCountASubtotal(DomUtil.getAttributeAsBoolean(element, "countASubtotal"));
    }

    if (DomUtil.hasAttribute(element, "avgSubtotal")) {
      field.setWantAverageSubtotal(DomUtil.getAttributeAsBoolean(element, "avgSubtotal"));
    }

    if (DomUtil.hasAttribute(element, "maxSubtotal")) {
      field.setWantMaxSubtotal(DomUtil.getAttributeAsBoolean(element, "maxSubtotal"));
    }

    if (DomUtil.hasAttribute(element, "minSubtotal")) {
      field.setWantMinSubtotal(DomUtil.getAttributeAsBoolean(element, "minSubtotal"));
    }

    if (DomUtil.hasAttribute(element, "productSubtotal")) {
      field.setWantProductSubtotal(DomUtil.getAttributeAsBoolean(element, "productSubtotal"));
    }

    if (DomUtil.hasAttribute(element, "countSubtotal")) {
      field.setWantCountSubtotal(DomUtil.getAttributeAsBoolean(element, "countSubtotal"));
    }

    if (DomUtil.hasAttribute(element, "stdDevSubtotal")) {
      field.setWantStdDevSubtotal(DomUtil.getAttributeAsBoolean(element, "stdDevSubtotal"));
    }

    if (DomUtil.hasAttribute(element, "stdDevPSubtotal")) {
      field.setWantStdDevPSubtotal(DomUtil.getAttributeAsBoolean(element, "stdDevPSubtotal"));
    }

    if (DomUtil.hasAttribute(element, "varSubtotal")) {
      field.setWantVarSubtotal(DomUtil.getAttributeAsBoolean(element, "varSubtotal"));
    }

    if (DomUtil.hasAttribute(element, "varPSubtotal")) {
      field.setWantVarPSubtotal(DomUtil.getAttributeAsBoolean(element, "varPSubtotal"));
    }

    if (DomUtil.hasAttribute(element, "showPropCell")) {
      field.setShowPropertyCell(DomUtil.getAttributeAsBoolean(element, "showPropCell"));
    }

    if (DomUtil.hasAttribute(element, "showPropTip")) {
      field.setShowPropertyTip(DomUtil.getAttributeAsBoolean(element, "showPropTip"));
    }

  }

  /**
   * Steps run in a fixed order: attributes, then items, then auto-sort scope. The same instance
   * that was passed in is returned, filled in, and nothing new is created here. A missing items or
   * autoSortScope child is not an error; the field then simply gains no items from this call.
   */
  protected PivotField3 readField(PivotField3 field, Element element) throws SheetException, IOException {
    this.readAttributes(field, element);
    Element itemsElement = DomUtil.getChildNodeByTagName(element, "items");
    if (null != itemsElement) {
      this.readItems(field, itemsElement);
    }

    Element autoSortScopeElement = DomUtil.getChildNodeByTagName(element, "autoSortScope");
    if (null != autoSortScopeElement) {
      this.readAutoSortScope(field, autoSortScopeElement);
    }

    return field;
  }

  /**
   * Maps the axis keyword, ignoring case, to a code: axisRow 1, axisCol 2, axisPage 4 and
   * axisValues 8, each a separate bit. axisNone, null and any unrecognised keyword all give 0, so
   * a misspelt axis reads as no axis. For example "AXISCOL" gives 2.
   */
  private short parseAxis(String value) {
    if (value != null) {
      if (value.equalsIgnoreCase("axisNone")) {
        return 0;
      }

      if (value.equalsIgnoreCase("axisRow")) {
        return 1;
      }

      if (value.equalsIgnoreCase("axisCol")) {
        return 2;
      }

      if (value.equalsIgnoreCase("axisPage")) {
        return 4;
      }

      if (value.equalsIgnoreCase("axisValues")) {
        return 8;
      }
    }

    return 0;
  }

  /**
   * Uses the same pattern for sort order: manual 0, ascending 1, descending 2. Null or
   * unrecognised text falls back to 0, which is the same code as manual.
   */
  private short parseSortType(String value) {
    if (value != null) {
      if (value.equalsIgnoreCase("manual")) {
        return 0;
      }

      if (value.equalsIgnoreCase("ascending")) {
        return 1;
      }

      if (value.equalsIgnoreCase("descending")) {
        return 2;
      }
    }

    return 0;
  }

  // Each item needs either a non-data type or a cache index; the declared count must match the items made.
  private void readItems(PivotField3 field, Element itemsElement) throws FileException, IOException, PivotException {
    // -1 marks a missing count, so the check below rejects both an absent count and a negative one
    // with FileException before any item is made.
    int count = -1;
    if (DomUtil.hasAttribute(itemsElement, "count")) {
      count = DomUtil.getAttributeAsInt(itemsElement, "count");
    }

    if (count < 0) {
      throw new FileException();
    } else {
      NodeList itemNodes = DomUtil.getChildNodesByTagName(itemsElement, "item");

      // Each item starts from the same local defaults (visible, showing detail, drillable, not
      // calculated, no cache index), and only the attributes that are present change them.
      for(int i = 0; i < itemNodes.getLength(); ++i) {
        Element itemElement = (Element)itemNodes.item(i);
        String caption = null;
        boolean hidden = false;
        boolean isString = false;
        boolean showingDetail = true;
        boolean calculated = false;
        boolean flagEight = false;
        int cacheIndex = -1;
        boolean hasChildItems = false;
        boolean expanded = false;
        boolean allowsDrilling = true;
        // The caption stays null when n is absent, and in that case the item's user caption is
        // never set.
        if (DomUtil.hasAttribute(itemElement, "n")) {
          caption = DomUtil.getAttribute(itemElement, "n");
        }

        // The item type t goes through parseFunction, and an unrecognised keyword becomes 0, the
        // same code as data.
        short itemType = 0;
        if (DomUtil.hasAttribute(itemElement, "t")) {
          itemType = this.parseFunction(DomUtil.getAttribute(itemElement, "t"));
        }

        if (DomUtil.hasAttribute(itemElement, "h")) {
          hidden = DomUtil.getAttributeAsBoolean(itemElement, "h");
        }

        if (DomUtil.hasAttribute(itemElement, "s")) {
          isString = DomUtil.getAttributeAsBoolean(itemElement, "s");
        }

        if (DomUtil.hasAttribute(itemElement, "sd")) {
          showingDetail = DomUtil.getAttributeAsBoolean(itemElement, "sd");
        }

        if (DomUtil.hasAttribute(itemElement, "f")) {
          calculated = DomUtil.getAttributeAsBoolean(itemElement, "f");
        }

        if (DomUtil.hasAttribute(itemElement, "m")) {
          flagEight = DomUtil.getAttributeAsBoolean(itemElement, "m");
        }

        if (DomUtil.hasAttribute(itemElement, "c")) {
          hasChildItems = DomUtil.getAttributeAsBoolean(itemElement, "c");
        }

        if (DomUtil.hasAttribute(itemElement, "x")) {
          cacheIndex = DomUtil.getAttributeAsInt(itemElement, "x");
        }

        if (DomUtil.hasAttribute(itemElement, "d")) {
          expanded = DomUtil.getAttributeAsBoolean(itemElement, "d");
        }

        if (DomUtil.hasAttribute(itemElement, "e")) {
          allowsDrilling = DomUtil.getAttributeAsBoolean(itemElement, "e");
        }

        // Examples: <item x="3"/> gives makeItem(0, 3), and <item t="default"/> gives makeItem(1,
        // -1). A bare <item/>, or <item t="data"/> with no x, fails this test and reaches the
        // throw below.
        if (itemType != 0 || cacheIndex >= 0) {
          PivotItem2 item = field.makeItem(itemType, cacheIndex);
          if (caption != null) {
            item.setUserCaption(caption);
          }

          // Every flag is written on each item made, including flags whose attribute was absent,
          // so the item ends up with the local default rather than whatever it held when created.
          item.setIsHidden(hidden);
          item.setIsString(isString);
          item.setIsShowingDetail(showingDetail);
          item.setIsCalculated(calculated);
          item.setFlagEight(flagEight);
          item.setHasChildItems(hasChildItems);
          item.setIsExpanded(expanded);
          item.setAllowsDrilling(allowsDrilling);
          // The continue skips the throw, so the throw is reached only by an item that failed the
          // check. One bad item stops the whole read, and the items made before it stay in the
          // field.
          continue;
        }

        throw new FileException();
      }

      // The declared count is compared with the field's item size after the loop; for example
      // count="3" with two valid items raises AssertionError. That is an Error, not a
      // SheetException, so callers that catch SheetException do not see it.
      if (count != field.getItemSize()) {
        throw new AssertionError();
      }
    }
  }

  /**
   * Maps item type keywords, ignoring case, to codes 0 to 14 in the order listed: data 0, default
   * 1, sum 2 through varP 12, grand 13 and blank 14. Null or unknown text returns 0, which
   * readItems treats like a data item that needs a cache index.
   */
  private short parseFunction(String value) {
    if (value != null) {
      if (value.equalsIgnoreCase("data")) {
        return 0;
      }

      if (value.equalsIgnoreCase("default")) {
        return 1;
      }

      if (value.equalsIgnoreCase("sum")) {
        return 2;
      }

      if (value.equalsIgnoreCase("countA")) {
        return 3;
      }

      if (value.equalsIgnoreCase("avg")) {
        return 4;
      }

      if (value.equalsIgnoreCase("max")) {
        return 5;
      }

      if (value.equalsIgnoreCase("min")) {
        return 6;
      }

      if (value.equalsIgnoreCase("product")) {
        return 7;
      }

      if (value.equalsIgnoreCase("count")) {
        return 8;
      }

      if (value.equalsIgnoreCase("stdDev")) {
        return 9;
      }

      if (value.equalsIgnoreCase("stdDevP")) {
        return 10;
      }

      if (value.equalsIgnoreCase("var")) {
        return 11;
      }

      if (value.equalsIgnoreCase("varP")) {
        return 12;
      }

      if (value.equalsIgnoreCase("grand")) {
        return 13;
      }

      if (value.equalsIgnoreCase("blank")) {
        return 14;
      }
    }

    return 0;
  }

  /**
   * Here sortType is read as a plain integer with getAttributeAsInt, not as a keyword through
   * parseSortType as on the field element, and it is 0 when the attribute is absent.
   */
  private void readAutoSortScope(PivotField3 field, Element element) throws FileException, IOException {
    int sortType = 0;
    if (DomUtil.hasAttribute(element, "sortType")) {
      sortType = DomUtil.getAttributeAsInt(element, "sortType");
    }

  }
}
