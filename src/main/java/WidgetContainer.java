/**
 * Holder of a widget group (Widget.container); when a group is absorbed into its neighbour, the
 * holder is handed the surviving group.
 */
public interface WidgetContainer {
    /**
     * The group passed in is the one left after the merge, not the one absorbed.
     */
    void attach(ExpandableGroup group);
}
