/*
 * Ways a data value can be shown, as bare constants with no fields.
 */
package com.selnotia.enums;

public enum ShowDataAs{
    Normal,
    Difference,
    PercentageOf,
    PercentDiff,
    RunningTotal,
    PercOfRow,
    PercOfColumn,
    PercOfTotal,
    Index
}
