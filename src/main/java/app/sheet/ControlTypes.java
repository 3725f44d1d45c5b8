/*
 * Defines short-valued control type codes as constants shared through this interface.
 */
package app.sheet;

public interface ControlTypes {

  public static final ShortValue eControlChart = new ShortValue((short) 5);
  public static final ShortValue eControlComboBox = new ShortValue((short) 20);
  public static final ShortValue eControlFieldButton = new ShortValue((short) 32767);

}
