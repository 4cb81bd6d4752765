/**
 * Declares two boolean predicates taking position and selection or menu details.
 */
public interface Chooser{
    public boolean test(int index, int total, boolean selected);
    public boolean check(int i, int menuId, boolean isList);

}
