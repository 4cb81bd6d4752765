/*
 * Parses an MNG animation into decoded frames and timing, then plays it through the Component
 * methods. parse checks the signature and the MHDR header. It then walks chunks until MEND: each
 * IHDR..IEND run becomes one frame, TERM sets the end-of-loop behaviour and BACK the background
 * colour. During playback, isFocusable advances one frame and reports whether the animation is
 * still running, getDepth gives the delay before the next step in milliseconds, and select
 * restarts from the first frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MngImage implements Component {
    /**
     * Read cursor shared by parse and its helpers; each read advances it.
     */
    private int position;
    public int width;
    public int height;
    /**
     * Base delay per frame in milliseconds, at least 50.
     */
    private int frameDelay;
    public Image[] frames;
    private int initialLoops;
    private int initialRepeats;
    public int frameIndex;
    /**
     * Multiplies frameDelay in getDepth; it is 1 for normal frames and playCount for the pause
     * after a loop.
     */
    private int delayFactor = 1;
    private int remainingLoops;
    private int repeatCountdown;
    private int playCount;
    /**
     * The TERM after-action that remainingLoops takes when a finite repeat count runs out.
     */
    private int termAction = 1;
    private boolean finished;
    private int backgroundColor;
    private boolean hasBackground;
    /**
     * Prefixed to each extracted frame so Image.createImage receives a complete standalone PNG
     * stream.
     */
    private static final byte[] pngSignature = new byte[]{
        (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };

    public MngImage(byte[] data) throws Exception {
        this.parse(data);
    }

    /**
     * The copy shares the decoded frames array but restarts its own playback counters from the
     * initial values, so several copies can animate independently.
     */
    public MngImage(MngImage other) {
        this.width = other.width;
        this.height = other.height;
        this.frameDelay = other.frameDelay;
        this.frames = other.frames;
        this.initialLoops = other.initialLoops;
        this.remainingLoops = this.initialLoops;
        this.initialRepeats = other.initialRepeats;
        this.repeatCountdown = this.initialRepeats;
        this.playCount = other.playCount;
        this.termAction = other.termAction;
        this.backgroundColor = other.backgroundColor;
        this.hasBackground = other.hasBackground;
    }

    /**
     * Compares the first eight bytes with a fixed signature; arrays shorter than eight bytes are
     * rejected.
     */
    public static boolean isMngSignature(byte[] data) {
        if (data.length >= 8 &&
            (data[0] & 0xFF) == 0x8A &&
            (data[1] & 0xFF) == 0x4D &&
            (data[2] & 0xFF) == 0x4E &&
            (data[3] & 0xFF) == 0x47 &&
            (data[4] & 0xFF) == 0x0D &&
            (data[5] & 0xFF) == 0x0A &&
            (data[6] & 0xFF) == 0x1A &&
            (data[7] & 0xFF) == 0x0A) {
            return true;
        }
        return false;
    }

    private void parse(byte[] data) throws Exception {
        if (!isMngSignature(data)) {
            throw new Exception("not a MNG image");
        }
        // Reading starts just past the eight signature bytes.
        this.position = 8;
        this.checkAvailable(data, 8);
        int headerLength = this.readInt(data);
        // The first chunk must be MHDR with exactly 28 data bytes.
        if (!this.readChunkType(data).equals("MHDR") || headerLength != 28) {
            throw new Exception("MHDR expected");
        }
        // The extra 4 covers the chunk's trailing CRC, which is skipped without being checked.
        this.checkAvailable(data, headerLength + 4);
        this.width = this.readInt(data);
        this.height = this.readInt(data);
        int ticksPerSecond = this.readInt(data);
        // Tick rate 10 gives 100 ms and tick rate 20 gives 50 ms. Tick rate 100 gives 10 ms, which
        // is clamped to 50, and a rate of 0 or less also gives 50.
        this.frameDelay = ticksPerSecond > 0 ? Math.max(1000 / ticksPerSecond, 50) : 50;
        // Skips three header fields that playback does not use.
        this.position += 12;
        int flags;
        // The profile word must have bit 1 set and bits 2, 4, 16 and 32 clear; other bits are
        // ignored.
        if (((flags = this.readInt(data)) & 1) != 1 ||
            (flags & 2) != 0 ||
            (flags & 4) != 0 ||
            (flags & 0x10) != 0 ||
            (flags & 0x20) != 0) {
            throw new Exception("unsupported profile");
        }
        // Skips the MHDR CRC.
        this.position += 4;
        Vector frameList = new Vector();
        while (true) {
            this.checkAvailable(data, 8);
            int chunkLength = this.readInt(data);
            String chunkType;
            // Parsing ends at MEND; anything after it is ignored.
            if ((chunkType = this.readChunkType(data)).equals("MEND")) {
                this.frames = new Image[frameList.size()];
                frameList.copyInto(this.frames);
                if (this.frames.length == 0) {
                    throw new Exception("missing PNG image");
                }
                return;
            }
            this.checkChunkLength(data, chunkLength);
            if (chunkType.equals("IHDR")) {
                // copy the chunks IHDR..IEND behind a PNG signature to build a standalone frame
                int chunkStart = this.position - 8;
                // Steps chunk by chunk until IEND, validating each chunk's length before skipping
                // its data and CRC.
                String endType;
                do {
                    this.position += chunkLength + 4;
                    this.checkAvailable(data, 8);
                    chunkLength = this.readInt(data);
                    endType = this.readChunkType(data);
                    this.checkChunkLength(data, chunkLength);
                } while (!endType.equals("IEND"));
                int endPos;
                // The copied span runs from the IHDR length field through the IEND CRC.
                int pngLength = (endPos = this.position + chunkLength + 4) - chunkStart;
                byte[] png = new byte[pngSignature.length + pngLength];
                System.arraycopy(pngSignature, 0, png, 0, pngSignature.length);
                System.arraycopy(data, chunkStart, png, pngSignature.length, pngLength);
                // A malformed embedded PNG makes createImage throw, and the exception escapes from
                // the constructor.
                frameList.addElement(Image.createImage(png, 0, png.length));
            } else if (chunkType.equals("TERM")) {
                // TERM action 0 stops on the last frame, 2 stops on the first frame, and any other
                // value loops. Case 3 falls through, so it also sets remainingLoops to 0 after
                // reading its extra fields.
                switch (data[this.position]) {
                case 0:
                    this.remainingLoops = 1;
                    break;

                case 2:
                    this.remainingLoops = 2;
                    break;

                case 3:
                    this.checkAvailable(data, 10);
                    // An after-action byte of 2 ends on the first frame once the repeats run out;
                    // any other value ends on the last frame.
                    if (data[this.position + 1] == 2) {
                        this.termAction = 2;
                    } else {
                        this.termAction = 1;
                    }

                    // Used as the frameDelay multiplier for the pause between loops; negative
                    // values become 0.
                    this.playCount = readBigEndianInt(data, this.position + 2);
                    if (this.playCount < 0) {
                        this.playCount = 0;
                    }

                    this.repeatCountdown = readBigEndianInt(data, this.position + 6);
                    // A count of Integer.MAX_VALUE or a negative count becomes -1, meaning the
                    // animation repeats forever.
                    if (this.repeatCountdown == Integer.MAX_VALUE || this.repeatCountdown < 0) {
                        this.repeatCountdown = -1;
                    }

                    this.initialRepeats = this.repeatCountdown;
                default:
                    this.remainingLoops = 0;
                }

                this.initialLoops = this.remainingLoops;
            } else if (chunkType.equals("BACK")) {
                this.checkAvailable(data, 6);
                // Each 16-bit channel keeps only its low byte and is packed as 0xRRGGBB, so
                // channels of 0x00FF, 0x0000 and 0x0000 give 0xFF0000.
                this.backgroundColor = (readBigEndianShort(data, this.position) & 0xFF) << 16 |
                                        (readBigEndianShort(data, this.position + 2) & 0xFF) << 8 |
                                        readBigEndianShort(data, this.position + 4) & 0xFF;
                // The optional seventh byte must be 1 for paintBackground to fill the area.
                if (chunkLength > 6 && data[this.position + 6] == 1) {
                    this.hasBackground = true;
                }
            }
            // Moves past the chunk data and its CRC to the next chunk's length field.
            this.position += chunkLength + 4;
        }
    }

    private void checkAvailable(byte[] data, int count) throws Exception {
        // Comparing against data.length - count keeps the check free of int overflow in position +
        // count.
        if (count < 0 || this.position > data.length - count) {
            throw new Exception("truncated MNG image");
        }
    }

    private void checkChunkLength(byte[] data, int chunkLength) throws Exception {
        // The chunk's data plus its 4-byte CRC must fit in what remains of the array.
        if (chunkLength < 0 || chunkLength > data.length - this.position - 4) {
            throw new Exception("invalid chunk length");
        }
    }

    private int readInt(byte[] data) {
        int value = readBigEndianInt(data, this.position);
        this.position += 4;
        return value;
    }

    private static int readBigEndianInt(byte[] data, int offset) {
        return data[offset + 3] & 0xFF | (data[offset + 2] & 0xFF) << 8 |
               (data[offset + 1] & 0xFF) << 16 | (data[offset] & 0xFF) << 24;
    }

    private static int readBigEndianShort(byte[] data, int offset) {
        return data[offset + 1] & 0xFF | (data[offset] & 0xFF) << 8;
    }

    private String readChunkType(byte[] data) {
        // The four type bytes are decoded with the platform default charset.
        String type = new String(data, this.position, 4);
        this.position += 4;
        return type;
    }

    private Image currentFrame() {
        return this.frames[this.frameIndex];
    }

    /**
     * Moves to the next frame; at the end of the frames it decides what the loop does next. With
     * remainingLoops 0 it returns to frame 0 and stays running, pausing for delayFactor =
     * playCount. With 2 it shows frame 0 and stops, and with 1 it stays on the last frame and
     * stops. A repeat count of 2 loops twice before termAction takes over.
     */
    public final boolean isFocusable() {
        if (!this.finished) {
            int nextIndex;
            if ((nextIndex = this.frameIndex + 1) == this.frames.length) {
                if (this.repeatCountdown > 0) {
                    this.repeatCountdown--;
                    // Reached when a positive count runs out; a count of -1 is never
                    // decremented.
                    if (this.repeatCountdown == 0) {
                        this.remainingLoops = this.termAction;
                    }
                }
                if (this.remainingLoops == 0 || this.remainingLoops == 2) {
                    this.frameIndex = 0;
                }
                this.finished = this.remainingLoops != 0;
                if (this.remainingLoops == 0) {
                    this.delayFactor = this.playCount;
                } else {
                    this.delayFactor = 1;
                }
            } else {
                this.frameIndex = nextIndex;
                this.delayFactor = 1;
            }
        }
        if (!this.finished) {
            return true;
        }
        return false;
    }

    public final void select() {
        this.finished = false;
        // Restarting restores the loop counters that parse or the copy constructor saved.
        this.remainingLoops = this.initialLoops;
        this.repeatCountdown = this.initialRepeats;
        this.frameIndex = 0;
        this.delayFactor = 1;
    }

    /**
     * With frameDelay 100 and playCount 5, the pause after a loop is 500 ms.
     */
    public final int getDepth() {
        return this.delayFactor * this.frameDelay;
    }

    /**
     * Reports the MNG frame width, which ImageField uses as the natural width.
     */
    public final int getLeft() {
        return this.width;
    }

    public final int getTop() {
        return this.height;
    }

    /**
     * The fill happens only when the BACK chunk asked for it; the caller's colour is restored
     * afterwards.
     */
    public final void paintBackground(Graphics graphics, int x, int y, int w, int h) {
        if (this.hasBackground) {
            int color = graphics.getColor();
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(x, y, w, h);
            graphics.setColor(color);
        }
    }

    public void paint(Graphics graphics, int x, int y, int w, int h, int ox, int oy, Rect clip) {
        this.paintBackground(graphics, ox, oy, w, h);
        // x and y select the source region of the current frame, and anchor 20 is top-left at (ox,
        // oy).
        graphics.drawRegion(this.currentFrame(), x, y, w, h, 0, ox, oy, 20);
    }

    /**
     * Returns a fresh player over the same frames, so each user gets its own frame position.
     */
    public Component getParent() {
        return new MngImage(this);
    }

    public final boolean isSelectable() {
        return true;
    }

    /**
     * Size is fixed by the data, so the call is ignored.
     */
    public void setPosition(int x, int y) {
    }
}
