/*
 * Pairs a RandomSource2, built from a Random and an int, with a target element and an index.
 */
import java.util.Random;

public final class RandomizedItem extends RandomSource2 {
    public FieldElement target;
    public int index;
    
    public RandomizedItem(FieldElement target, Random random, int i, int index) {
        super(random, i);
        this.target = target;
        this.index = index;
    }

}
