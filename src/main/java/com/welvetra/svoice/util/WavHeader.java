/*
 * Holds the fields of a 44-byte RIFF/WAVE header and serializes them in the order the format
 * defines: RIFF id and size, the WAVE id, the fmt chunk, then the data chunk id and size.
 * toByteArray writes the public fields exactly as the caller set them; nothing is computed or
 * checked here, so sizes and rates must be filled in first. Multi-byte values go out little-endian
 * through writeShort and writeInt.
 */
package com.welvetra.svoice.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * wav头文件
 */
public class WavHeader {
    public final char[] riffId = new char[]{'R', 'I', 'F', 'F'};//标志
    public char[] waveId = new char[]{'W', 'A', 'V', 'E'};//类型
    public char[] fmtId = new char[]{'f', 'm', 't', ' '};//标志
    public char[] dataId = new char[]{'d', 'a', 't', 'a'};//标志

    /** 以下属性字段会被写入文件 */
    /** 文件字节数 */
    @SuppressWarnings("all")
    public int riffSize;
    /** 格式块中块的大小 */
    @SuppressWarnings("all")
    public int fmtSize;
    /** 格式码 */
    public short audioFormat;
    /** 声道数 */
    public short numChannels;
    /** 采样率 */
    public int sampleRate;
    /** 音频数据传送速率，采样率*声道数*采样字节数 */
    public int byteRate;
    /** 数据块对齐单位，每个样本的字节数，单位字节 */
    public short blockAlign;
    /** 每个样本的数据位数 */
    public short bitsPerSample;
    /** 数据块大小 */
    public int dataSize;

    private void writeShort(ByteArrayOutputStream os, int b) throws IOException {
        byte[] bytes = new byte[2];
        // Low byte first: for 0x1234, bytes[0] is 0x34 and bytes[1] is 0x12, and only the low 16
        // bits of b are used.
        bytes[1] = (byte) ((b << 16) >> 24);
        bytes[0] = (byte) ((b << 24) >> 24);
        os.write(bytes);
    }

    private void writeInt(ByteArrayOutputStream os, int b) throws IOException {
        byte[] bytes = new byte[4];
        // Little-endian order, so 0x12345678 is written as 78 56 34 12.
        bytes[3] = (byte) (b >> 24);
        bytes[2] = (byte) ((b << 8) >> 24);
        bytes[1] = (byte) ((b << 16) >> 24);
        bytes[0] = (byte) ((b << 24) >> 24);
        os.write(bytes);
    }

    private void writeChars(ByteArrayOutputStream os, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            // Only the low 8 bits of each char are written, one byte per char.
            os.write(chars[i]);
        }
    }

    /**
     * The fixed order gives fixed offsets: riffSize at 4, fmtSize at 16, audioFormat at 20,
     * sampleRate at 24, byteRate at 28, bitsPerSample at 34 and dataSize at 40, ending at 44
     * bytes.
     */
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        writeChars(os, riffId);
        writeInt(os, riffSize);
        writeChars(os, waveId);
        writeChars(os, fmtId);
        writeInt(os, fmtSize);
        writeShort(os, audioFormat);
        writeShort(os, numChannels);
        writeInt(os, sampleRate);
        writeInt(os, byteRate);
        writeShort(os, blockAlign);
        writeShort(os, bitsPerSample);
        writeChars(os, dataId);
        writeInt(os, dataSize);
        os.flush();
        byte[] data = os.toByteArray();
        os.close();
        return data;
    }
}
