import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/** Loader that decrypts VM code and runs it. */
public final class VmLoader extends DeviceIdProvider {
	/** Code that follows the decrypted header */
	public byte[] code = null;
	/**
	 * Start position handed to the interpreter, read from bytes 5 and 6 of the decrypted header.
	 */
	private int post = 0;

	private int version = 0;

	public VmLoader(Hashtable params, String namespace, int idType, KeyHolder crypt) {
		super(idType, crypt);

		Diagnostics.init(params, namespace);
	}

	/** Registers this loader with the DRM container and diagnostics. */
	public final void initialize2() {
		DrmContainer.setSecondary(this);
		Diagnostics.track(this);
	}

	/**
	 * Read exactly given number of bytes.
	 *
	 * @param input stream to read from
	 * @param size bytes amount to read from the stream.
	 *
	 * @return read block of 'size' bytes.
	 *
	 * @exception IOException when data could not be read.
	 */
	private static byte[] readFully(InputStream input, int size) throws IOException {
		// Loops because read may return fewer bytes than asked; an early end of stream throws
		// instead of returning a short buffer.
		byte[] buf = new byte[size];
		int off = 0;
		int r = 0;

		while( off < size ) {
			if( ((r = input.read(buf, off, buf.length - off)) == -1) ) break;

			off += r;
		}

		if( off != size ) throw new IOException("Unexpected EOF!");

		return buf;
	}

	public final void consumeStream( InputStream data, int length, Hashtable params ) throws Exception {
		// This local array is decrypted and parsed; parseHeader keeps only the part after the
		// header in the field.
		byte[] code = readFully(data, length);

		// Process the code header
		parseHeader(code, params);
	}

	public final CodecStream getLicense( Hashtable params, boolean execute ) throws DrmException {
		ScriptInterpreter vm = new ScriptInterpreter(params);

		try {
			// Versions below 263 always run in the default mode and set no end date, whatever
			// execute asks for.
			if( !execute || (version < 263) ) {
				vm.execute(code, post, ScriptInterpreter.RESULT_RETRY);

				if( version >= 263 ) {
					final LicenseManager2 l = LicenseManager2.instance();

					if( l != null )
						l.endDate = (Long)vm.getSlot(ScriptInterpreter.STATE_DONE);
				}
			} else {
				vm.execute(code, post, ScriptInterpreter.TYPE_PRINT);

				if( LicenseManager2.instance() != null ) LicenseManager2.instance().endDate = (Long)vm.getSlot(ScriptInterpreter.STATE_DONE);
			}
		} catch( VmException ex ) {
			System.out.println("VM error " + ex.code);
			// Interpreter failures are wrapped as DrmException code 10 carrying the VM error code.
			throw new DrmException(10, "VMError "+ex.code, ex);
		}

		return new CodecStream(vm.output, true);
	}

	/**
	 * Decrypts the code and parses its header.
	 *
	 * @param code loaded data to parse header from
	 * @param params session parameters
	 *
	 * @exception Exception when header cannot be parsed
	 */
	private void parseHeader( byte[] code, Hashtable params ) throws Exception {
		// Derive key from session parameters
		byte[] key = ScriptInterpreter.deriveKey(params);
		CodecStream cs = new CodecStream(key, true);
		// Decrypts with a key derived from the session parameters, so other parameters give bytes
		// that fail the header check.
		code = cs.process(code);

		// The decrypted block must start with the three bytes 'S', 'D', 'C', followed by a
		// four-byte version and start position.
		if( (code[0] != 'S') || (code[1] != 'D') || (code[2] != 'C') ) throw new Exception("Invalid VM code header");

		// The version is also copied into the license manager's playCount.
		version = (code[3] << 8) + code[4];
		if( LicenseManager2.instance() != null ) LicenseManager2.instance().playCount = version;

		// Unsigned big-endian: bytes 0x01 0x02 give post 258.
		post = ((code[5] & 0xff) << 8) | (code[6] & 0xff);

		// Drops the seven header bytes so that post indexes into the code body.
		this.code = new byte[code.length - 7];
		System.arraycopy(code, 7, this.code, 0, this.code.length);
	}

	/** Parses the code and runs its initializing part when a VM type is configured. */
	public final void load( byte[] code, Hashtable params ) {
		try {
			// Without a "vm.type" parameter nothing is parsed and the code field keeps its old
			// value.
			if( params.get("vm.type") == null ) return;

			parseHeader(code, params);
			// Only version 264 and later have an initializing part to run.
			if( version < 264 ) return;

			ScriptInterpreter vm = new ScriptInterpreter(params);

			try {
				vm.execute(this.code, post, ScriptInterpreter.TYPE_EXECUTE);
			} catch( VmException ex ) {
				System.out.println("VM error "+ex.code);
				throw new DrmException(10, "VMError "+ex.code, ex);
			}
		} catch( Exception ex ) {
			// All failures, including DrmException, are logged and swallowed, so load never
			// throws.
			System.out.println("rtl " + ex);
		}
	}
}
