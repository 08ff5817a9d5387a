/*
 * Pulls the key frame timing and sizes out of the first video track of an MP4-style file.
 * VideoCurationAtomReader walks the atom tree through the moov, trak, mdia, minf and stbl
 * containers, while the constructor hands each relevant atom's payload to a parser. The track's
 * timescale, time deltas, sync sample numbers and sample sizes land in fields, and
 * computeSampleTimes joins them into per-key-frame results once parsing ends. Failures are logged
 * and leave a field null or the sync count at -1, after which getKeyFrameSizes and getSampleTimes
 * return null rather than partial data.
 */
package app.media4;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class VideoCurationTrackReader {
    /**
     * Key frame count from stss. A value of -1 means not yet read or invalidated, and the getters
     * treat any value of zero or less as no data.
     */
    private int syncSampleCount = -1;
    private int[] syncSampleNumbers;
    private int[] sampleSizes;
    /**
     * Timescale of the video track, copied from the mdhd that precedes its video handler; only the
     * first video track sets it.
     */
    private int videoTimescale = -1;
    private int mediaTimescale = -1;
    private int[][] sampleDeltas;
    private long[] sampleTimesMs;
    private int[] keyFrameSizes;

    public VideoCurationTrackReader(InputStream inputStream) {
        Set<String> containerTypes = new HashSet<>();
        containerTypes.add("moov");
        containerTypes.add("trak");
        containerTypes.add("mdia");
        containerTypes.add("minf");
        containerTypes.add("stbl");

        VideoCurationAtomReader reader = new VideoCurationAtomReader(inputStream, containerTypes);
        boolean hasVideo = false;
        while(reader.nextAtom()) {
            String atomType = reader.getAtomType();
            if("mdhd".equals(atomType)){
                // mdhd precedes hdlr inside an mdia box, so mediaTimescale already belongs to the
                // track whose handler is checked next.
                mediaTimescale = readTimescale(reader.readAtomData());
                continue;
            } else if("hdlr".equals(atomType)) {
                hasVideo = "vide".equals(readHandlerType(reader.readAtomData()));
                if(hasVideo && videoTimescale == -1) {
                    videoTimescale = mediaTimescale;
                }
                continue;
            } else if("stts".equals(atomType) && hasVideo) {
                parseSampleDeltas(reader.readAtomData());
                continue;
            } else if("stss".equals(atomType) && hasVideo) {
                parseSyncSamples(reader.readAtomData());
                continue;
            }
            else if("stsz".equals(atomType) && hasVideo) {
                parseSampleSizes(reader.readAtomData());
                continue;
            }
            else if("stz2".equals(atomType) && hasVideo) {
                parseCompactSampleSizes(reader.readAtomData());
                continue;
            }

            // Stopping early avoids walking the rest of the file once the video track's tables are
            // in; this runs only for atoms not matched above.
            if(syncSampleNumbers != null && syncSampleCount >= 0 && sampleSizes != null
                && videoTimescale >= 0 && sampleDeltas != null) {
                break;
            }
        }
        computeSampleTimes();
    }

    private void parseSampleDeltas(byte[] data) {
        try(DataInputStream is = new DataInputStream(new ByteArrayInputStream(data))) {
            is.skip(4);
            int sampleDeltaCount = is.readInt();
            // A cap of one million entries bounds the allocation, and clearing syncSampleCount
            // also makes computeSampleTimes and the getters give up.
            if(sampleDeltaCount > 1000000) {
                sampleDeltas = null;
                syncSampleCount = -1;
                return;
            }
            sampleDeltas = new int[sampleDeltaCount][2];
            for(int i = 0; i < sampleDeltaCount; i++) {
                sampleDeltas[i][0] = is.readInt();
                sampleDeltas[i][1] = is.readInt();
            }
        } catch (Exception e) {
            logging.Logger.error("RP-VideoCuration", e.getMessage(), e);
            sampleDeltas = null;
            syncSampleCount = -1;
        }
    }

    private String readHandlerType(byte[] data) {
        if (data != null) {
            try {
                // Four bytes of version and flags and four of pre-defined data come before the
                // four-character handler type, which is decoded with the platform default charset.
                return new String(data, 8, 4);
            } catch (Exception e) {
                logging.Logger.error("RP-VideoCuration", e.getMessage(), e);
            }
        }
        return null;
    }

    private void computeSampleTimes() {
        if (syncSampleNumbers == null || syncSampleCount < 0 || sampleSizes == null
            || videoTimescale <= 0 || sampleDeltas == null
            || syncSampleCount > syncSampleNumbers.length) {
            return;
        }
        int sampleCount = sampleSizes.length;
        // times is indexed like sampleSizes, so times[n] is the decode time of sample n counted
        // from 1; times[0] and times[1] stay zero.
        long[] times = new long[sampleCount];
        // Each stts entry adds its delta once per remaining count before moving on. Entries (2,
        // 512) then (1, 1024) give samples 1 to 4 the times 0, 512, 1024 and 2048. The counts in
        // sampleDeltas are used up here, so this must run only once.
        for (int i = 2, deltaIndex = 0; i < sampleCount && deltaIndex < sampleDeltas.length; i++) {
            times[i] = times[i-1] + sampleDeltas[deltaIndex][1];
            sampleDeltas[deltaIndex][0]--;
            if(sampleDeltas[deltaIndex][0] == 0) {
                deltaIndex++;
            }
        }

        this.sampleTimesMs = new long[syncSampleCount];
        keyFrameSizes = new int[syncSampleCount];
        for(int i = 0; i < syncSampleCount; i++) {
            // Sync sample numbers count from 1; one outside the table sets syncSampleCount to -1
            // and abandons the result.
            if (syncSampleNumbers[i] < 0 || syncSampleNumbers[i] >= sampleCount) {
                syncSampleCount = -1;
                return;
            }
            // Multiplying by 1000 before dividing keeps precision; at timescale 1000 the times are
            // already in milliseconds, so 2048 stays 2048.
            this.sampleTimesMs[i] = (times[syncSampleNumbers[i]] * 1000) / videoTimescale;
            keyFrameSizes[i] = sampleSizes[syncSampleNumbers[i]];
        }
    }

    // parse stsz atom fields to get actual sample sizes
    private void parseSampleSizes(byte[] data) {
        try(DataInputStream is = new DataInputStream(new ByteArrayInputStream(data))) {
            is.skip(4); // version and flags
            int sampleSize = is.readInt();
            int sampleCount = is.readInt();
            if(sampleCount > 1000000) {
                sampleSizes = null;
                return;
            }
            sampleSizes = new int[sampleCount + 1]; //sizes are 1, indexed. This is intentional
            for(int i = 1; i <= sampleCount; i++) {
                // When the header size is nonzero, all samples share it and the payload has no
                // per-sample table.
                sampleSizes[i] = sampleSize == 0 ? is.readInt() : sampleSize;
            }
        } catch (Exception e) {
            logging.Logger.error("RP-VideoCuration", e.getMessage(), e);
            sampleSizes = null;
        }
    }

    // parse stz2 atom fields to get actual sample sizes
    private void parseCompactSampleSizes(byte[] data) {
        try(DataInputStream is = new DataInputStream(new ByteArrayInputStream(data))) {
            is.skip(4); // version and flags
            is.skip(3); // reserved
            int fieldSize = is.read();
            int sampleCount = is.readInt();

            int sizesCount = sampleCount;
            if(sampleCount > 1000000) {
                sampleSizes = null;
                return;
            }
            sampleSizes = new int[sizesCount + 1]; //sizes are 1, indexed. This is intentional
            for(int i = 1; i <= sampleCount; i++) {
                if(fieldSize == 4) {
                    // 4-bit sizes come two to a byte, so a byte is read only on odd i. Its high
                    // nibble is sample i and its low nibble is sample i + 1, which is skipped when
                    // i is the last sample; a byte 0x5C gives 5 and 12.
                    if(i % 2 == 1) {
                        int value = is.read();
                        sampleSizes[i] = (value >> 4) & 0xF;
                        if(i < sampleCount) {
                            sampleSizes[i+1] = value & 0xF;
                        }
                    }
                } else if (fieldSize == 8) {
                    sampleSizes[i] = is.read();
                } else if (fieldSize == 16) {
                    sampleSizes[i] = is.readShort() & 0x0000FFFF;
                }
            }
        } catch (Exception e) {
            logging.Logger.error("RP-VideoCuration", e.getMessage(), e);
            sampleSizes = null;
        }
    }


    /**
     * mdhd atom fields:
     *     int[1] version, flags
     *     version 0: int[1] creation time, int[1] modification time
     *     version 1: long[1] creation time, long[1] modification time
     *     int[1] timescale
     *     ....
     * @param data mdhd atom bytes
     * @return timescale
     */
    private int readTimescale(byte[] data) {
        try(DataInputStream is = new DataInputStream(new ByteArrayInputStream(data))) {
            // The unsigned shift leaves just the version byte; versions other than 0 and 1 skip no
            // time fields.
            int version = is.readInt() >>> 24;
            if(version == 0) {
                is.skip(8); // creation time and modification time both int[1]
            } else if(version == 1) {
                is.skip(16); // creation time and modification time both long[1]
            }
            return is.readInt();
        } catch (Exception e) {
            logging.Logger.error("RP-VideoCuration", e.getMessage(), e);
        }
        return -1;
    }

    private void parseSyncSamples(byte[] data) {
        try(DataInputStream is = new DataInputStream(new ByteArrayInputStream(data))) {
            is.skip(4); // version and flags
            syncSampleCount = is.readInt();
            // An oversized count leaves zero key frames and no numbers.
            if(syncSampleCount > 1000000) {
                syncSampleCount = 0;
                syncSampleNumbers = null;
                return;
            }
            syncSampleNumbers = new int[syncSampleCount];
            for(int i = 0; i < syncSampleCount; i++) {
                syncSampleNumbers[i] = is.readInt();
            }
        } catch (Exception e) {
            logging.Logger.error("RP-VideoCuration", e.getMessage(), e);
            syncSampleNumbers = null;
        }
    }

    public int[] getKeyFrameSizes(){
        if(syncSampleCount <= 0 || keyFrameSizes == null) {
            return null;
        }
        return Arrays.copyOf(keyFrameSizes, syncSampleCount);
    }

    public long[] getSampleTimes() {
        if(syncSampleCount <= 0 || sampleTimesMs == null) {
            return null;
        }
        return Arrays.copyOf(sampleTimesMs, syncSampleCount);

    }
}
