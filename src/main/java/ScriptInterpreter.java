/*
 * Runs a byte-coded stack program. execute walks the code array from position 0 and offers each
 * opcode to the handler groups in a fixed order until one claims it, then steps past it. Handlers
 * share the operand stack, the ten object slots, the output buffer and the properties and
 * variables tables, and they read any inline operands that follow the opcode, advancing position
 * over them. Jumps and calls set position one short of the target because execute adds one after
 * every claimed opcode. Opcode 37 ends the run; unknown opcodes and failed checks raise
 * VmException with a numeric code.
 */
import java.util.Hashtable;

public final class ScriptInterpreter {
	/**
	 * Index of the opcode currently being executed within code.
	 */
	private int position;
	/**
	 * Added to every data block offset read by opcode 4, letting the program's blocks start at the
	 * offset passed to execute.
	 */
	private int baseOffset = 0;
	public ValueStack stack;
	private byte[] code;
	public byte[] output = null;
	/**
	 * Ten registers used by opcodes 19, 21, 36 and 44; an index outside 0 to 9 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Object[] slots = new Object[10];
	private DeviceInfo deviceInfo = null;
	private FileStore stringHelper = new FileStore();	

	/**
	 * When false, opcode 51 still pops its string but prints nothing.
	 */
	public boolean debugEnabled = true;
	/**
	 * Looked up by opcodes 1, 2 and 33 and passed to DeviceInfo.process; when null, those lookups
	 * always find nothing.
	 */
	public Hashtable properties = null;
	/**
	 * Never set by this class, so unless a caller assigns it, opcode 50 pushes 0 and opcodes 67
	 * and 68 raise 926.
	 */
	public Hashtable variables = null;

	public static int STATE_NONE;
	public static int STATE_ACTIVE;
	public static int STATE_DONE;
	public static int TYPE_NONE;
	public static int TYPE_PLAY;
	public static int TYPE_DISPLAY;
	public static int TYPE_EXECUTE;
	public static int TYPE_PRINT;
	public static int TYPE_EXPORT;
	public static int TYPE_COPY;
	public static int TYPE_MOVE;
	public static int TYPE_BURN;
	public static int RESULT_OK;
	public static int RESULT_ERROR;
	public static int RESULT_RETRY;

	static {
		byte[] prefix = {83, 68, 67};
		STATE_NONE = 0;
		STATE_ACTIVE = 1;
		STATE_DONE = 2;
		// TYPE_NONE takes the same value as STATE_NONE, 0.
		TYPE_NONE = STATE_NONE;
		TYPE_PLAY = 1;
		TYPE_DISPLAY = 2;
		TYPE_EXECUTE = 3;
		TYPE_PRINT = 4;
		TYPE_EXPORT = 5;
		TYPE_COPY = 6;
		TYPE_MOVE = 7;
		TYPE_BURN = 8;
		RESULT_OK = 0;
		RESULT_ERROR = 1;
		RESULT_RETRY = 2;
	}

	/**
	 * The slot holds whatever opcode 19 stored, so it may be a Long, a byte array or null.
	 */
	public final Object getSlot(int aIndex) {
		return slots[aIndex];
	}

	public final void setSlot(int aIndex, Long aValue) {
		slots[aIndex] = aValue;
	}

	public ScriptInterpreter(Hashtable aProperties) {
		properties = aProperties;
		deviceInfo = new DeviceInfo();
	}
    
    private static ValueStack newStack() {
        return new ValueStack();
    }
    
    // reads the big-endian 32 bit operand following the current opcode
    private long readUInt32() {
        // Reads the four bytes after the opcode at position, most significant first; the caller
        // must then skip them, either by adding 4 to position or by jumping.
        return ((code[position+1] & 0xFF) << 24) |
                ((code[position+2] & 0xFF) << 16) |
                ((code[position+3] & 0xFF) <<  8) |
                 (code[position+4] & 0xFF);
    }
    
    private byte[] readBlock(byte aHigh, byte aLow) throws VmException {
        try {
            // The block address is a two-byte big-endian offset relative to baseOffset: 0x01 and
            // 0x02 with a baseOffset of 10 give 268.
            int offset = ((aHigh & 0xFF) << 8) |
                          (aLow  & 0xFF);
            offset += baseOffset;
            
            int tempResult0 = (code[offset]   & 0xFF) << 8;
            // Each block starts with its own two-byte big-endian length, followed by that many
            // bytes.
            int blockLength = tempResult0 | (code[offset+1] & 0xFF);
            
            byte[] result = new byte[blockLength];
            System.arraycopy(code, offset+2, result, 0, blockLength);
            return result;
        } catch (Exception anException) {
            // Any failure, such as an offset or length that runs past the code, is reported as
            // 908.
            throw new VmException(908);
        }
    }
    
    private static long currentTime() {
        return System.currentTimeMillis();
    }
    
    /**
     * Rotates the first length bytes left as one bit string, in place. Whole bytes are moved
     * first, then the remaining 1 to 7 bits are shifted across byte boundaries. For {0x81, 0x00}
     * rotated by 1, the carry is 1, the result is {0x02, 0x01}.
     */
    public static void rotateBytesLeft(byte[] data, int length, int count) {
        if (length == 0 || count == 0) {
            return;
        }
        while (count >= 8) {
            byte first = data[0];
            System.arraycopy(data, 1, data, 0, length - 1);
            data[length - 1] = first;
            count -= 8;
        }
        if (count == 0) {
            return;
        }
        
        // Selects the top count bits of a byte, which are the bits that move into the previous
        // byte.
        int mask = ((0xFF << (8 - count)) & 0xFF);
        int carry = (data[0] & mask) >> (8 - count);
        
        int k = 0;
        while (k < length - 1) {
            int n = (data[k + 1] & mask) >> (8 - count);	
            data[k] = (byte)((data[k] << count) | n);
            k++;
        }
        // The bits taken from the first byte wrap around into the last one.
        data[length - 1] = (byte)((data[length - 1] << count) | carry);
    }
    
    private static void rotateBytesRight(byte[] data, int length, int count) {
        if (length == 0 || count == 0) {
            return;
        }
        
        // Reduces count to at most the total bit length; a count equal to that length becomes a
        // left rotation by 0, which returns at once.
        while (count > (8 * length)) {
            count -= (8 * length);
        }
        // A right rotation by n equals a left rotation by the total minus n: for 2 bytes rotated
        // right by 3, that is left by 13.
        rotateBytesLeft(data, length, (8 * length) - count);
    }
    
    public final static 
    byte[] deriveKey(Hashtable aProperties) {
        // Builds a 16-byte key from the vm.type, server.date and track.id properties.
        final String vmType = (String)aProperties.get("vm.type");
        if ("testDRM".equals(vmType)) {
            final String time = (String) aProperties.get("server.date");
            String key = time + time;
            // The date is doubled and cut to 16 characters, so substring throws if the doubled
            // date is shorter than 16 characters.
            return key.substring(0, 16).getBytes();
        } else {
            if ("liveDRM".equals(vmType)) {
                final String trackId = (String) aProperties.get("track.id");
                final String time = (String) aProperties.get("server.date");
                String key = "MHM" + trackId + time;
                
                HashDigest md5 = new HashDigest();
                byte[] keyBytes = key.getBytes();
                md5.update(keyBytes, 0, keyBytes.length);
                // The digest is created at its full size and then cut to its first 16 bytes.
                byte[] digest = new byte[HashDigest.getDigestSize()];
                md5.doFinal(digest, 0);
                
                byte[] result = new byte[16];
                System.arraycopy(digest, 0, result, 0, 16);
                
                return result;
            } else {
                throw new IllegalArgumentException("no VM code found: " +
                                                   vmType);
            }
        }
    }
    
    /**
     * Opcode 16 uses this to make a separate array, so an in-place rotation by opcode 9 or 10 on
     * one copy leaves the other unchanged.
     */
    private static byte[] copyBytes(byte[] aData) {
        byte[] result = new byte[aData.length];
        System.arraycopy(aData, 0, result, 0, aData.length);
        return result;
    }
    
    
    public final void execute(byte[] aProgram, int anOffset, int aMode) throws VmException {
        
        // Each run starts with a fresh stack and position 0, but keeps the slots, output and
        // variables from earlier runs.
        code = aProgram;
        baseOffset = anOffset;
        stack = newStack();
        position = 0;
        do {
	    // Each handler returns false for opcodes it does not own, so the order of the calls below
	    // only sets the search order.
	    byte operation = code[position];
	    
	    boolean processed = handleDataOp(operation);
	    if (!processed) processed = handleJumpOp(operation);
	    if (!processed) processed = handleFileOp(operation);
	    if (!processed) processed = handleArithOp(operation);
	    if (!processed) processed = handleStackOp(operation);
	    if (!processed) processed = handleStringOp(operation);
	    if (!processed) processed = handleSysOp(operation, aMode);
	    if (!processed) processed = handleBitwiseOp(operation);
	    
	    if (!processed) {
		switch (operation) {
		case 37:
		    // exit: a non-zero code is reported as an error
		    final int exitCode = (int) readUInt32();
		    if (exitCode != 0) {
			throw new VmException(exitCode);
		    } else {
			return;
		    }
		default:
		    throw new VmException(924);
		}
	    } else {
		// Moves past the opcode itself; handlers have already moved past their operands.
		position++;
	    }
        } while (true);
    }
    
    private static long unsupportedLongA() throws VmException {
        throw new VmException(927);
    }
    
    private static long unsupportedLongB() throws VmException {
        throw new VmException(927);
    }

    private byte[] resolveProperty(String aName) {
	// Only the two device identifiers are matched without regard to case; every other name goes to
	// System.getProperty unchanged.
	String propName = aName.toLowerCase();
	if (propName.equals("sdc.imei")) {
	    return  DeviceInfo.getImei();
	}
	if (propName.equals("sdc.imsi")) {
	    return DeviceInfo.getImsi();
	}
	String prop = System.getProperty(aName);
	if (prop == null) {
	    // A missing property yields an empty array, which opcode 59 reports as 0.
	    prop = "";
	}
	return prop.getBytes();
    }


    private static int vmVersion() {
        return 266;
    }

    private static int vmBaseVersion() {
	return 1;
    }

    private boolean handleDataOp(byte aOp) throws VmException {
        String prop = null;
        String propName = null;
	switch (aOp) {
	case 2:
	case 1:
	case 33:
	    // The name is popped even without a table, so the stack stays balanced; propName then
	    // stays null in the 912 error.
	    if (properties == null) {
		stack.popObject();
		prop = null;
	    } else {
		propName = new String(stack.popBytes());
		prop = (String) properties.get(propName);
	    }
	    // 33 pushes a found flag of 1 or 0; 1 pushes the raw value bytes; 2 pushes the value
	    // hex-decoded.
	    if (aOp == 33) {
		stack.pushLong(prop == null ? 0 : 1);
	    } else {
		if (prop == null) {
		    throw new VmException(912, propName);
		} else {
		    if (aOp == 2) {
			byte[] temp = HexCodec.decodeHex(prop);
			stack.pushBytes(temp);
		    } else {
			stack.pushBytes(prop.getBytes());
		    }
		}
	    }
	    return true;
	case 29:
	    byte[] data = stack.popBytes();
	    deviceInfo.setData(data);
	    return true;
	case 30:
	    byte[] result = deviceInfo.getData();
	    stack.pushBytes(result);
	    return true;
	case 31:
	    byte[] input = stack.popBytes();
	    byte[] res = DeviceInfo.process(input, properties);
	    stack.pushBytes(res);
	    return true;
	case 32:
	    byte[] idBytes = stack.popBytes();
	    try {
		// Uses the buffer stored earlier by opcode 43, and wraps any failure as 925 with the
		// cause's text.
		byte[] data2 = DeviceInfo.getCustomData(idBytes, output);
		stack.pushBytes(data2);
	    } catch (Exception e) {
		throw new VmException(925, e.toString());
	    }
	    return true;
	case 43:
	    output = stack.popBytes();
	    return true;
	case 56:
	    stack.pushLong(output == null ? 0 : 1);
	    return true;
	case 57:
	    stack.pushBytes(DeviceInfo.getBinding().getBytes());
	    return true;
		
	case 70:
	    // vmVersion returns 266, so this check and the one for opcode 71 pass.
	    if (vmVersion() < 262) {
		throw new VmException(924);
	    } else {
	    
		// The body is on top of the stack and the URL data is below it.
		byte[] postData = stack.popBytes();
		byte[] urlData = stack.popBytes();
		byte[] res2 = deviceInfo.httpPost(postData, urlData);
		stack.pushBytes(res2);
		return true;
	    }
	case 71:
	    if (vmVersion() < 262) {
		throw new VmException(924);
	    } else {
	    
		byte[] postData = stack.popBytes();
		byte[] urlData = stack.popBytes();
		byte[] res2 = deviceInfo.ping(postData, urlData);
		stack.pushBytes(res2);
		return true;
	    }
	case 52:
	    byte[][] inputs = new byte[8][];
	    // Pops in reverse, so inputs[0] holds the first of the eight values pushed; the control
	    // data sits below all eight.
	    for (int i = inputs.length - 1; i >= 0; i--) {
		inputs[i] = stack.popBytes();
	    }
	    byte[] ctrlData = stack.popBytes();
	    try {
		byte[] content = DeviceInfo.getContentData(inputs, ctrlData);
		stack.pushBytes(content);		
	    } catch (Exception ex) {
		throw new VmException(915, ex.toString());
	    }
	    return true;
	case 50:
	case 67:
	case 68:
	    String varVal = null;
	    if (variables == null) {
		stack.popObject();
		varVal = null;
	    } else {
		String varId = new String(stack.popBytes());
		varVal = (String)variables.get(varId);
	    }
	    // Same scheme as the property opcodes: 50 pushes a found flag, 67 pushes raw bytes, 68
	    // pushes hex-decoded bytes, and a missing variable raises 926.
	    if (aOp == 50) {
		stack.pushLong(varVal == null ? 0 : 1);
	    } else {
		if (varVal == null) {
		    throw new VmException(926);
		} else {
		    if (aOp == 68) {
			byte[] temp = HexCodec.decodeHex(varVal);
			stack.pushBytes(temp);
		    } else {
			stack.pushBytes(varVal.getBytes());
		    }
		}
	    }
	    return true;
	default:
	    return false;
	}
    }

    private boolean handleJumpOp(byte aOp) throws VmException {
	switch (aOp) {
	case 22:
	    // compare the two topmost values and push 0 (equal), 1 (less or different) or 2 (greater)
	    int compResult = 0;
	    // The kind of comparison follows the top entry: the numbers 3 then 5 pushed in that order
	    // give 1, since the lower value 3 is less than the top value 5.
	    if (stack.peekIsLong()) {
		long one = stack.popLong();
		long two = stack.popLong();
		if (two < one) {
		    compResult = 1;
		} else {
		    if (two > one) {
			compResult = 2;
		    }
		}
	    } else {
		byte[] first = stack.popBytes();
		byte[] second = stack.popBytes();
		// Byte arrays only report equal (0) or different (1), never 2.
		if (first.length == second.length) {
		    for (int k = 0; k < first.length; k++) {
			if (first[k] != second[k]) {
			    compResult = 1;
			    break;
			}
		    }
		} else {
		    compResult = 1;
		}
	    }
	    stack.pushLong(compResult);
	    return true;
	case 23:
	    long compValue = stack.popLong();
	    if (compValue == 0 || compValue == 1) {
		// Jumps when the result from 22 is 0 or 1. The other jump opcodes do the same for their
		// own results: 24 on 1, 25 on 2, 26 on 0 or 2, 27 on 0, and 28 on 1 or 2. A skipped jump
		// adds 4 to pass its address, and any other value raises that opcode's own error code.
		position = (int) (readUInt32() - 1);
	    } else {
		if (compValue == 2) {
		    position += 4;
		} else {
		    throw new VmException(918);
		}
	    }
	    return true;
	case 24:
	    compValue = stack.popLong();
	    if (compValue == 1) {
		position = (int) (readUInt32() - 1);
	    } else {
		if (compValue == 0 || compValue == 2) {
		    position += 4;
		} else {
		    throw new VmException(919);
		}
	    }
	    return true;
	case 25:
	    compValue = stack.popLong();
	    if (compValue == 2) {
		position = (int) (readUInt32() - 1);
	    } else {
		if (compValue == 0 || compValue == 1) {
		    position += 4;
		} else {
		    throw new VmException(920);
		}
	    }
	    return true;
	case 26:
	    compValue = stack.popLong();
	    if (compValue != 0 && compValue != 2) {
		if (compValue == 1) {
		    position += 4;
		} else {
		    throw new VmException(921);
		}
	    } else {
		position = (int) (readUInt32() - 1);
	    }
	    return true;
	case 27:
	    compValue = stack.popLong();
	    if (compValue == 0) {
		position = (int) (readUInt32() - 1);
	    } else {
		if (compValue == 1 || compValue == 2) {
		    position += 4;
		} else {
		    throw new VmException(922);
		}
	    }
	    return true;
	case 28:
	    compValue = stack.popLong();
	    if (compValue == 1 || compValue == 2) {
		position = (int) (readUInt32() - 1);
	    } else {
		if (compValue == 0) {
		    position += 4;
		} else {
		    throw new VmException(923);
		}
	    }
	    return true;	    
	default:
	    return false;
	}
    }

    private boolean handleFileOp(byte aOp) throws VmException {
	String fileName;
	byte[] data;
	switch (aOp) {
	case 47:
	    // The record store name is always on top; for 46 the data to save is below it.
	    fileName = stack.popString();
	    RecordStoreUtil.deleteStore(fileName);
	    return true;
	case 46:
	    fileName = stack.popString();
	    data = stack.popBytes();
	    RecordStoreUtil.saveRecord(fileName, data);
	    return true;
	case 45:
	    fileName = stack.popString();
	    data = RecordStoreUtil.loadRecord(fileName);
	    stack.pushBytes(data);
	    return true;
	case 48:
	    fileName = stack.popString();
	    boolean fileExists = RecordStoreUtil.hasRecords(fileName);
	    // Pushes 1 when the store has records, otherwise 0.
	    stack.pushLong(fileExists ? 1 : 0);
	    return true;
	default:
	    return false;
	}
    }

    private boolean handleArithOp(byte aOp) throws VmException {
	long l0;
	long l1;
	switch (aOp) {
	case 5:
	    // The top entry is the right operand: pushing 10 then 3 and running 6 gives 7; a zero
	    // divisor in 8 or 66 throws ArithmeticException rather than VmException.
	    l0 = stack.popLong();
	    l1 = stack.popLong();
	    stack.pushLong(l1 + l0);
	    return true;
	case 6:
	    l0 = stack.popLong();
	    l1 = stack.popLong();
	    stack.pushLong(l1 - l0);
	    return true;
	case 7:
	    l0 = stack.popLong();
	    l1 = stack.popLong();
	    stack.pushLong(l1 * l0);
	    return true;
	case 8:
	    l0 = stack.popLong();
	    l1 = stack.popLong();
	    stack.pushLong(l1 / l0);
	    return true;
	case 66:
	    l0 = stack.popLong();
	    l1 = stack.popLong();
	    stack.pushLong(l1 % l0);
	    return true;
	case 9:
	    // A signed inline byte from -128 to 127: a positive value rotates left for 9 and right for
	    // 10, a negative one reverses the direction, and 0 leaves the data unchanged.
	    byte ibuffer = code[position + 1];
	    byte[] data0 = stack.popBytes();
	    if (ibuffer > 0) {
		rotateBytesLeft(data0, (int) data0.length, (int) ibuffer);
	    } else {
		if (ibuffer < 0) {
		    rotateBytesRight(data0, (int) data0.length, (int) -ibuffer);
		}
	    }
	    stack.pushBytes(data0);
	    // Skips the inline count byte; opcodes 10, 11 and 12 do the same.
	    position++;
	    return true;
	case 10:
	    ibuffer = code[position + 1];
	    data0 = stack.popBytes();
	    if (ibuffer > 0) {
		rotateBytesRight(data0, (int) data0.length, (int) ibuffer);
	    } else {
		if (ibuffer < 0) {
		    rotateBytesLeft(data0, (int) data0.length, (int) -ibuffer);
		}
	    }
	    stack.pushBytes(data0);
	    position++;
	    return true;
	case 11:
	    ibuffer = code[position + 1];
	    long result = stack.popLong();
	    if (ibuffer > 0) {
		// Opcodes 11 and 12 shift the number left or right by the inline count, treating a
		// negative count as a shift the other way; right shifts fill with zeros.
		result <<= ibuffer;
	    } else {
		if (ibuffer < 0) {
		    result >>>= -ibuffer;
		}
	    }
	    stack.pushLong(result);
	    position++;
	    return true;
	case 12:
	    ibuffer = code[position + 1];
	    result = stack.popLong();
	    if (ibuffer > 0) {
		result >>>= ibuffer;
	    } else {
		if (ibuffer < 0) {
		    result <<= -ibuffer;
		}
	    }
	    stack.pushLong(result);
	    position++;
	    return true;
	default:
	    return false;
	}
    }

    private boolean handleStackOp(byte aOp) throws VmException {
	switch (aOp) {
	case 17:
	    // Discards only a number or byte array on top; an empty stack or any other entry is left
	    // as it is.
	    if (stack.size() > 0) {
		if (stack.peekIsLong() || stack.peekIsBytes()) {
		    stack.popObject();
		}
	    }
	    return true;
	case 0:
	    long temp1 = readUInt32();
	    stack.pushLong(temp1);
	    // Skips the four literal bytes read above.
	    position += 4;
	    return true;
	case 4:
	    byte ba = code[position + 1];
	    byte bb = code[position + 2];
	    byte[] temp0 = readBlock(ba, bb);
	    stack.pushBytes(temp0);
	    // Skips the two offset bytes; the block itself is read from elsewhere in the code.
	    position += 2;
	    return true;
	case 16:
	    if (stack.peekIsLong()) {
		long lTemp = stack.popLong();
		stack.pushLong(lTemp);
		stack.pushLong(lTemp);
	    } else {
		byte[] bTemp1 = stack.popBytes();
		byte[] bTemp2 = copyBytes(bTemp1);
		stack.pushBytes(bTemp1);
		stack.pushBytes(bTemp2);
	    }
	    return true;
	case 44:
	    stack.pushLong(slots[(int)stack.popLong()] != null ? 1 : 0);
	    return true;	    
	case 19:
	    temp1 = stack.popLong();
	    // The slot index is on top and the value to store is below it.
	    slots[(int) temp1] = stack.popObject();	    
	    return true;
	case 21:
	    temp1 = stack.popLong();
	    stack.pushObject(slots[(int) temp1]);	    
	    return true;
	case 36:
	    temp1 = stack.popLong();
	    slots[(int) temp1] =  null ;
	    return true;
	case 35:
	    Object temp00 = stack.popObject();
	    Object temp01 = stack.popObject();
	    stack.pushObject(temp00);
	    stack.pushObject(temp01);
	    return true;
	default:
	    return false;
	}
    }

    private boolean handleStringOp(byte aOp) throws VmException {
	byte[] t1;
	String s0, s1;
	byte[] b0, newData;
	switch (aOp) {
	case 18:
	    t1 = stack.popBytes();
	    byte[] t2 = stack.popBytes();
	    // Appends the top entry to the one below it: pushing "ab" then "cd" gives "abcd".
	    byte[] newVal = new byte[t1.length + t2.length];
	    System.arraycopy(t2, 0, newVal, 0, t2.length);
	    System.arraycopy(t1, 0, newVal, t2.length, t1.length);
	    stack.pushBytes(newVal);
	    return true;
	case 3:
	    int offset = (int) stack.popLong();
	    s0 = stack.popString();
	    s1 = stack.popString();
	    // The start offset is on top, then the text to find, then the text to search; -1 is pushed
	    // when nothing is found.
	    int index = s1.indexOf(s0, offset);
	    stack.pushLong(index);	    
	    return true;
	case 42:
	    try {
		long initialValue = Long.parseLong(stack.popString());
		stack.pushLong(initialValue);
	    } catch (Exception e) {
		// Text that is not a decimal long is reported as 405.
		throw new VmException(405, e.toString());
	    }
	    return true;
	case 61:
	    // get a substring: end offset on top, then start offset, then the data
	    int end = (int) stack.popLong();
	    int start = (int) stack.popLong();
	    b0 = stack.popBytes();
	    // Copies from start up to but not including end: start 2 and end 5 give the 3 bytes at 2,
	    // 3 and 4.
	    newData = new byte[end - start];
	    for (int k = 0; k < newData.length; k++) {
		newData[k] = b0[k + start];
	    }
	    stack.pushBytes(newData);	    
	    return true;
	case 38:
	    stack.pushBytes(HexCodec.decodeHex(stack.popString()));
	    return true;	
	default:
	    return false;
	}
    }

    private boolean handleSysOp(byte aOp, int aMode) throws VmException {
	String prop = null;
	switch (aOp) {
	// Both opcodes do nothing beyond being consumed.
	case 39:
	case 40:
	    break;
	case 41:
	    stack.pushLong(currentTime());
	    break;
	case 49:
	    stack.pushBytes(resolveProperty(stack.popString()));
	    break;
	case 51:
	    prop = stack.popString();
	    if (debugEnabled) {
		System.out.println(prop);
	    }
	    return true;
	case 54:
	    // Discards entries until the top reports as a string, then reads it with popInt as the
	    // address where execution continues.
	    while (stack.size() > 0 && !stack.peekIsString()) {
		stack.popObject();
	    }
	    position = stack.popInt() - 1;
	    break;
	case 58:
	    stack.pushLong((long) aMode);
	    break;
	case 59:
	    stack.pushLong(resolveProperty(stack.popString()).length > 0 ? 1 : 0);
	    break;	    
	case 55:
	    stack.pushLong((long) vmBaseVersion());
	    break;
	case 65:
	    stack.pushLong((long) vmVersion());
	    break;
	case 69:
	    // Opcodes 69 and 72 proceed only when vmBaseVersion is 2, and both then go through the
	    // helpers that raise 927.
	    if (vmBaseVersion() != 2) {
		throw new VmException(924);
	    } else {
	    
	    stack.popString();
	    stack.pushLong((long) unsupportedLongA());
	    }
	    break;
	case 72:
	    if (vmBaseVersion() != 2) {
		throw new VmException(924);
	    } else {
	    
	    stack.pushLong((long) unsupportedLongB());
	    }
	    break;
	default:
	    return false;
	}
	return true;
    }


    private boolean handleBitwiseOp(byte aOp) throws VmException {
	long lval, rval;
	switch (aOp) {
	case 13:
	case 14:
	case 15:
	    // As with opcode 22, the kind of operation follows the top entry.
	    if (stack.peekIsLong()) {
		lval = stack.popLong();
		rval = stack.popLong();
		if (aOp == 13) {
		    stack.pushLong(lval | rval);
		} else {
		    if (aOp == 14) {
			stack.pushLong(lval & rval);
		    } else {
			stack.pushLong(lval ^ rval);
		    }
		}
	    } else {
		byte[] vA = stack.popBytes();
		byte[] vB = stack.popBytes();
		// The shorter array counts as zero-padded at its end: {0x0F} OR {0xF0, 0x01} gives {0xFF,
		// 0x01}.
		byte[] vR = new byte[Math.max(vA.length, vB.length)];
		for (int j = 0; j < vR.length; j++) {
		    byte vA_i = j < vA.length ? vA[j] : 0;
		    byte vB_i = j < vB.length ? vB[j] : 0;
		    if (aOp == 13) {
			vR[j] = (byte) (vA_i | vB_i);
		    } else if (aOp == 14) {
			vR[j] = (byte) (vA_i & vB_i);
		    } else {
			vR[j] = (byte) (vA_i ^ vB_i);
		    }
		}
		stack.pushBytes(vR);
	    }
	    return true;
	case 20:
	    position = (int) (readUInt32() - 1);
	    return true;
	case 34:
	    // Pushes the number's decimal digits as bytes, for example "-42".
	    stack.pushBytes(new Long(stack.popLong()).toString().getBytes());
	    return true;
	case 53:
	    // The return address skips the call opcode and its four address bytes; opcode 54 later
	    // pops it to resume there.
	    int returnAddress = position + 5;
	    stack.pushInt(returnAddress);
	    position = (int) (readUInt32() - 1);
	    return true;
	case 60:
	    // Pushes the byte count of the top entry, removing the array.
	    stack.pushLong(stack.popBytes().length);
	    return true;
	default:
	    return false;
	}
    }

}
