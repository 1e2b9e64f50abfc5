// Stand-in for the device's media parsers behind MediaMetadataRetriever and MediaPlayer: durations
// are measured from the file itself (WAV header, MP4 'mvhd' box, MP3 frames), opened by path or by
// FileDescriptor, and handed to Robolectric's ShadowMediaMetadataRetriever and ShadowMediaPlayer.
package com.minezo.audioeditor.device;

import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicLong;

final class MediaFiles {
    private static final AtomicLong sOpened = new AtomicLong();

    static void install() {
        DataSource.setFileDescriptorTransform(MediaFiles::registerDescriptor);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
            if (!file.isFile()) return null;
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                long duration = durationMs(in.getChannel(), 0);
                return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) duration, 0);
            } catch (IOException e) {
                return null;
            }
        });
    }

    /** Measures the opened file and registers what was found under a key of its own. */
    private static String registerDescriptor(FileDescriptor fd, long offset) {
        String key = "fd" + sOpened.incrementAndGet() + "@" + offset;
        long duration = -1;
        try {
            // A positional read through a second stream leaves the caller's file position alone.
            duration = durationMs(new FileInputStream(fd).getChannel(), offset);
        } catch (IOException ignored) {
        }
        if (duration >= 0) {
            // Only the duration key is filled in here, so the retriever gives null for any other
            // metadata key, such as title, artist or MIME type, which the device reads from the
            // file itself.
            ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(duration));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key),
                    new ShadowMediaPlayer.MediaInfo((int) duration, 0));
        } else {
            ShadowMediaPlayer.addException(DataSource.toDataSource(key), new IOException("Unsupported media"));
        }
        return key;
    }

    /** Duration in ms, or -1 when the format is not one this stand-in can measure. */
    static long durationMs(FileChannel in, long start) throws IOException {
        ByteBuffer head = read(in, start, 12);
        if (head.remaining() < 12) return -1;
        if (head.getInt(0) == 0x46464952 && head.getInt(8) == 0x45564157) return wavMs(in, start);
        if (head.getInt(4) == 0x70797466) return mp4Ms(in, start);
        // Any file that is neither WAV nor MP4 is walked as MP3, and a failed walk gives -1, so
        // formats the device plays, such as Ogg or FLAC, count as unsupported in this stub.
        return mp3Ms(in, start);
    }

    private static ByteBuffer read(FileChannel in, long pos, int size) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        while (buf.hasRemaining() && in.read(buf, pos + buf.position()) > 0) ;
        buf.flip();
        return buf;
    }

    private static long wavMs(FileChannel in, long start) throws IOException {
        long byteRate = 0;
        for (long pos = start + 12; pos + 8 <= in.size(); ) {
            ByteBuffer chunk = read(in, pos, 20);
            if (chunk.remaining() < 8) break;
            int id = chunk.getInt(0);
            long size = chunk.getInt(4) & 0xffffffffL;
            if (id == 0x20746d66 && chunk.remaining() >= 20) byteRate = chunk.getInt(16) & 0xffffffffL;
            if (id == 0x61746164) {
                if (byteRate == 0) return -1;
                long data = Math.min(size, in.size() - pos - 8);
                return data * 1000 / byteRate;
            }
            pos += 8 + size + (size & 1);
        }
        return -1;
    }

    private static long mp4Ms(FileChannel in, long start) throws IOException {
        long end = in.size();
        for (long pos = start; pos + 8 <= end; ) {
            ByteBuffer box = read(in, pos, 32).order(ByteOrder.BIG_ENDIAN);
            long size = box.getInt(0) & 0xffffffffL;
            int type = box.getInt(4);
            if (type == 0x6d6f6f76) { // moov: descend
                end = pos + size;
                pos += 8;
                continue;
            }
            if (type == 0x6d766864) { // mvhd
                boolean v1 = box.get(8) == 1;
                ByteBuffer b = read(in, pos + (v1 ? 28 : 20), 12).order(ByteOrder.BIG_ENDIAN);
                long scale = b.getInt(0) & 0xffffffffL;
                long length = v1 ? b.getLong(4) : b.getInt(4) & 0xffffffffL;
                return scale == 0 ? -1 : length * 1000 / scale;
            }
            if (size < 8) return -1;
            pos += size;
        }
        return -1;
    }

    private static final int[] MP3_KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MP3_KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] MP3_RATES = {44100, 48000, 32000};

    /** Layer III frames walked one by one, after an ID3v2 tag if any. */
    private static long mp3Ms(FileChannel in, long start) throws IOException {
        long pos = start;
        ByteBuffer id3 = read(in, pos, 10);
        if (id3.remaining() == 10 && id3.get(0) == 'I' && id3.get(1) == 'D' && id3.get(2) == '3') {
            pos += 10 + ((id3.get(6) & 0x7f) << 21 | (id3.get(7) & 0x7f) << 14 | (id3.get(8) & 0x7f) << 7 | id3.get(9) & 0x7f);
        }
        double seconds = 0;
        int frames = 0;
        while (true) {
            ByteBuffer h = read(in, pos, 4);
            if (h.remaining() < 4 || (h.get(0) & 0xff) != 0xff || (h.get(1) & 0xe6) != 0xe2) break;
            int version = (h.get(1) >> 3) & 3; // 3 = MPEG1, 2 = MPEG2, 0 = MPEG2.5
            int bitrateIndex = (h.get(2) >> 4) & 15, rateIndex = (h.get(2) >> 2) & 3;
            if (version == 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) break;
            int rate = MP3_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int kbps = (version == 3 ? MP3_KBPS_V1 : MP3_KBPS_V2)[bitrateIndex];
            int samples = version == 3 ? 1152 : 576;
            pos += samples / 8 * kbps * 1000 / rate + ((h.get(2) >> 1) & 1);
            seconds += (double) samples / rate;
            frames++;
        }
        return frames == 0 ? -1 : (long) (seconds * 1000);
    }

    private MediaFiles() {
    }
}
