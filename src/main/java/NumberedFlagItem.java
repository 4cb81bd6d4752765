/**
 * Pairs an int value with the two packed flags and prints only the value, so 42 prints as "42".
 */
public final class NumberedFlagItem extends FlagsBase {
   public int value;

   public NumberedFlagItem(int value, boolean shuffle, boolean repeat) {
      super(shuffle, repeat);
      this.value = value;
   }

   public final String toString() {
      return Integer.toString(this.value);
   }
}
