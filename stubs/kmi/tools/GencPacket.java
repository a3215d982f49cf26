package kmi.tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A compressed packet of samples: a header ('G', the units letter, sample rate, two calibration
 * values, sample count), the first sample, then each following sample as its difference from the
 * one before in zigzag variable-length form (small differences take one byte).
 */
public class GencPacket {
    private final int _sps;
    private final float _calib1;
    private final float _calib2;
    private final String _units;

    public GencPacket(int sps, float calib1, float calib2, String units) {
        _sps = sps;
        _calib1 = calib1;
        _calib2 = calib2;
        _units = units;
    }

    /** @return the packet holding the samples */
    public byte[] makePacket(int[] samples) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(16 + samples.length * 2);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte('G');
            out.writeByte(_units.isEmpty() ? ' ' : _units.charAt(0));
            out.writeInt(_sps);
            out.writeFloat(_calib1);
            out.writeFloat(_calib2);
            out.writeInt(samples.length);
            long prev = 0;
            for (int i = 0; i < samples.length; i++) {
                if (i == 0) out.writeInt(samples[0]);
                else {
                    long d = (long)samples[i] - prev;
                    long z = (d << 1) ^ (d >> 63);
                    while ((z & ~0x7fL) != 0) {
                        out.writeByte((int)(z & 0x7f) | 0x80);
                        z >>>= 7;
                    }
                    out.writeByte((int)z);
                }
                prev = samples[i];
            }
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** The samples of a packet made by makePacket. */
    static int[] unpack(byte[] b) throws IOException {
        if (b.length < 18 || b[0] != 'G') throw new IOException("Not a sample packet");
        int n = ByteUtil.toInt4(b, 14);
        int[] samples = new int[n];
        int pos = 18;
        try {
            for (int i = 0; i < n; i++) {
                if (i == 0) {
                    samples[0] = ByteUtil.toInt4(b, pos);
                    pos += 4;
                    continue;
                }
                long z = 0;
                int shift = 0;
                int v;
                do {
                    v = b[pos++];
                    z |= (long)(v & 0x7f) << shift;
                    shift += 7;
                } while ((v & 0x80) != 0);
                samples[i] = (int)(samples[i - 1] + ((z >>> 1) ^ -(z & 1)));
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("Sample packet cut short");
        }
        return samples;
    }
}
