/**
 * The GBK to Unicode table read from the resource /chen/GBK by JarEntry.decode on first use.
 */
final class GbkTable {
    /**
     * Stays null until the table is first read.
     */
    static byte[] table;
}
