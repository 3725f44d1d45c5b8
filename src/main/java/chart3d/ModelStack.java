package chart3d;

import geometry3d.Drawable3D;
import geometry3d.RenderContext;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The solids of a three-dimensional plot in painting order: they are sorted from the farthest
 * view distance to the nearest, so nearer solids paint over farther ones.
 */
class ModelStack
{
  private final ArrayList<Drawable3D> models = new ArrayList<Drawable3D>();

  void add(Drawable3D model)
  {
    models.add(model);
  }

  int size()
  {
    return models.size();
  }

  Drawable3D get(int index)
  {
    return models.get(index);
  }

  void clear()
  {
    models.clear();
  }

  void sortFarToNear()
  {
    models.sort(new Comparator<Drawable3D>()
    {
      public int compare(Drawable3D a, Drawable3D b)
      {
        // b is compared before a, so the largest distance comes first. List.sort is stable, so
        // drawables with equal distances keep the order they were added in.
        return Float.compare(b.getViewDistance(), a.getViewDistance());
      }
    });
  }

  /** the solids themselves */
  void drawPrimary(RenderContext context)
  {
    // Every primary pass finishes before any secondary pass starts, so secondary content paints
    // over all solids.
    for (int i = 0; i < models.size(); i++)
      models.get(i).drawPrimary(context);
  }

  /** what goes on top of all solids, like labels */
  void drawSecondary(RenderContext context)
  {
    for (int i = 0; i < models.size(); i++)
      models.get(i).drawSecondary(context);
  }
}
