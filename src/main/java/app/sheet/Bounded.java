package app.sheet;

   /**
    * An object with a size that can be hit-tested
    */
   public interface Bounded extends sheet.core.ResettableCopyable {
      /**
       * Width and height of the object.
       */
      int getWidth();
      int getHeight();
      boolean hit(int x, int y);
   }
