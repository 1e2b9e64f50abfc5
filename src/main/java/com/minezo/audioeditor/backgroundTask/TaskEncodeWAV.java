package com.minezo.audioeditor.backgroundTask;

import android.util.Log;

import com.minezo.audioeditor.HomeActivity;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <h1>TaskEncodeWAV</h1>
 * Is an Asynchronous Android Task that writes the editor's audio
 * as a 16-bit PCM WAV file
 */

public class TaskEncodeWAV extends EncodeTask {

    public static String TAG = "ENCODER_WAV";

    // WAV is the retry format itself, so it never asks for another retry.
    public TaskEncodeWAV(HomeActivity homeActivity, File inputFile, File outputFile) {
        super(homeActivity, inputFile, outputFile, false);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try (DataInputStream in = openWav(mInputFile);
             OutputStream out = new FileOutputStream(mOutputFile)) {
            WavInfo info = readHeader(in);
            // The header is written anew with the checked data size, so an input whose size was
            // never patched comes out consistent.
            out.write(header(info.channels, info.sampleRate, info.dataSize));
            byte[] buffer = new byte[8192];
            long left = info.dataSize;
            int read;
            // Only the data chunk is copied; chunks after it are dropped.
            while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, read);
                left -= read;
            }
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "Encoding failed " + e);
            return -1;
        }
    }

    /**
     * Format of a 16-bit PCM WAV: channels, sample rate and the byte length of its data chunk.
     */
    public static class WavInfo {
        public int channels;
        public int sampleRate;
        public long dataSize;
    }

    static DataInputStream openWav(File wavFile) throws IOException {
        if (wavFile == null) throw new IOException("No input file");
        InputStream in = new BufferedInputStream(new FileInputStream(wavFile));
        return new DataInputStream(in);
    }

    /**
     * Reads the RIFF chunks up to the start of the data chunk, which is where the stream is left.
     * A data size of 0 or past the end of the file (a header that was never patched) is replaced
     * by what is left of the file.
     */
    public static WavInfo readHeader(DataInputStream in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        if (!"RIFF".equals(new String(id, "US-ASCII"))) throw new IOException("Not a RIFF file");
        // The RIFF size is not trusted and is skipped.
        in.readInt();
        in.readFully(id);
        if (!"WAVE".equals(new String(id, "US-ASCII"))) throw new IOException("Not a WAVE file");
        WavInfo info = null;
        while (true) {
            in.readFully(id);
            // WAV sizes are little-endian while DataInputStream reads big-endian; the mask reads
            // the size as unsigned 32 bits.
            long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
            String chunk = new String(id, "US-ASCII");
            if (chunk.equals("fmt ")) {
                int format = Short.reverseBytes(in.readShort());
                info = new WavInfo();
                info.channels = Short.reverseBytes(in.readShort());
                info.sampleRate = Integer.reverseBytes(in.readInt());
                // Byte rate and block align are skipped; both follow from the other fields.
                in.readInt();
                in.readShort();
                int bits = Short.reverseBytes(in.readShort());
                if (format != 1 || bits != 16 || info.channels < 1 || info.sampleRate < 1)
                    throw new IOException("Not 16-bit PCM");
                // A fmt chunk longer than 16 bytes has its extra bytes skipped.
                in.skipBytes((int) size - 16);
            } else if (chunk.equals("data")) {
                if (info == null) throw new IOException("No fmt chunk");
                // On this file stream, available() stands for the bytes left in the file.
                long available = in.available();
                info.dataSize = (size == 0 || size > available) ? available : size;
                // Cut to whole frames: 1003 bytes of stereo data become 1000.
                info.dataSize -= info.dataSize % (2 * info.channels);
                return info;
            } else {
                // Chunks are padded to an even length, so an odd size skips one extra byte.
                in.skipBytes((int) (size + (size & 1)));
            }
        }
    }

    /**
     * The 44-byte canonical header of a 16-bit PCM WAV.
     */
    static byte[] header(int channels, int sampleRate, long dataSize) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // 36 = 4 for WAVE + 8 + 16 for the fmt chunk + 8 for the data chunk header.
        header.put("RIFF".getBytes()).putInt((int) (dataSize + 36)).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        // Byte rate and block align: 44100 Hz stereo gives 176400 and 4.
        header.putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.put("data".getBytes()).putInt((int) dataSize);
        return header.array();
    }

}
