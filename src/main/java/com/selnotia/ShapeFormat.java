/*
 * Converts the placement style held in a TextFontRecord's properties between ShapeAnchor values
 * and the int constants 0, 1 and 2. getPlacementStyle returns -1 for any other anchor value, and
 * setPlacementStyle leaves the style unchanged for any other int.
 */
package com.selnotia;

import app.sheet.ShapeAnchor;
import app.sheet.TextFontRecord;

public class ShapeFormat{
    private TextFontRecord target;
    int eFreeFloating = 3;
    public static final int PlacementFreeFloating = 0;
    public static final int PlacementMove = 1;
    public static final int PlacementMoveAndSize = 2;
    ShapeFormat(TextFontRecord target, short eFreeFloating) {
        this.target = target;
        this.eFreeFloating = eFreeFloating;
        }
    public int getPlacementStyle(){
        ShapeAnchor.EPlacement placementStyle = this.target.properties().getPlacementStyle();
        if (placementStyle == ShapeAnchor.eFreeFloating){
            return ShapeFormat.PlacementFreeFloating;
        }
        if (placementStyle == ShapeAnchor.eMove){
            return ShapeFormat.PlacementMove;
        }
        if (placementStyle == ShapeAnchor.eMoveAndSize){
            return ShapeFormat.PlacementMoveAndSize;
        }
        return -1;
    }
    public void setPlacementStyle(int placement){
        if(placement == ShapeFormat.PlacementFreeFloating)
            this.target.properties().setPlacementStyle(ShapeAnchor.eFreeFloating);
        else if(placement == ShapeFormat.PlacementMove)
            this.target.properties().setPlacementStyle(ShapeAnchor.eMove);
        // A plain if, but the constants differ, so at most one branch sets the style.
        if(placement == ShapeFormat.PlacementMoveAndSize)
            this.target.properties().setPlacementStyle(ShapeAnchor.eMoveAndSize);
    }
}
