package ti.swing.series;

/**
 * A RowFactory knows how, given any object, to return a Row component
 * for the object that, when painted, displays it visual presentation,
 * or in the case of a window, is a menu to open it (or just a divider).
 * For divider rows, it is encouraged to create Row sub objects that
 * extend the AbstractDivider to get default paint and mouse response services.
 *
 * @see AbstractDivider
 */
public interface RowFactory {
  /**
   * A null result leaves the element's slot unpainted, with no tool tip or mouse events.
   */
  public Row createRow(Object element);
}
