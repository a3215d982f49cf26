package kmi.tools;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The samples of a data file, read by index. Up to maxInMemory samples are held in memory; a
 * longer array is kept in a temporary file in the KMI temp folder until cleanup().
 */
public class FileBasedTempDataArray {
    private int[] _mem;
    private File _spillFile;
    private RandomAccessFile _spill;
    private final int _count;

    /**
     * Reads the first nSamples samples of the file.
     * @param segmentRecords true when the file holds records of [int32 length][clock byte]
     *        [GencPacket bytes]; false for plain big-endian int32 samples
     */
    public FileBasedTempDataArray(String fileName, int maxInMemory, int nSamples, boolean segmentRecords) throws IOException {
        _count = Math.max(nSamples, 0);
        if (_count > maxInMemory) {
            _spillFile = File.createTempFile("tda", ".tmp", new File(FileUtil.getKMITempDir()));
            _spill = new RandomAccessFile(_spillFile, "rw");
        }
        else _mem = new int[_count];
        int n = 0;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)))) {
            while (n < _count) {
                int[] samples;
                if (segmentRecords) {
                    byte[] packet = new byte[in.readInt()];
                    in.readByte();
                    in.readFully(packet);
                    samples = GencPacket.unpack(packet);
                }
                else samples = new int[] {in.readInt()};
                for (int i = 0; i < samples.length && n < _count; i++, n++) {
                    if (_mem != null) _mem[n] = samples[i];
                    else _spill.writeInt(samples[i]);
                }
            }
        }
        catch (EOFException e) {
            // fewer samples than asked for: the rest read as 0
        }
    }

    /** @return sample i, or 0 past the end of the data */
    public int get(int i) {
        if (_mem != null) return i >= 0 && i < _mem.length ? _mem[i] : 0;
        try {
            if (i < 0 || 4L * i + 4 > _spill.length()) return 0;
            _spill.seek(4L * i);
            return _spill.readInt();
        }
        catch (IOException e) {
            return 0;
        }
    }

    /** Deletes the temporary file, if any. */
    public void cleanup() {
        try {
            if (_spill != null) _spill.close();
        }
        catch (IOException e) {
            // closed already
        }
        if (_spillFile != null) _spillFile.delete();
        _spill = null;
        _mem = new int[0];
    }
}
