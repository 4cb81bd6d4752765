/**
 * Packs two booleans into the low bits of one byte: bit 1 for the shuffle argument and bit 2 for
 * repeat; the final getters read them back.
 */
public abstract class FlagsBase {

   public byte shuffle;

   public FlagsBase(boolean shuffle, boolean repeat) {
      if(shuffle) {
         this.shuffle = (byte)(this.shuffle | 1);
      }

      if(repeat) {
         this.shuffle = (byte)(this.shuffle | 2);
      }

   }

   public final boolean isFirstFlag() {
      return (this.shuffle & 1) != 0;
   }

   public final boolean isSecondFlag() {
      return (this.shuffle & 2) != 0;
   }
}
