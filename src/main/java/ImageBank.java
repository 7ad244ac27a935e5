/*
 * Reads images from one resource named by a single letter, whose header is an unsigned byte frame
 * count followed by that many int offsets counted from the end of the header. Frames can be read
 * in turn from the open stream with nextImage, or, when the start index is above 0, decoded from
 * the in-memory bytes of the frames before it, optionally through a small least-recently-used
 * cache. current tracks the frame the stream sits at; seek reopens the resource to move it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ImageBank {

    public Image image;
    private DataInputStream stream;
    private byte[] pixels;
    private int[] offsets;
    private int frameCount = 0;
    private char letter;
    private int current;
    private int index = 0;
    private short slotCount = 0;
    private Image[] slotImages;
    private short[] slotKeys;
    private short[] slotOrder;
    private byte[] slotTags;

    public ImageBank(char letter, int startIndex, int slotCount) {
        this.letter = letter;
        this.index = startIndex;
        this.current = 0;
        try {
            this.stream = new DataInputStream(GameCanvas.openResource("".getClass(), "/" + this.letter));
            this.frameCount = this.stream.readUnsignedByte();
            this.offsets = new int[this.frameCount];
            for (int i = 0; i < this.frameCount; i++) {
                this.offsets[i] = this.stream.readInt();
            }
        } catch (Exception ex) {
        }
        this.slotCount = (short) slotCount;
        // offsets[startIndex] is the byte length of frames 0 to startIndex-1, which become pixels
        // for loadSlot and loadRaw; with 0 the stream stays at frame 0.
        if (this.index > 0) {
            try {
                this.pixels = new byte[this.offsets[this.index]];
                this.stream.readFully(this.pixels);
            } catch (Exception ex) {
            }
            if (this.slotCount > 0) {
                this.slotImages = new Image[this.slotCount];
                this.slotKeys = new short[this.slotCount];
                this.slotOrder = new short[this.slotCount];
                this.slotTags = new byte[this.slotCount];
                clearSlots();
            }
        }
        this.current = this.index;
    }

    public final DataInputStream seek(int index) {
        closeQuietly(this.stream);
        try {
            this.stream = new DataInputStream(GameCanvas.openResource("".getClass(), "/" + this.letter));
            // Skips the count byte, 4 bytes per offset and the frame offset: with 3 frames and
            // offsets[2] of 500 that is 1 + 12 + 500 = 513 bytes.
            int left = 1 + (this.frameCount << 2) + this.offsets[index];
            while (left > 0) {
                int skipped = (int) this.stream.skip(left);
                // skip may return 0 before the end, so one byte is read to keep the loop moving.
                if (skipped <= 0) {
                    this.stream.readByte();
                    skipped = 1;
                }
                left -= skipped;
            }
        } catch (Exception ex) {
            closeQuietly(this.stream);
        }
        this.current = index;
        return this.stream;
    }

    public final void close() {
        closeQuietly(this.stream);
        this.stream = null;
    }

    private static void closeQuietly(DataInputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ex) {
            }
        }
    }

    public final DataInputStream nextStream() {
        // Only advances the counter; the caller reads that frame's bytes from the returned stream.
        this.current++;
        return this.stream;
    }

    public final Image nextImage() {
        Image img = null;
        try {
            // Frame current spans offsets[current] to offsets[current+1]; for the last frame there
            // is no next offset, so img stays null, yet current still advances.
            byte[] temp = new byte[this.offsets[(this.current + 1)] - this.offsets[this.current]];
            this.stream.readFully(temp);
            img = Image.createImage(temp, 0, temp.length);
        } catch (Exception ex) {
        }
        this.current++;
        return img;
    }

    public final void clearSlots() {
        this.image = null;
        for (short i = 0; i < this.slotCount; i++) {
            this.slotKeys[i] = -1;
            this.slotOrder[i] = i;
            this.slotImages[i] = null;
            this.slotTags[i] = -1;
        }
    }

    public final void selectImage(int key) {
        selectImage(key, null, -1);
    }

    // 缓存槽按最近使用排序, 未命中时替换排名为 0 的槽
    private void selectImage(int key, byte[] palette, int paletteIndex) {
        this.image = null;
        int k;
        if (this.slotCount > 0) {
            // With a palette a hit needs both the key and the palette index tag, so one frame may
            // be cached once per palette.
            for (k = 0; (k < this.slotCount)
                    && ((this.slotKeys[k] != key) || ((palette != null)
                    && (this.slotTags[k] != paletteIndex))); k++) {
            }
            short slot;
            if (k >= this.slotCount) {
                int oldestRank = 0;
                slot = 0;
                for (k = 0; k < this.slotCount; k++) {
                    if (this.slotOrder[k] == oldestRank) {
                        slot = (short) k;
                        break;
                    }
                }
                this.slotImages[slot] = loadSlot(key, palette, paletteIndex);
                this.slotKeys[slot] = (short) key;
                this.slotTags[slot] = (byte) paletteIndex;
            } else {
                slot = (short) k;
            }
            // Ranks stay a permutation of 0 to slotCount-1: with 3 slots ranked 0,1,2, a miss
            // refills slot 0, which goes to 3 and then to 2 as the ranks above 0 drop by one,
            // giving 2,0,1.
            int oldestRank = this.slotOrder[slot];
            this.slotOrder[slot] = this.slotCount;
            for (k = 0; k < this.slotCount; k++) {
                if (this.slotOrder[k] > oldestRank) {
                    this.slotOrder[k]--;
                }
            }
            this.image = this.slotImages[slot];
        } else {
            // Without slots every call decodes the image again.
            this.image = loadSlot(key, null, -1);
        }
    }

    final Image loadRaw(int key) {
        Image img = null;
        try {
            int dataStart;
            int frameSize;
            dataStart = this.offsets[2];
            frameSize = this.offsets[3] - this.offsets[2];
            if (frameSize == 0) {
                return null;
            }
            img = Image.createImage(this.pixels, dataStart, frameSize);
        } catch (Exception ex) {
        }
        return img;
    }

    private Image loadSlot(int key, byte[] palette, int paletteIndex) {
        Image img = null;
        try {
            int dataStart;
            int frameSize;
            dataStart = this.offsets[key];
            frameSize = this.offsets[(key + 1)] - this.offsets[key];
            if (frameSize == 0) {
                return null;
            }
            if (palette != null) {
                // Entries are 3 * palette[0] + 4 bytes after the leading byte: with palette[0] 4
                // and index 2, 16 bytes are copied from palette offset 33 to 41 bytes past the
                // frame start, and they stay in pixels for later decodes.
                int entrySize = 3 * palette[0] + 4;
                System.arraycopy(palette, paletteIndex * entrySize + 1, this.pixels, dataStart + 41, entrySize);
            }
            img = Image.createImage(this.pixels, dataStart, frameSize);
        } catch (Exception ex) {
        }
        return img;
    }
}
