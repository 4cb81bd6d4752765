import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * CssSelector represents a CSS selector. A selector can be a simple
 * type selector:
 *
 *   body {...}
 *
 * or a contextual selector made of several parts. In either case, a
 * CssSelector object is created for each part. If the selector is
 * contextual, CssSelector objects are chained together, with each
 * having a parent attribute pointing to another CssSelector.
 */
public class CssSelector {
    public String tagName;
    private int relation;
    public CssSelector parent;
    public String[] ids;
    public String[] classes;
    public String[] pseudoClasses;
    public String[] conditions;
    public Hashtable attributes;

    /**
     * Create a CssSelector with the specified tagName and relationship
     * to its parent.
     */
    public CssSelector(String tagName, int r) {
        this.tagName = tagName;
        relation = r;
    }


    public final boolean hasIds() {
        return ids != null;
    }

    public final void setClasses(String[] classes) {
        this.classes = sort(classes);
    }

    public final void setIds(String[] ids) {
        this.ids = sort(ids);
    }

    private static boolean isDynamicPseudo(String condition) {
        return condition.equals("link")
                || condition.equals("visited")
                || condition.equals("hover")
                || condition.equals("active")
                || condition.equals("focus")
                || condition.equals("first-child");
    }


    /**
     * Resets both lists before splitting, so calling it with null or empty leaves no conditions.
     * Dynamic pseudo-classes count 10 in specificity, while other conditions count 1.
     */
    public final void setConditions(String[] conditions) {
        this.conditions = null;
        this.pseudoClasses = null;

        Vector temp = null, pseudo = null;

        if (conditions==null || conditions.length == 0) {
            return;
        }
        
        for (int i=0; i<conditions.length; i++) {
            String condition;
            condition = conditions[i];
            if (isDynamicPseudo(condition)) {
                // It's dynamic pseudo-class
                if (pseudo == null) {
                    pseudo = new Vector();
                }
                pseudo.addElement(condition);
            } else {
                if (temp == null) {
                    temp = new Vector();
                }
                temp.addElement(condition);
            }
        }

        if (temp != null) {
            this.conditions = StyleSheet.toStringArray(temp);
            sort(this.conditions);
        }
        if (pseudo != null) {
            this.pseudoClasses = StyleSheet.toStringArray(pseudo);
            sort(this.pseudoClasses);
        }
    }

    public final void addCondition(String condition) {
        if (null == condition) return;
        if (isDynamicPseudo(condition)) {
            pseudoClasses = appendItem(pseudoClasses, condition);
        } else {
            conditions = appendItem(conditions, condition);
        }
    }

    /**
     * Always returns a new array, so a caller holding the old one does not see the change. The
     * result is sorted again after each add.
     */
    private static String[] appendItem(String[] array, String item) {
        if (array == null) {
            return new String[] { item };
        }
        String[] newArray = new String[array.length + 1];
        System.arraycopy(array, 0, newArray, 0, array.length);
        newArray[array.length] = item;
        sort(newArray);
        return newArray;
    }

    public final void clearConditions() {
        conditions = null;
        pseudoClasses = null;
    }

    public final synchronized void setAttribute(String key, String value) {
        if (attributes == null) {
            attributes = new Hashtable();
        }
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    /**
     * Get a value indicating the specificity of this selector.
     * Ids weigh 100, classes and pseudo-classes 10, a tag name
     * and each condition 1; the parent's specificity is added.
     */
    public final int getSpecificity() {
        int weight = 0;
        if (parent != null) {
            weight += parent.getSpecificity();
        }
        if (ids != null) {
            weight += 100 * ids.length;
        }
        if (classes != null) {
            weight += 10 * classes.length;
        }
        if (pseudoClasses != null) {
            weight += 10 * pseudoClasses.length;
        }
        if (!tagName.equals("*")) {
            weight++;
        }
        if (conditions != null) {
            weight += conditions.length;
        }
        return weight;
    }

    /**
     * Convert this selector into a CSS style selector string.
     */
    public final String toCssString() {
        StringBuffer buf = new StringBuffer();
        appendTo(buf);
        return buf.toString();
    }

    /**
     * Append ourself in CSS style to the specified StringBuffer.
     * @param buf the StringBuffer to append ourself to.
     */
    public final void appendTo(StringBuffer buf) {
        if (parent!=null) {
            // We are a contextual selector. Let our parent ...
            parent.appendTo(buf);
            // ... followed by ourself...
            buf.append(' ');
        }

        if (tagName==null) {
            return;
        }
        buf.append(tagName);

        if (ids!=null) {
            for (int i=0; i<ids.length; i++) {
                buf.append('#');
                buf.append(ids[i]);
            }
        }

        if (classes!=null) {
            for (int i=0; i<classes.length; i++) {
                buf.append('.');
                buf.append(classes[i]);
            }
        }

        if (pseudoClasses!=null) {
            for (int i=0; i<pseudoClasses.length; i++) {
                buf.append(':');
                buf.append(pseudoClasses[i]);
            }
        }

        if (conditions!=null) {
            for (int i=0; i<conditions.length; i++) {
                buf.append(':');
                buf.append(conditions[i]);
            }
        }

        // Hashtable order is unspecified, so keys are sorted first to keep the output stable for
        // equal selectors.
        if (attributes!=null) {
            // To make output canonic

            int count = attributes.size();
            if (count > 0) {
                Enumeration keys = attributes.keys();
                String keyArray[] = new String[count];
                // The keys must not change between size() and this loop. Otherwise nextElement may
                // run out or skip keys, and setAttribute is the only synchronized member.
                for (int i=0; i<count; i++) {
                    keyArray[i] = (String) keys.nextElement();
                }
                sort(keyArray);

                for (int i=0; i<count; i++) {
                    String key = keyArray[i];
                    String value = (String) attributes.get(key);
                    buf.append("[" + key);
                    if (value!=null) {
                        buf.append("=" + value);
                    }
                    buf.append(']');
                }
            }
        }
    }

    /**
     * Make ourself the parent of another selector.
     */
    public void setChild(CssSelector child) {
        child.parent = this;
    }

    /**
     * Test if a given CssSelector matches ourself.
     * @param selector the selector to check against ourself.
     */
    public final boolean matches(CssSelector selector)
    {
        return matchesAncestors(selector, true);
    }

    /**
     * A match of this part against the given selector moves both chains up one step. A miss at the
     * first call fails outright, so the innermost parts must always match each other. Higher up, a
     * miss lets the given chain climb alone unless relation is 1, which forbids skipping
     * ancestors.
     */
    private boolean matchesAncestors(CssSelector selector,
                                     boolean recursionRoot)
    {
        if (matchesSelf(selector)) {
            if (parent == null) {
                return true;
            } else {
                CssSelector sp;
                // This chain still needs ancestors, but the given selector has run out, so no
                // match is possible.
                if ((sp = selector.parent) == null) {
                    return false;
                }
                return parent.matchesAncestors(sp, false);
            }
        } else if (!recursionRoot && relation != 1) {
            // Look further up the given selector's ancestors, unless this
            // is the first call or the relation does not allow skipping.
            CssSelector sp;
            if ((sp = selector.parent) == null) {
                return false;
            }
            return matchesAncestors(sp, false);
        }
        return false;
    }

    /**
     * An absent or empty wanted list is satisfied by anything. Duplicates in wanted are each
     * looked up separately, so a have array shorter than wanted fails early even when it repeats
     * the same name.
     */
    private static boolean containsAll(String[] have,
                                       String[] wanted)
    {
        if (wanted == null || wanted.length == 0) {
            return true;
        }
        if ((have == null) || (wanted.length > have.length)) {
            return false;
        }
        for (int i=0; i<wanted.length; i++) {
            boolean found = false;
            String want = wanted[i];
            for (int j=0; j<have.length; j++) {
                String condition = have[j];
                if (condition.equals(want)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Test if a given CssSelector matches ourself. This method ignores
     * the parent and relationship to parent. It looks only at ourself
     * to see if we match, and it assumes the passed selector matches
     * the parent chain or doesn't need to.
     *
     * @param sel the selector to check against ourself.
     */
    private boolean matchesSelf(CssSelector sel) {
        // A part with no tag name never matches. A "*" tag matches any tag but still requires
        // every id, class, condition and attribute listed here.
        if (tagName == null) return false;
        if ((!tagName.equals(sel.tagName)) && (!tagName.equals("*"))) {
            return false;
        }

        if (!containsAll(sel.ids, ids)) {
            return false;
        }

        if (!containsAll(sel.classes, classes)) {
            return false;
        }
        if (!containsAll(sel.pseudoClasses, pseudoClasses)) {
            return false;
        }

        if (!containsAll(sel.conditions, conditions)) {
            return false;
        }

        Hashtable attr = sel.attributes;

        if (attributes!=null) {
            int count = attributes.size();
            if (count>0) {
                if (attr==null) {
                    return false;
                }

                Enumeration keys = attributes.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    String value;
                    // A null value means only that the key must be present. setAttribute never
                    // stores null, so this branch is reached only through direct Hashtable writes.
                    if ((value = (String) attributes.get(key))==null) {
                        if (!attr.containsKey(key)) {
                            return false;
                        }
                    } else {
                        String value2;
                        if ((value2 = (String) attr.get(key))==null ||
                            !value2.equals(value)) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }


    /**
     * Quick-sort strings into ascending order
     *
     * This sort is usually quick, but is not guaranteed to be.
     *
     * @param array The array to be sorted
     * @param idx1 The index of the first element
     * @param idx2 The index of the last element
     */
    private static void quickSort(String[] array, int idx1, int idx2) {
        int i, j;
        String swap, temp;

        i = idx1; j = idx2;
        if (idx2 > idx1)
        {
            // The pivot is taken by value, so swaps cannot move it. The bounds checks keep i and j
            // inside [idx1, idx2].
            temp = array[(i+j)/2];
            while(i <= j) {
                while (i < idx2 && array[i].compareTo(temp) < 0) {
                    i++;
                }
                while (j > idx1 && array[j].compareTo(temp) > 0) {
                    j--;
                }
                if (i <= j) {
                    swap = array[i];
                    array[i] = array[j];
                    array[j] = swap;
                    i++; j--;
                }
            }
            if (idx1 < j) quickSort(array, idx1, j);
            if (i < idx2) quickSort(array, i, idx2);
        }
    }

    /**
     * Sorts in place and returns the same array, or returns null unchanged.
     */
    public static String[] sort(String[] x) {
        if (x == null || x.length <= 1) {
            return x;
        } else {
            quickSort(x, 0, x.length - 1);
            return x;
        }
    }
}
