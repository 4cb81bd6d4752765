/*
 * Pairs a java.util.Random generator with a count in public fields.
 */
import java.util.Random;

public class RandomSource2 {
	public Random random;
	public int   count;

	public RandomSource2(Random random, int count) {
		this.random = random;
		this.count  = count;
	}
}
