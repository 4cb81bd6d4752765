import java.util.Stack;

/**
 * Operand stack holding Long, String (for ints) and byte[] values; typed pops check the top
 * element's type and throw a coded VmException on mismatch.
 */
public final class ValueStack {

    private Stack stack = new Stack();

    public final void pushLong(long value) {
        stack.push(new Long(value));
    }

    public final void pushObject(Object object) {
        stack.push(object);
    }

    public final void pushBytes(byte[] binObject) {
        stack.push(binObject);
    }

    /**
     * Get number of elements in stack
     */
    public final int size() {
        return stack.size();
    }

    /**
     * Pop Binary object.
     */
    public final byte[] popBytes() throws VmException {

        if (stack.size() == 0) {
            throw new VmException(982);
        }

        // The element is popped before the type check, so a mismatch still consumes it.
        Object obj = stack.pop();

        if (obj instanceof byte[]) {
            return (byte[]) obj;
        }
        else {
            throw new VmException(980);
        }
    }

    public final Object popObject() {
        return stack.pop();
    }

    /**
     * Pop long number.
     */
    public final long popLong() throws VmException {

        if (stack.size() == 0) {
            throw new VmException(983);
        }

        Object obj = stack.pop();

        if (obj instanceof Long) {
            return ((Long) obj).longValue();
        }
        else {
            throw new VmException(981);
        }

    }

    /**
     * Peek - if element on top of stack is long number.
     */
    public final boolean peekIsLong() {
        // Throws EmptyStackException on an empty stack; check size() first.
        Object obj = stack.peek();
        return obj instanceof Long;
    }

    /**
     * Peek - if element on top of stack is string.
     */
    public final boolean peekIsString() {
        Object obj = stack.peek();
        return obj instanceof String;
    }

    /**
     * Peek - if element on top of stack is binary object.
     */
    public final boolean peekIsBytes() {
        Object obj = stack.peek();
        return obj instanceof byte[];
    }

    public final void pushInt(int value) {
        // Ints are stored as decimal strings, so only popInt reads them back and peekIsString is
        // true for them; popLong throws 981 on such an element.
        stack.push(String.valueOf(value));
    }

    /**
     * Pop next element from stack and parse it as integer.
     */
    public final int popInt() throws VmException {

        // Empty and wrong-type stacks both raise 910, so callers cannot tell these cases apart by
        // code.
        if (stack.isEmpty()) {
            throw new VmException(910);
        }

        Object obj = stack.pop();

        if (obj instanceof String) {
            // The element is removed before parsing, so a NumberFormatException leaves the stack
            // one shorter.
            return Integer.parseInt((String) obj);
        }

        throw new VmException(910);
    }

    /**
     * Pop next element from stack and convert it from bytes to string.
     */
    public final String popString() throws VmException {

        // No emptiness check here, unlike the other typed pops; an empty stack throws
        // EmptyStackException instead of a VmException.
        Object obj = stack.pop();

        if (obj instanceof byte[]) {
            // Decodes with the platform default charset.
            return new String((byte[]) obj);
        }

        throw new VmException(911);
    }
}
