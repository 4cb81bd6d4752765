/*
 * Breaks text into lines no wider than a pixel width, measured with the font's character widths.
 * It breaks at the last space when there is one, and at every explicit newline. An optional line
 * limit makes the last allowed line end with leftOverText, shortened or extended so the marker
 * fits. The optional bufPositions array reports where that last line starts and ends in the source
 * and where the latest break point lay.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {

    public static String[] wrap(String source, Font font, int width) {
        // No line limit and no marker.
        return wrap(source, font, width, -1, null, null);
    }

    /**
     * Returns an empty array for zero or negative width or for empty text. bufPositions[0] stays
     * -1 unless the line limit cuts the text; it then holds the last line's start, and [1] holds
     * the next unread index. When present, [2] tracks the latest space or newline index.
     */
    public static String[] wrap(String source, Font font, int width, int maxLines, String leftOverText, int[] bufPositions) {
        if (width <= 0) {
            return new String[0];
        }

        Vector lines = new Vector();
        int size = 0;
        int start = 0;
        int lastSP = 0;
        int columnWidth = 0;
        int remainingPixels = 0;
        String leftOverLine = null;
        if (bufPositions != null) {
            bufPositions[0] = -1;
            if (bufPositions.length >= 3) {
                bufPositions[2] = -1;
            }
        }

        if (source.length() == 0) {
            return new String[0];
        } else {
            char[] textArray = new char[source.length()];
            source.getChars(0, source.length(), textArray, 0);

            while(true) {
                while(start + size < textArray.length) {
                    int bufEnd;
                    // Widths add up character by character, and a character is kept while the sum
                    // fits and it is not a newline.
                    if ((columnWidth += font.charWidth(textArray[start + size])) <= width && textArray[start + size] != '\n') {
                        if (textArray[size + start] == ' ') {
                            lastSP = size;
                            if (bufPositions != null && bufPositions.length >= 3) {
                                bufPositions[2] = size + start;
                            }
                        }

                        ++size;
                    } else {
                        bufEnd = start;
                        int lineSize;
                        // On overflow the line breaks after the last space, which is dropped, or
                        // at the current size if there is no space. A single character wider than
                        // the line is still emitted alone so the scan moves on. With room for 7
                        // chars, "ab cdefgh" breaks at lastSP 2, giving "ab" and restarting at
                        // "cdefgh".
                        if (columnWidth > width) {
                            if (lastSP == 0) {
                                if (size == 0 && textArray[start + size] != '\n') {
                                    size = 1;
                                }

                                lineSize = size;
                                start += size;
                            } else {
                                lineSize = lastSP;
                                start += lastSP + 1;
                            }
                        } else {
                            // A newline ended the line: one extra character is skipped to drop it,
                            // and its index goes into bufPositions[2].
                            if (bufPositions != null && bufPositions.length >= 3) {
                                bufPositions[2] = start + size;
                            }

                            lineSize = size;
                            start += size + 1;
                        }

                        // With maxLines 3, lines one and two are added here, and the third break
                        // takes the marker path below.
                        if (maxLines == -1 || lines.size() + 1 < maxLines) {
                            lines.addElement(new String(textArray, bufEnd, lineSize));
                            size = 0;
                            lastSP = 0;
                            columnWidth = 0;
                            continue;
                        }

                        // last allowed line: fit as much text as possible before the left-over marker
                        String string;
                        if (leftOverText != null) {
                            remainingPixels = font.charsWidth(textArray, bufEnd, lineSize);
                            int textWidth = font.stringWidth(leftOverText);
                            int spaceWidth;
                            int i;
                            // Too wide with the marker, so characters are dropped from the end
                            // until the text plus the marker fits.
                            if (remainingPixels + textWidth > width) {
                                while(lineSize > 0 && (remainingPixels -= font.charWidth(textArray[bufEnd + --lineSize])) + textWidth > width) {
                                }
                            } else if ((spaceWidth = font.charWidth(' ')) + remainingPixels + textWidth <= width) {
                                ++lineSize;
                                for(i = remainingPixels + spaceWidth; start < textArray.length; ++lineSize) {
                                    char c = textArray[start++];
                                    if (c == '\n') {
                                        c = ' ';
                                    }

                                    spaceWidth = font.charWidth(c);
                                    if (i + spaceWidth + textWidth > width) {
                                        break;
                                    }

                                    i += spaceWidth;
                                }
                            }

                            string = new String(textArray, bufEnd, lineSize);
                            // Newlines pulled into the last line show as spaces.
                            string = string.replace('\n', ' ');
                            leftOverLine = string + leftOverText;
                        } else {
                            leftOverLine = new String(textArray, bufEnd, lineSize);
                        }

                        if (bufPositions != null) {
                            bufPositions[0] = bufEnd;
                            if (bufPositions.length > 1) {
                                bufPositions[1] = start;
                            }
                        }

                        lines.addElement(leftOverLine);
                        size = 0;
                        break;
                    }
                }

                // Text left when the scan ends without a break becomes the final line.
                if (size != 0) {
                    lines.addElement(new String(textArray, start, size));
                }

                String[] result = new String[lines.size()];
                lines.copyInto(result);
                return result;
            }
        }
    }

}
