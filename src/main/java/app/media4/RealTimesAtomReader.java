package app.media4;

import logging.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Reads box-style atoms: a 4-byte big-endian size, a 4-byte type, and an optional 64-bit size.
 */
public class RealTimesAtomReader {
    private DataInputStream input;

    private String atomType;
    private long   atomSize;
    private byte[] atomData;

    private Set<String> knownTypes;

    public RealTimesAtomReader(InputStream refIn, Set<String> types) {
        input = new DataInputStream(refIn);

        knownTypes = types;
    }

    private boolean isKnownType(String type) {
        return knownTypes.contains(type);
    }

    private String readAtomType() throws IOException {
        byte[] type = new byte[4];

        input.read(type);

        // Decodes the type bytes with the platform default charset.
        return new String(type);
    }

    private long readAtomSize() throws IOException {
         // The mask reads the size as unsigned. For example, 0x80000000 gives 2147483648, not a
         // negative value.
         return input.readInt() & 0xFFFFFFFFL;
    }

    private boolean skipAtomData() {
        try {
            input.skip(atomSize);
        } catch (IOException e) {
            Logger.error("RP-RealTimes", e.getMessage(), e);

            return false;
        }

        return true;
    }

    public String getAtomType() {
        return atomType;
    }

    /**
     * Unread bodies of unknown types are skipped, but bodies of known types are not. The caller
     * must read a known atom's data before calling this, or the next header comes from body bytes.
     * atomSize excludes the header: size 24 gives a 16-byte body, and size 1 means a 64-bit size
     * with a 16-byte header. Size 0 ends iteration unless the type is known.
     */
    public boolean nextAtom() {
        try {
            if (atomType != null && !isKnownType(atomType)) {
                if (atomData == null)
                    skipAtomData();
            }

            if (atomType == null || isKnownType(atomType) || atomSize != 0) {
                long size = readAtomSize();
                String type = readAtomType();

                atomType = type;

                if (size == 0)
                    atomSize = 0;
                else
                if (size == 1)
                    atomSize = input.readLong() - 16;
                else
                    atomSize = size - 8;

                atomData = null;

                return true;
            }
        } catch (IOException e) {
            Logger.error("RP-RealTimes", e.getMessage(), e);
        }

        return false;
    }

    /**
     * The result is cached, so repeated calls return the same array. Bodies over 16 MiB, or
     * negative after a 64-bit size below 16, return null.
     */
    public byte[] readAtomData() {
        if (atomData != null)
            return atomData;

        try {
            if (atomSize < 0 || atomSize > 16*1024*1024)
                return null;

            int size = (int)(atomSize);

            atomData = new byte[size];

            input.read(atomData);

            return atomData;
        } catch (IOException e) {
            Logger.error("RP-RealTimes", e.getMessage(), e);
        }

        return null;
    }}
