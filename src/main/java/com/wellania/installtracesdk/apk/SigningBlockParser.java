/*
 * Locates the APK Signing Block in an open zip channel and splits it into its id-value pairs.
 * findSigningBlock first calls findCentralDirOffset, which scans the file's tail for the End of
 * Central Directory record. It then reads the 24-byte footer just before the central directory,
 * checks the magic and the size, and reads the whole block. parsePairs walks that block
 * afterwards. Every read goes through read, which uses positional channel reads, so the channel's
 * own position is never moved. Format problems surface as InstallTraceException and a file that
 * ends early as IOException.
 */
package com.wellania.installtracesdk.apk;

import com.wellania.installtracesdk.InstallTraceException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the APK Signing Block, which stands right before the zip's central directory:
 * uint64 size, id-value pairs, the same uint64 size, then the magic "APK Sig Block 42".
 */
public final class SigningBlockParser {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;
    private static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    /**
     * Returns the whole signing block (little-endian, array-backed) and its offset in the file.
     */
    public static Pair<ByteBuffer, Long> findSigningBlock(FileChannel channel)
            throws IOException, InstallTraceException {
        long centralDirOffset = findCentralDirOffset(channel);
        // The block needs its 8-byte leading size plus the 24-byte footer, so a central directory
        // that starts before offset 32 leaves no room for one.
        if (centralDirOffset < 8 + 24) {
            throw new InstallTraceException("APK too small for a signing block");
        }
        // Footer layout: bytes 0 to 7 repeat the block size and bytes 8 to 23 hold the magic.
        ByteBuffer footer = read(channel, centralDirOffset - 24, 24);
        if (!Arrays.equals(Arrays.copyOfRange(footer.array(), 8, 24), MAGIC)) {
            throw new InstallTraceException("No APK Signing Block before the central directory");
        }
        long size = footer.getLong(0);
        // The size counts everything after the leading size field, so it is at least the 24-byte
        // footer. The upper bound keeps size + 8 within an int for the allocation below.
        if (size < 24 || size > Integer.MAX_VALUE - 8) {
            throw new InstallTraceException("APK Signing Block size out of range: " + size);
        }
        // Example: a central directory at 1000 and a size of 200 put the block at 1000 - 200 - 8 =
        // 792, so it covers bytes 792 to 999.
        long offset = centralDirOffset - size - 8;
        if (offset < 0) {
            throw new InstallTraceException("APK Signing Block offset out of range: " + offset);
        }
        ByteBuffer block = read(channel, offset, (int) (size + 8));
        if (block.getLong(0) != size) {
            throw new InstallTraceException("APK Signing Block sizes in header and footer differ");
        }
        return new Pair<>(block, offset);
    }

    /**
     * Returns the id-value pairs of a block that findSigningBlock gave; each value is an
     * array-backed slice of the block.
     */
    public static Map<Integer, ByteBuffer> parsePairs(ByteBuffer block) throws InstallTraceException {
        // duplicate leaves the caller's block position and limit alone, and it comes back
        // big-endian, hence the explicit order here and again on each value.
        ByteBuffer pairs = block.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // Skipping the leading 8-byte size and stopping before the 24-byte footer leaves exactly
        // the pairs between position and limit.
        pairs.position(8);
        pairs.limit(block.capacity() - 24);
        Map<Integer, ByteBuffer> result = new LinkedHashMap<>();
        while (pairs.hasRemaining()) {
            if (pairs.remaining() < 8) {
                throw new InstallTraceException("Truncated id-value pair length");
            }
            long length = pairs.getLong();
            // The length covers the 4-byte id plus the value and must fit in what remains. A bad
            // length therefore throws instead of running into the footer.
            if (length < 4 || length > pairs.remaining()) {
                throw new InstallTraceException("Id-value pair length out of range: " + length);
            }
            int id = pairs.getInt();
            int valueLength = (int) (length - 4);
            // The slice starts at the value and does not move pairs, so the position is advanced
            // past the value by hand below.
            ByteBuffer value = pairs.slice();
            value.limit(valueLength);
            // A repeated id replaces the earlier value but keeps its original place in the map's
            // order.
            result.put(id, value.order(ByteOrder.LITTLE_ENDIAN));
            pairs.position(pairs.position() + valueLength);
        }
        return result;
    }

    /**
     * Finds the End of Central Directory record, searching back from the end over the comment of
     * at most 65535 bytes, and returns the central directory's offset that it holds.
     */
    private static long findCentralDirOffset(FileChannel channel) throws IOException, InstallTraceException {
        long fileSize = channel.size();
        if (fileSize < EOCD_MIN_SIZE) {
            throw new InstallTraceException("File too small for a zip");
        }
        // The record is 22 bytes plus a comment of at most 65535 bytes, so only the last 65557
        // bytes can hold it. Smaller files are read whole.
        int tailSize = (int) Math.min(fileSize, EOCD_MIN_SIZE + 0xffff);
        ByteBuffer tail = read(channel, fileSize - tailSize, tailSize);
        // Counting comment lengths up from 0 tests candidate positions from the end backward.
        // Requiring the comment-length field at offset 20 to match the bytes that follow rejects
        // signature bytes that merely appear inside a comment.
        for (int commentLength = 0; commentLength <= tailSize - EOCD_MIN_SIZE; commentLength++) {
            int eocd = tailSize - EOCD_MIN_SIZE - commentLength;
            if (tail.getInt(eocd) == EOCD_SIGNATURE && (tail.getShort(eocd + 20) & 0xffff) == commentLength) {
                // Offset 16 holds the central directory's start as an unsigned 32-bit value. The
                // mask keeps offsets above 2 GiB positive.
                return tail.getInt(eocd + 16) & 0xffffffffL;
            }
        }
        throw new InstallTraceException("No End of Central Directory record");
    }

    /**
     * A channel read may fill only part of the buffer, so this loops. Each read starts at position
     * plus the bytes already read, and the result comes back flipped, readable from offset 0.
     */
    private static ByteBuffer read(FileChannel channel, long position, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            // A negative count means the file ended before size bytes arrived.
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new IOException("Unexpected end of file");
            }
        }
        buffer.flip();
        return buffer;
    }
}
