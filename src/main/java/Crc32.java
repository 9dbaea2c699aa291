public final class Crc32 {
    int checksum = 0;

    /**
     * Shared by all instances and built on first construction.
     */
    private static int[] crcTable = null;

    // CRC-32 generator
    // Generate an array of 256 ints
    private static int[] makeCrcTable() {
        // Reflected form of the standard CRC-32 polynomial used by zip files.
        final int generator = 0xEDB88320;
        final int chunkSize = 8; // Process 8 bits at a time (one byte).

        final int arrayLength = 256;
        int[] table = new int[arrayLength];
        int i, j, k;

        for (i = 0; i < arrayLength; i++) {
            j = i; // Save the iteration value

            k = chunkSize; // Counter for processing the chunk
            while (--k >= 0) {
                if ((j & 1) != 0) {
                    j = generator ^ (j >>> 1); // Standard CRC algoritm
                } else {
                    j >>>= 1; // Shift one bit right
                }
            }
            table[i] = j;
        }
        return table;
    }

    public Crc32() {
        if (crcTable == null) { // Initialize the table
            crcTable = makeCrcTable();
        }
    }

    // Update the CRC value
    public final void update(byte[] buf, int off, int len) {
        // checksum is kept uninverted, so update can run on consecutive pieces. Starting from 0
        // gives the all-ones initial register.
        int c = ~checksum;
        while (--len >= 0) {
            // The 0xff mask cuts off the byte's sign extension.
            c = crcTable[(c ^ buf[off++]) & 0xff] ^ (c >>> 8);
        }
        checksum = ~c;
    }
}
