/*
 * Public 3D view settings for a plot. The do methods combine each stored flag with what the owning
 * chart supports. Auto scaling is reported only when perspective is off, and world fill needs
 * doUsePerspective to be false. checkBounds clamps elevation and rotation through ChartValidator.
 */
package chart;

public class View3DOptions
{
   public int m_iRotation;
   public int m_iElevation;
   public int m_iDistance;
   public int m_iHeightRatio;
   public int m_iDepthRatio;
   public int m_iZGapRatio;
   public boolean m_bUsePerspective;
   public boolean m_bClustered;
   public boolean m_bAutoScaling;
   public boolean m_b2DWallsGridLines;
   private Plot owner;

   View3DOptions(Plot owner)
   {
      this.owner = owner;
   }

   public void copy(View3DOptions options)
   {
      // Copies every setting field; the owner stays unchanged.
      this.m_iRotation = options.m_iRotation;
      this.m_iElevation = options.m_iElevation;
      this.m_iDistance = options.m_iDistance;
      this.m_iHeightRatio = options.m_iHeightRatio;
      this.m_iDepthRatio = options.m_iDepthRatio;
      this.m_iZGapRatio = options.m_iZGapRatio;
      this.m_bUsePerspective = options.m_bUsePerspective;
      this.m_bClustered = options.m_bClustered;
      this.m_bAutoScaling = options.m_bAutoScaling;
      this.m_b2DWallsGridLines = options.m_b2DWallsGridLines;
   }

   public boolean doAutoScaling()
   {
      // Example: auto scaling on with perspective also on gives false, whatever the chart
      // supports.
      return (this.m_bAutoScaling) && (!this.m_bUsePerspective) && 
         (getChart().uses3DAutoScaling());
   }

   public boolean doClustered()
   {
      return (this.m_bClustered) && (getChart().uses3DClustering());
   }

   public boolean doUsePerspective()
   {
      return (this.m_bUsePerspective) && (getChart().uses3DPerspective());
   }

   public boolean doWorldFillPlot()
   {
      return (getChart().m_xFeatures.is3DWorldFillsPlot()) && 
         (!doUsePerspective());
   }

   public int getDepthRatio()
   {
      return this.m_iDepthRatio;
   }

   public int getDistance()
   {
      return this.m_iDistance;
   }

   public int getElevation()
   {
      return this.m_iElevation;
   }

   public int getHeightRatio()
   {
      return this.m_iHeightRatio;
   }

   public int getRotation()
   {
      return this.m_iRotation;
   }

   public int getZGapRatio()
   {
      return this.m_iZGapRatio;
   }

   Chart2 getChart()
   {
      return this.owner.m_chart;
   }

   void setDefaults()
   {
      // Defaults: rotation 20, elevation 15 and all ratios 100, with auto scaling on and
      // perspective off.
      this.m_iRotation = 20;
      this.m_iElevation = 15;
      this.m_iDistance = 30;
      this.m_iHeightRatio = 100;
      this.m_iDepthRatio = 100;
      this.m_iZGapRatio = 100;
      this.m_bUsePerspective = false;
      this.m_bClustered = false;
      this.m_bAutoScaling = true;
      this.m_b2DWallsGridLines = false;
   }

   void checkBounds(short max2DElevation, short max3DElevation, boolean hasPlotFillsFrame)
   {
      // Elevation is clamped first. The rotation bounds also depend on the perspective flag and on
      // the same 3D maximum.
      this.m_iElevation = ChartValidator.checkElevationBounds(this.m_iElevation, max3DElevation);
      this.m_iRotation = ChartValidator.checkRotationBounds(this.m_iRotation, max3DElevation, this.m_bUsePerspective);
   }

   public class API
   {
      public API()
      {
      }
   }
}
