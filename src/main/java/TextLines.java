/*
 * Loads a table of text lines from a stream and computes where a string must break to fit a pixel
 * width in the screen font.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TextLines {

    private String[] lines;
    public int lineCount;

    public TextLines(DataInputStream stream) throws IOException {
        this.lineCount = stream.readUnsignedShort();
        // Format: unsigned short count, one unsigned byte per line giving its length in
        // characters, an int byte size, then UTF-8 text; running sums give starts, e.g. lengths 3
        // and 5 give 0, 3, 8.
        short[] index = new short[this.lineCount + 1];
        for (int i = 1; i <= this.lineCount; i++) {
            index[i] = (short) (index[i - 1] + stream.readUnsignedByte());
        }
        byte[] data = new byte[stream.readInt()];
        stream.readFully(data, 0, data.length);
        String text = new String(data, 0, data.length, "UTF-8");
        this.lines = new String[this.lineCount];
        for (int i = 0; i < this.lineCount; i++) {
            this.lines[i] = text.substring(index[i], index[i + 1]);
        }
        System.gc();
    }

    public final String getLine(int i) {
        // Out-of-range indexes give an empty string rather than an exception.
        if (i >= 0 && i < lineCount) {
            return lines[i];
        } else {
            return "";
        }
    }

    /**
     * Grows each line from startLength characters until one more would exceed maxWidth; breaks[0]
     * holds the line count and the next entries the lengths, so 10 characters split 6 and 4 begin
     * {2, 6, 4}.
     */
    public static byte[] computeBreaks(String text, int maxWidth, int startLength) {
        int textLength = text.length();
        int breakLength = startLength;
        int lineCount = 0;
        int lineStart = 0;

        byte[] breaks = new byte[(textLength / startLength) + 2];
        while (textLength > lineStart + breakLength) {
            if (GameScreen.font.substringWidth(text, lineStart, breakLength + 1) > maxWidth) {
                breaks[++lineCount] = (byte) breakLength;
                lineStart += breakLength;
                breakLength = startLength;
            } else {
                breakLength++;
            }
        }
        breaks[++lineCount] = (byte) (textLength - lineStart);
        breaks[0] = (byte) lineCount;
        return breaks;
    }
}
