package mp3tag.manipulateAudio;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.MpegFrame;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mp3tag.items.TemporaryFileHandler;

import org.apache.log4j.Logger;

/**
 * Trims audio from the start and the end of an MP3 file. The trimmed audio is written to a
 * temporary copy, with the tags of the original kept, and only {@link #saveFile()} writes it over
 * the original.
 */
public class ManipulateAudio {

    /**
     * Bits of the flags word in a Xing/Info header. The fields they mark follow in this order:
     * frame count, byte count, then a 100-byte seek table.
     */
    private static final int FRAME_HEADER_LENGTH = 4;
    private static final int XING_FRAMES_FLAG = 1;
    private static final int XING_BYTES_FLAG = 2;
    private static final int XING_TOC_FLAG = 4;
    private static final int XING_TOC_LENGTH = 100;

    private final Logger logger = Logger.getLogger(ManipulateAudio.class);
    private final File file;
    private final Mp3File mp3File;
    /**
     * The original file as read at the start, so every trim starts from the untrimmed audio.
     */
    private final byte[] originalContent;
    /**
     * Offsets of the audio frames of the original, plus the offset after the last frame.
     */
    private final List<Integer> frameOffsets;
    private TemporaryFileHandler temporaryFileHandler;
    private long currentLengthInSeconds;

    public ManipulateAudio(File file) throws IOException, InvalidDataException, UnsupportedTagException {
        this.file = file;
        this.mp3File = new Mp3File(file);
        // The whole file is kept in memory. Every trim reads from this array, never from a
        // previous trimmed copy.
        this.originalContent = Files.readAllBytes(file.toPath());
        this.frameOffsets = findFrameOffsets();
        this.temporaryFileHandler = new TemporaryFileHandler(file);
        this.currentLengthInSeconds = mp3File.getLengthInSeconds();
    }

    /**
     * @return the original, untrimmed file
     */
    public Mp3File getMp3File() {
        return mp3File;
    }

    /**
     * @return the audio bytes per second of the original
     */
    public long calculateBytesPerSeconds() {
        long lengthInMilliseconds = mp3File.getLengthInMilliseconds();
        if (lengthInMilliseconds <= 0) {
            return 0;
        }
        // Audio bytes over length. Example: 3,000,000 bytes in 120,000 ms gives 25,000 bytes per
        // second. Zero length or no audio gives 0 rather than a division by zero.
        return getAudioEnd() - mp3File.getStartOffset() > 0 ? (getAudioEnd() - mp3File.getStartOffset()) * 1000L / lengthInMilliseconds : 0;
    }

    /**
     * @return the length of the current trimmed copy, e.g. "3:05"
     */
    public String getLengthFormatted() {
        long minutes = currentLengthInSeconds / 60;
        long seconds = currentLengthInSeconds % 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }

    /**
     * @return the handler of the current trimmed copy
     */
    public TemporaryFileHandler getTemporaryFileHandler() {
        return temporaryFileHandler;
    }

    /**
     * Writes a new temporary copy of the original without the given bytes of audio at the start
     * and the end. The cuts are moved to frame boundaries, and the tags before and after the audio
     * are kept; a VBR header frame gets the new frame and byte counts.
     *
     * @param start bytes of audio to remove from the beginning
     * @param end   bytes of audio to remove from the end
     */
    public void makeManipulation(float start, float end) {
        int audioStart = mp3File.getStartOffset();
        int audioEnd = getAudioEnd();
        // The float byte counts are cut toward zero, and negative counts act as 0. A cut past the
        // audio end leaves no frames.
        long cutStart = audioStart + (long) Math.max(0, start);
        long cutEnd = audioEnd - (long) Math.max(0, end);
        // The first frame that begins at or after the cut, and the end of the last frame that ends
        // at or before the cut. The last entry of frameOffsets is the end of the audio.
        int startIndex = frameOffsets.size() - 1;
        for (int i = 0; i < frameOffsets.size(); i++) {
            if (frameOffsets.get(i) >= cutStart) {
                startIndex = i;
                break;
            }
        }
        // endIndex is never below startIndex, so newEnd - newStart is at least 0. Cuts move inward
        // to frame boundaries. Example: offsets 100, 500, 900, 1300 (end), audio start 100, start
        // 150 and end 350 give cutStart 250 and cutEnd 950. Bytes 500 to 900 are kept, one frame.
        int endIndex = startIndex;
        for (int i = frameOffsets.size() - 1; i > startIndex; i--) {
            if (frameOffsets.get(i) <= cutEnd) {
                endIndex = i;
                break;
            }
        }
        int newStart = frameOffsets.get(startIndex);
        int newEnd = frameOffsets.get(endIndex);

        ByteArrayOutputStream content = new ByteArrayOutputStream(originalContent.length);
        // The ID3v2 tag and anything else before the audio
        if (mp3File.hasXingFrame()) {
            int xingOffset = mp3File.getXingOffset();
            content.write(originalContent, 0, xingOffset);
            byte[] xingFrame = Arrays.copyOfRange(originalContent, xingOffset, audioStart);
            // Left unchanged when no frame was cut, so an untouched copy keeps the header byte for
            // byte.
            if (newStart != audioStart || newEnd != audioEnd) {
                // Every entry from startIndex up to endIndex - 1 starts a kept frame. The byte
                // count also covers the header frame itself.
                updateXingFrame(xingFrame, endIndex - startIndex, newEnd - newStart + xingFrame.length);
            }
            content.write(xingFrame, 0, xingFrame.length);
        } else {
            content.write(originalContent, 0, audioStart);
        }
        content.write(originalContent, newStart, newEnd - newStart);
        // Custom tag and ID3v1 tag after the audio
        content.write(originalContent, audioEnd, originalContent.length - audioEnd);

        try {
            // The field is switched only after a successful write, so a failed trim leaves the
            // previous copy in place.
            TemporaryFileHandler newTemporaryFileHandler = new TemporaryFileHandler(file);
            newTemporaryFileHandler.writeContentToTemporaryFile(content.toByteArray());
            temporaryFileHandler = newTemporaryFileHandler;
        } catch (IOException e) {
            logger.error("Cannot write the trimmed copy of " + file, e);
            throw new UncheckedIOException(e);
        }
        // Read back from the written copy, so the length shown is the one mp3agic reports for the
        // result.
        currentLengthInSeconds = readLengthInSeconds(temporaryFileHandler.getTemporaryFile());
        logger.info("Trimmed " + (newStart - audioStart) + " bytes from the start and " + (audioEnd - newEnd) + " bytes from the end of " + file);
    }

    /**
     * @return the size of the current trimmed copy in kilobytes
     */
    public long getKilobytes() {
        return temporaryFileHandler.getTemporaryFile().length() / 1024;
    }

    /**
     * Writes the current trimmed copy over the original file.
     */
    public void saveFile() {
        try {
            temporaryFileHandler.renameFile();
            logger.info("Saved trimmed file " + file);
        } catch (IOException e) {
            logger.error("Cannot save the trimmed file " + file, e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the offset after the last audio frame
     */
    private int getAudioEnd() {
        return frameOffsets.get(frameOffsets.size() - 1);
    }

    /**
     * Walks the frames of the original from its first frame on.
     *
     * @return the offset of each frame, and last the offset after the final frame
     */
    private List<Integer> findFrameOffsets() {
        List<Integer> offsets = new ArrayList<>();
        // mp3agic's end offset is the last byte of the last frame.
        int audioEnd = Math.min(mp3File.getEndOffset() + 1, originalContent.length);
        int offset = mp3File.getStartOffset();
        // Four bytes are needed to read a frame header.
        while (offset + FRAME_HEADER_LENGTH <= audioEnd) {
            int frameLength;
            try {
                frameLength = new MpegFrame(originalContent[offset], originalContent[offset + 1], originalContent[offset + 2], originalContent[offset + 3]).getLengthInBytes();
            } catch (InvalidDataException e) {
                // No frame here: look for the next one byte by byte
                offset++;
                continue;
            }
            // A zero length would loop forever. A frame that runs past the end stops the walk, and
            // its bytes then fall into the span before the final entry.
            if (frameLength <= 0 || offset + frameLength > audioEnd) {
                break;
            }
            offsets.add(offset);
            offset += frameLength;
        }
        offsets.add(audioEnd);
        return offsets;
    }

    /**
     * Sets the frame and byte counts of a Xing/Info VBR header to the trimmed audio. Its seek
     * table, which no longer fits, is replaced by an even one.
     *
     * @param xingFrame  the header frame, changed in place
     * @param frameCount the number of audio frames
     * @param byteCount  the bytes of the audio and the header frame
     */
    private void updateXingFrame(byte[] xingFrame, int frameCount, int byteCount) {
        int position = indexOf(xingFrame, "Xing".getBytes(StandardCharsets.US_ASCII));
        if (position < 0) {
            position = indexOf(xingFrame, "Info".getBytes(StandardCharsets.US_ASCII));
        }
        // Room is needed for the four-byte tag and the four-byte flags word.
        if (position < 0 || position + 8 > xingFrame.length) {
            return;
        }
        position += 4;
        // ByteBuffer is big-endian by default, which matches how the header stores these fields.
        int flags = ByteBuffer.wrap(xingFrame, position, 4).getInt();
        position += 4;
        // A field is present only when its flag is set, so the position moves only past the fields
        // that exist.
        if ((flags & XING_FRAMES_FLAG) != 0 && position + 4 <= xingFrame.length) {
            ByteBuffer.wrap(xingFrame, position, 4).putInt(frameCount);
            position += 4;
        }
        if ((flags & XING_BYTES_FLAG) != 0 && position + 4 <= xingFrame.length) {
            ByteBuffer.wrap(xingFrame, position, 4).putInt(byteCount);
            position += 4;
        }
        if ((flags & XING_TOC_FLAG) != 0 && position + XING_TOC_LENGTH <= xingFrame.length) {
            for (int i = 0; i < XING_TOC_LENGTH; i++) {
                // An even table: entry i is i * 256 / 100. For example, entry 50 is 128 and entry
                // 99 is 253.
                xingFrame[position + i] = (byte) (i * 256 / XING_TOC_LENGTH);
            }
        }
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        for (int i = 0; i + pattern.length <= data.length; i++) {
            // Compares ranges in place, with no copy per position.
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }

    private long readLengthInSeconds(File trimmedFile) {
        try {
            return new Mp3File(trimmedFile).getLengthInSeconds();
        } catch (IOException | InvalidDataException | UnsupportedTagException | RuntimeException e) {
            // All audio trimmed away: the copy has no frames left (or, without tags, no bytes).
            logger.warn("Cannot read the length of the trimmed copy " + trimmedFile, e);
            return 0;
        }
    }
}
