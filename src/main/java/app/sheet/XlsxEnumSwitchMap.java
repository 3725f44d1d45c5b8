/*
 * Builds six lookup tables that turn the ordinal of a constant from one of StyleSheetReader's
 * nested enums into a fixed label number, so code can branch on a stable int instead of the
 * constant itself. All the work happens once, in the static initializer, when the class is first
 * used. Each table is sized to its enum's constant count, starts as all zeros, and is then filled
 * with labels counting up from 1 in the order written here. A lookup is table[constant.ordinal()],
 * which gives the listed label, or 0 for a constant not listed. Each write is guarded on its own,
 * so a constant missing from the enum at run time skips only that one entry.
 */
package app.sheet;

/**
 * Maps the ordinals of the XLSX SAX reader's element and attribute enums to
 * the case labels used by its switch statements.
 */
class XlsxEnumSwitchMap {
    /**
     * Labels 1 to 27 for Element4Style constants, filled last in the static block. The label order
     * follows the assignments below and need not match the enum's declaration order, so lookups
     * must always go through ordinal() and never treat a label as an index back into the enum.
     */
    static final int[] element4StyleMap;
    /**
     * Labels 1 to 31 for Attribute4Style constants. The numbering belongs to this table alone:
     * Attribute4Style.left gets 6 here while Element4Style.left gets 12 in element4StyleMap, so
     * labels from different tables must never be compared with each other.
     */
    static final int[] attribute4StyleMap;
    /**
     * Labels 1 to 75 for Element4Sheet constants; for example sheetData maps to 5 and definedName,
     * the final entry, maps to 75.
     */
    static final int[] element4SheetMap;
    /**
     * Labels 1 to 119 for Attribute4Sheet constants, the largest table. Its name entry gets 118,
     * which has nothing to do with the 1 that Attribute4DocProperties.name gets, because the two
     * constants come from different enums with their own ordinals and their own tables.
     */
    static final int[] attribute4SheetMap;
    /**
     * Labels 1 to 17 for Element4DocProperties constants, running from property at 1 through
     * dc_title at 17.
     */
    static final int[] element4DocPropertiesMap;
    /**
     * Holds a single nonzero label: Attribute4DocProperties.name maps to 1, and every other slot
     * of the table stays 0.
     */
    static final int[] attribute4DocPropertiesMap;

    static {
        // Sizing by values().length gives one slot per constant, so every ordinal of this enum (0
        // up to length minus 1) is a valid index. Constants not named below keep Java's default of
        // 0. Calling values() also forces the enum class to initialize before any of its constants
        // is read.
        attribute4DocPropertiesMap = new int[StyleSheetReader.Attribute4DocProperties.values().length];
        // Each assignment sits in its own try. A NoSuchFieldError, raised when the JVM cannot
        // resolve a named constant in the loaded enum class, then leaves only that slot at 0 and
        // lets the remaining entries still be written; one try around a whole group would stop at
        // the first failure. Only this error is caught, so any other throwable escapes the block
        // and surfaces as ExceptionInInitializerError.
        try {
            // Whatever ordinal name has at run time, that slot receives 1. If name were at ordinal
            // 2, for instance, attribute4DocPropertiesMap[2] would become 1 while slots 0 and 1
            // stayed 0.
            attribute4DocPropertiesMap[StyleSheetReader.Attribute4DocProperties.name.ordinal()] = 1;
        } catch (NoSuchFieldError err) {
        }

        // Numbering restarts at 1 for this table, because each table stands alone; seventeen
        // guarded writes follow, each numbered by its position in the list.
        element4DocPropertiesMap = new int[StyleSheetReader.Element4DocProperties.values().length];
        try {
            // property takes label 1. Because no entry anywhere uses 0, a 0 read from this table
            // reliably means the constant was not mapped, whether it was never listed or its write
            // was skipped.
            element4DocPropertiesMap[StyleSheetReader.Element4DocProperties.property.ordinal()] = 1;
        } catch (NoSuchFieldError err) {
        }
        try {
            // vt_lpwstr through vt_bool take consecutive labels 2 to 7. Inserting a new entry
            // among them would shift every later label in this table, along with anything that
            // compares against those numbers.
            element4DocPropertiesMap[StyleSheetReader.Element4DocProperties.vt_lpwstr.ordinal()] = 2;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4DocPropertiesMap[StyleSheetReader.Element4DocProperties.vt_filetime.ordinal()] = 3;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4DocPropertiesMap[StyleSheetReader.Element4DocProperties.vt_r8.ordinal()] = 4;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4DocPropertiesMap[StyleSheetReader.Element4DocProperties.vt_i4.ordinal()] = 5;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4DocPropertiesMap[StyleSheetReader.Element4DocProperties.vt_int.ordinal()] = 6;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4DocPropertiesMap[StyleSheetReader.Element4DocProperties.vt_bool.ordinal()] = 7;
        } catch (NoSuchFieldError err) {
        }
        try {
            // cp_category begins the run of labels 8 to 17. Each identifier must match the enum
            // constant's name exactly, underscore form included, or the field will not resolve and
            // the write is skipped.
            element4DocPropertiesMap[StyleSheetReader.Element4DocProperties.cp_category.ordinal()] = 8;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4DocPropertiesMap[StyleSheetReader.Element4DocProperties.dcterms_created.ordinal()] = 9;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4DocPropertiesMap[StyleSheetReader.Element4DocProperties.dc_creator.ordinal()] = 10;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4DocPropertiesMap[StyleSheetReader.Element4DocProperties.dc_description.ordinal()] = 11;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4DocPropertiesMap[StyleSheetReader.Element4DocProperties.cp_keywords.ordinal()] = 12;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4DocPropertiesMap[StyleSheetReader.Element4DocProperties.cp_lastModifiedBy.ordinal()] = 13;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4DocPropertiesMap[StyleSheetReader.Element4DocProperties.cp_lastPrinted.ordinal()] = 14;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4DocPropertiesMap[StyleSheetReader.Element4DocProperties.dcterms_modified.ordinal()] = 15;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4DocPropertiesMap[StyleSheetReader.Element4DocProperties.dc_subject.ordinal()] = 16;
        } catch (NoSuchFieldError err) {
        }
        try {
            // dc_title closes this table at 17. That equals the number of entries, because the
            // labels have no gaps, so this table never yields a value above 17.
            element4DocPropertiesMap[StyleSheetReader.Element4DocProperties.dc_title.ordinal()] = 17;
        } catch (NoSuchFieldError err) {
        }

        // One slot per Attribute4Sheet constant, followed by 119 guarded writes. Slots are chosen
        // by reading ordinal() at run time, so reordering constants inside the enum moves entries
        // to different slots but leaves each constant's label as written here.
        attribute4SheetMap = new int[StyleSheetReader.Attribute4Sheet.values().length];
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.r.ordinal()] = 1;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.collapsed.ordinal()] = 2;
        } catch (NoSuchFieldError err) {
        }
        try {
            // customFormat gets 3 and customHeight 4. The labels follow this listing's sequence,
            // not any grouping inside the enum.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.customFormat.ordinal()] = 3;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.customHeight.ordinal()] = 4;
        } catch (NoSuchFieldError err) {
        }
        try {
            // hidden gets 5 in this table, while Attribute4Style.hidden gets 22 in
            // attribute4StyleMap. The same identifier in two enums yields two unrelated labels.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.hidden.ordinal()] = 5;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.ht.ordinal()] = 6;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.outlineLevel.ordinal()] = 7;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.s.ordinal()] = 8;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.spans.ordinal()] = 9;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.t.ordinal()] = 10;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.ref.ordinal()] = 11;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.si.ordinal()] = 12;
        } catch (NoSuchFieldError err) {
        }
        try {
            // defaultColWidth and defaultRowHeight get 13 and 14. Adjacent labels here say nothing
            // about whether the constants are adjacent in the enum.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.defaultColWidth.ordinal()] = 13;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.defaultRowHeight.ordinal()] = 14;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.tabSelected.ordinal()] = 15;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.windowProtection.ordinal()] = 16;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.showFormulas.ordinal()] = 17;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.showGridLines.ordinal()] = 18;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.showRowColHeaders.ordinal()] = 19;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.showZeros.ordinal()] = 20;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.defaultGridColor.ordinal()] = 21;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.rightToLeft.ordinal()] = 22;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.topLeftCell.ordinal()] = 23;
        } catch (NoSuchFieldError err) {
        }
        try {
            // zoomScale gets 24, and zoomScalePageLayoutView gets 26, two entries later. Similar
            // names get no shared or derived numbers; each label is simply a list position.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.zoomScale.ordinal()] = 24;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.view.ordinal()] = 25;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.zoomScalePageLayoutView.ordinal()] = 26;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.activeCell.ordinal()] = 27;
        } catch (NoSuchFieldError err) {
        }
        try {
            // sqref gets 28. A constant listed twice would end up with its later label, because
            // the second write overwrites the first slot.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.sqref.ordinal()] = 28;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.xSplit.ordinal()] = 29;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.ySplit.ordinal()] = 30;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.activePane.ordinal()] = 31;
        } catch (NoSuchFieldError err) {
        }
        try {
            // state gets 32 and codeName 33. Both continue the single running count, so removing
            // an entry here would not renumber later ones unless their literals were edited by
            // hand.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.state.ordinal()] = 32;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.codeName.ordinal()] = 33;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.summaryBelow.ordinal()] = 34;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.summaryRight.ordinal()] = 35;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.auto.ordinal()] = 36;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.indexed.ordinal()] = 37;
        } catch (NoSuchFieldError err) {
        }
        try {
            // rgb gets 38, inside the run from auto at 36 to tint at 40.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.rgb.ordinal()] = 38;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.theme.ordinal()] = 39;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.tint.ordinal()] = 40;
        } catch (NoSuchFieldError err) {
        }
        try {
            // val gets 41 here, while Attribute4Style.val gets 31 in attribute4StyleMap. A caller
            // must pick the table that matches the enum the constant came from.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.val.ordinal()] = 41;
        } catch (NoSuchFieldError err) {
        }
        try {
            // min and max get 42 and 43. If either were missing from the enum at run time, only
            // its own slot would stay 0 and the other would still be written.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.min.ordinal()] = 42;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.max.ordinal()] = 43;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.bestFit.ordinal()] = 44;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.customWidth.ordinal()] = 45;
        } catch (NoSuchFieldError err) {
        }
        try {
            // style gets 46, while Attribute4Style.style gets 30. Both labels are valid only
            // within their own table.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.style.ordinal()] = 46;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.width.ordinal()] = 47;
        } catch (NoSuchFieldError err) {
        }
        try {
            // bottom gets 48, header 49, footer 50, left 51, right 52 and top 53. In
            // attribute4StyleMap the same four edge names get top 4, bottom 5, left 6 and right 7,
            // so each table fixes its own order for them.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.bottom.ordinal()] = 48;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.header.ordinal()] = 49;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.footer.ordinal()] = 50;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.left.ordinal()] = 51;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.right.ordinal()] = 52;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.top.ordinal()] = 53;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.colId.ordinal()] = 54;
        } catch (NoSuchFieldError err) {
        }
        try {
            // and gets 55 and operator 56. Both are legal Java identifiers, so the field accesses
            // compile like any other constant.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.and.ordinal()] = 55;
        } catch (NoSuchFieldError err) {
        }
        try {
            // operator gets 56, and blank follows at 57.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.operator.ordinal()] = 56;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.blank.ordinal()] = 57;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.filterVal.ordinal()] = 58;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.percent.ordinal()] = 59;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.gridLines.ordinal()] = 60;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.headings.ordinal()] = 61;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.horizontalCentered.ordinal()] = 62;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.verticalCentered.ordinal()] = 63;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.paperSize.ordinal()] = 64;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.scale.ordinal()] = 65;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.firstPageNumber.ordinal()] = 66;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.fitToWidth.ordinal()] = 67;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.fitToHeight.ordinal()] = 68;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.blackAndWhite.ordinal()] = 69;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.copies.ordinal()] = 70;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.pageOrder.ordinal()] = 71;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.orientation.ordinal()] = 72;
        } catch (NoSuchFieldError err) {
        }
        try {
            // r_id gets 73. The underscore is part of the identifier and must match the enum
            // constant exactly.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.r_id.ordinal()] = 73;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.count.ordinal()] = 74;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.manualBreakCount.ordinal()] = 75;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.id.ordinal()] = 76;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.tooltip.ordinal()] = 77;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.display.ordinal()] = 78;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.location.ordinal()] = 79;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.priority.ordinal()] = 80;
        } catch (NoSuchFieldError err) {
        }
        try {
            // type gets 81, while Attribute4Style.type gets 3. This is one more name that is
            // shared between enums but numbered separately.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.type.ordinal()] = 81;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.dxfId.ordinal()] = 82;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.text.ordinal()] = 83;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.minLength.ordinal()] = 84;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.maxLength.ordinal()] = 85;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.showValue.ordinal()] = 86;
        } catch (NoSuchFieldError err) {
        }
        try {
            // iconSet gets 87 in this attribute table, while Element4Sheet.iconSet gets 63 in
            // element4SheetMap.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.iconSet.ordinal()] = 87;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.reverse.ordinal()] = 88;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.disablePrompts.ordinal()] = 89;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.xWindow.ordinal()] = 90;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.yWindow.ordinal()] = 91;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.allowBlank.ordinal()] = 92;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.error.ordinal()] = 93;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.errorStyle.ordinal()] = 94;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.errorTitle.ordinal()] = 95;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.prompt.ordinal()] = 96;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.promptTitle.ordinal()] = 97;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.showDropDown.ordinal()] = 98;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.showErrorMessage.ordinal()] = 99;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.showInputMessage.ordinal()] = 100;
        } catch (NoSuchFieldError err) {
        }
        try {
            // autoFilter gets 101 here and 9 in element4SheetMap, since Attribute4Sheet and
            // Element4Sheet each declare their own constant with that name.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.autoFilter.ordinal()] = 101;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.deleteColumns.ordinal()] = 102;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.deleteRows.ordinal()] = 103;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.formatCells.ordinal()] = 104;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.formatColumns.ordinal()] = 105;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.formatRows.ordinal()] = 106;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.insertColumns.ordinal()] = 107;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.insertHyperlinks.ordinal()] = 108;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.insertRows.ordinal()] = 109;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.objects.ordinal()] = 110;
        } catch (NoSuchFieldError err) {
        }
        try {
            // password gets 111, in the middle of the run from autoFilter at 101 to
            // selectUnlockedCells at 115.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.password.ordinal()] = 111;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.pivotTables.ordinal()] = 112;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.scenarios.ordinal()] = 113;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.selectLockedCells.ordinal()] = 114;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.selectUnlockedCells.ordinal()] = 115;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.sheet.ordinal()] = 116;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.sort.ordinal()] = 117;
        } catch (NoSuchFieldError err) {
        }
        try {
            // name gets 118 here, 39 as Element4Sheet.name, and 1 as Attribute4DocProperties.name:
            // three constants with one identifier, each in its own table.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.name.ordinal()] = 118;
        } catch (NoSuchFieldError err) {
        }
        try {
            // shapeId is the last entry, at 119, which is also the number of entries in this
            // table.
            attribute4SheetMap[StyleSheetReader.Attribute4Sheet.shapeId.ordinal()] = 119;
        } catch (NoSuchFieldError err) {
        }


        // One slot per Element4Sheet constant. Seventy-five guarded writes follow, numbered 1 to
        // 75 in listing order.
        element4SheetMap = new int[StyleSheetReader.Element4Sheet.values().length];
        try {
            // dimension takes label 1. Any Element4Sheet constant left out of the list below reads
            // 0 from this table.
            element4SheetMap[StyleSheetReader.Element4Sheet.dimension.ordinal()] = 1;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.sheetViews.ordinal()] = 2;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.sheetPr.ordinal()] = 3;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.sheetFormatPr.ordinal()] = 4;
        } catch (NoSuchFieldError err) {
        }
        try {
            // sheetData gets 5. The value is fixed by this list; a slot left at 0 shows that the
            // write was skipped.
            element4SheetMap[StyleSheetReader.Element4Sheet.sheetData.ordinal()] = 5;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.mergeCells.ordinal()] = 6;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.cols.ordinal()] = 7;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.pageMargins.ordinal()] = 8;
        } catch (NoSuchFieldError err) {
        }
        try {
            // autoFilter gets 9 here, distinct from the 101 that Attribute4Sheet.autoFilter gets
            // in attribute4SheetMap.
            element4SheetMap[StyleSheetReader.Element4Sheet.autoFilter.ordinal()] = 9;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.printOptions.ordinal()] = 10;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.pageSetup.ordinal()] = 11;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.headerFooter.ordinal()] = 12;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.rowBreaks.ordinal()] = 13;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.colBreaks.ordinal()] = 14;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.hyperlinks.ordinal()] = 15;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.conditionalFormatting.ordinal()] = 16;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.dataValidations.ordinal()] = 17;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.legacyDrawing.ordinal()] = 18;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.legacyDrawingHF.ordinal()] = 19;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.drawing.ordinal()] = 20;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.sheetProtection.ordinal()] = 21;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.controls.ordinal()] = 22;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.c.ordinal()] = 23;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.sheetView.ordinal()] = 24;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.selection.ordinal()] = 25;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.pane.ordinal()] = 26;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.tabColor.ordinal()] = 27;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.outlinePr.ordinal()] = 28;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.t.ordinal()] = 29;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.r.ordinal()] = 30;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.rPr.ordinal()] = 31;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.b.ordinal()] = 32;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.i.ordinal()] = 33;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.u.ordinal()] = 34;
        } catch (NoSuchFieldError err) {
        }
        try {
            // strike gets 35 here and 22 as Element4Style.strike in element4StyleMap.
            element4SheetMap[StyleSheetReader.Element4Sheet.strike.ordinal()] = 35;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.shadow.ordinal()] = 36;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.outline.ordinal()] = 37;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.sz.ordinal()] = 38;
        } catch (NoSuchFieldError err) {
        }
        try {
            // name gets 39 in this element table, which is unrelated to the 118 in
            // attribute4SheetMap.
            element4SheetMap[StyleSheetReader.Element4Sheet.name.ordinal()] = 39;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.rFont.ordinal()] = 40;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.charset.ordinal()] = 41;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.family.ordinal()] = 42;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.scheme.ordinal()] = 43;
        } catch (NoSuchFieldError err) {
        }
        try {
            // color gets 44 here, while Element4Style.color gets 23.
            element4SheetMap[StyleSheetReader.Element4Sheet.color.ordinal()] = 44;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.vertAlign.ordinal()] = 45;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.mergeCell.ordinal()] = 46;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.col.ordinal()] = 47;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.si.ordinal()] = 48;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.filterColumn.ordinal()] = 49;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.customFilters.ordinal()] = 50;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.filters.ordinal()] = 51;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.top10.ordinal()] = 52;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.customFilter.ordinal()] = 53;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.filter.ordinal()] = 54;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.oddHeader.ordinal()] = 55;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.oddFooter.ordinal()] = 56;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.brk.ordinal()] = 57;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.hyperlink.ordinal()] = 58;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.cfRule.ordinal()] = 59;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.formula.ordinal()] = 60;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.colorScale.ordinal()] = 61;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.dataBar.ordinal()] = 62;
        } catch (NoSuchFieldError err) {
        }
        try {
            // iconSet gets 63, the counterpart of the 87 assigned to Attribute4Sheet.iconSet.
            element4SheetMap[StyleSheetReader.Element4Sheet.iconSet.ordinal()] = 63;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.cfvo.ordinal()] = 64;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.formula1.ordinal()] = 65;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.formula2.ordinal()] = 66;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.dataValidation.ordinal()] = 67;
        } catch (NoSuchFieldError err) {
        }
        try {
            // mc_AlternateContent gets 68. The identifier is used exactly as the enum spells it,
            // underscore included.
            element4SheetMap[StyleSheetReader.Element4Sheet.mc_AlternateContent.ordinal()] = 68;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.control.ordinal()] = 69;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.externalBook.ordinal()] = 70;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.sheetDataSet.ordinal()] = 71;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.sheetNames.ordinal()] = 72;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.definedNames.ordinal()] = 73;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4SheetMap[StyleSheetReader.Element4Sheet.sheetName.ordinal()] = 74;
        } catch (NoSuchFieldError err) {
        }
        try {
            // definedName closes this table at 75, equal to its number of entries.
            element4SheetMap[StyleSheetReader.Element4Sheet.definedName.ordinal()] = 75;
        } catch (NoSuchFieldError err) {
        }


        // One slot per Attribute4Style constant, filled with 31 consecutive labels.
        attribute4StyleMap = new int[StyleSheetReader.Attribute4Style.values().length];
        try {
            // numFmtId takes label 1 and formatCode 2. An unlisted constant reads 0.
            attribute4StyleMap[StyleSheetReader.Attribute4Style.numFmtId.ordinal()] = 1;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.formatCode.ordinal()] = 2;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.type.ordinal()] = 3;
        } catch (NoSuchFieldError err) {
        }
        try {
            // top, bottom, left and right get 4, 5, 6 and 7 here, an order that differs from both
            // attribute4SheetMap and element4StyleMap.
            attribute4StyleMap[StyleSheetReader.Attribute4Style.top.ordinal()] = 4;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.bottom.ordinal()] = 5;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.left.ordinal()] = 6;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.right.ordinal()] = 7;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.degree.ordinal()] = 8;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.diagonalUp.ordinal()] = 9;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.diagonalDown.ordinal()] = 10;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.fontId.ordinal()] = 11;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.fillId.ordinal()] = 12;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.borderId.ordinal()] = 13;
        } catch (NoSuchFieldError err) {
        }
        try {
            // xfId gets 14, right after fontId, fillId and borderId at 11 to 13.
            attribute4StyleMap[StyleSheetReader.Attribute4Style.xfId.ordinal()] = 14;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.quotePrefix.ordinal()] = 15;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.applyNumberFormat.ordinal()] = 16;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.applyFont.ordinal()] = 17;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.applyFill.ordinal()] = 18;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.applyBorder.ordinal()] = 19;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.applyAlignment.ordinal()] = 20;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.locked.ordinal()] = 21;
        } catch (NoSuchFieldError err) {
        }
        try {
            // hidden gets 22 here, not the 5 it has in attribute4SheetMap.
            attribute4StyleMap[StyleSheetReader.Attribute4Style.hidden.ordinal()] = 22;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.vertical.ordinal()] = 23;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.horizontal.ordinal()] = 24;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.indent.ordinal()] = 25;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.wrapText.ordinal()] = 26;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.shrinkToFit.ordinal()] = 27;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.textRotation.ordinal()] = 28;
        } catch (NoSuchFieldError err) {
        }
        try {
            attribute4StyleMap[StyleSheetReader.Attribute4Style.readingOrder.ordinal()] = 29;
        } catch (NoSuchFieldError err) {
        }
        try {
            // style gets 30 here, compared with 46 for Attribute4Sheet.style.
            attribute4StyleMap[StyleSheetReader.Attribute4Style.style.ordinal()] = 30;
        } catch (NoSuchFieldError err) {
        }
        try {
            // val is the last entry in this table, at 31.
            attribute4StyleMap[StyleSheetReader.Attribute4Style.val.ordinal()] = 31;
        } catch (NoSuchFieldError err) {
        }


        // element4StyleMap is assigned last. Each of the six blank static final fields must be
        // assigned exactly once in this block, so a new table needs both a declaration and one
        // assignment here.
        element4StyleMap = new int[StyleSheetReader.Element4Style.values().length];
        try {
            // colors takes label 1 and numFmts 2. Slots for unlisted Element4Style constants stay
            // 0.
            element4StyleMap[StyleSheetReader.Element4Style.colors.ordinal()] = 1;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.numFmts.ordinal()] = 2;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.fonts.ordinal()] = 3;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.fills.ordinal()] = 4;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.borders.ordinal()] = 5;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.cellXfs.ordinal()] = 6;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.dxfs.ordinal()] = 7;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.fgColor.ordinal()] = 8;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.bgColor.ordinal()] = 9;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.patternFill.ordinal()] = 10;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.gradientFill.ordinal()] = 11;
        } catch (NoSuchFieldError err) {
        }
        try {
            // left, right, top and bottom get 12, 13, 14 and 15 here, whereas the Attribute4Style
            // constants with the same names get 6, 7, 4 and 5.
            element4StyleMap[StyleSheetReader.Element4Style.left.ordinal()] = 12;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.right.ordinal()] = 13;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.top.ordinal()] = 14;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.bottom.ordinal()] = 15;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.diagonal.ordinal()] = 16;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.alignment.ordinal()] = 17;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.protection.ordinal()] = 18;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.b.ordinal()] = 19;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.i.ordinal()] = 20;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.u.ordinal()] = 21;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.strike.ordinal()] = 22;
        } catch (NoSuchFieldError err) {
        }
        try {
            // color gets 23 here, compared with 44 for Element4Sheet.color.
            element4StyleMap[StyleSheetReader.Element4Style.color.ordinal()] = 23;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.font.ordinal()] = 24;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.fill.ordinal()] = 25;
        } catch (NoSuchFieldError err) {
        }
        try {
            element4StyleMap[StyleSheetReader.Element4Style.border.ordinal()] = 26;
        } catch (NoSuchFieldError err) {
        }
        try {
            // numFmt is the final entry at 27; once this write finishes, all six tables are
            // complete.
            element4StyleMap[StyleSheetReader.Element4Style.numFmt.ordinal()] = 27;
        } catch (NoSuchFieldError err) {
        }
    }
}
