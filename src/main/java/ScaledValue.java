/**
 * Extends NumberBase with an integer multiplier starting at 1. Each operation either merges the
 * operand through combine or scales the multiplier by scaleFactor. multiplyBy combines when both
 * multipliers match, and multiplyByOperand combines only while the multiplier is 1. divideBy
 * reverses multiplyBy's choice. toString formats through FieldElement with the multiplier.
 */
public final class ScaledValue extends NumberBase {

    public int multiplier = 1;

    public ScaledValue() {
    }

    public ScaledValue(int x) {
        super(x);
    }

    public final void multiplyBy(ScaledValue oth) {
        if(this.multiplier == oth.multiplier) {
            combine((NumberBase) oth);
            return;
        }
        this.multiplier *= scaleFactor(oth);
    }

    public final void multiplyByOperand(NumberBase imul) {
        if(this.multiplier == 1) {
            combine(imul);
            return;
        }
        this.multiplier *= scaleFactor(imul);
    }

    public final void divideBy(ScaledValue oth) {
        if(this.multiplier == oth.multiplier) {
            this.multiplier *= scaleFactor(oth);
            return;
        }
        combine((NumberBase) oth);
    }

    public final String toString() {
        FieldElement el = new FieldElement(this, this.multiplier);
        return el.toString();
    }

}
