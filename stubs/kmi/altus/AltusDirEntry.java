package kmi.altus;

/**
 * One 22-byte entry of a directory listing packet:
 * <pre>
 * 0 name (12)   12 attributes: 0x10 directory, 0x20 archive (not yet sent) (1)   13 unused (1)
 * 14 time, s since 1980 (4)   18 size in bytes (4)
 * </pre>
 */
public class AltusDirEntry extends AltusBlock {
    public AltusDirEntry() {
        super(22);
    }

    public void setName(String name) {
        setStr(0, 12, name);
    }

    public void setDir(boolean dir) {
        set1(12, dir ? u1(12) | 0x10 : u1(12) & ~0x10);
    }

    public void setArchiveBit(boolean archive) {
        set1(12, archive ? u1(12) | 0x20 : u1(12) & ~0x20);
    }

    /** @param ms1970 the time in ms since 1970 */
    public void setCreationTime(long ms1970) {
        set4(14, toSec1980(ms1970));
    }

    /** @return the time in ms since 1970 */
    public long getCreationTime() {
        return toMs1970(u4(14));
    }

    public void setSize(long size) {
        set4(18, size);
    }
}
