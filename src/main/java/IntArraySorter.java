/**
 * Sorts a range of an int array in place into ascending order, using a quicksort with three-way
 * partitioning. Ranges under 7 go to insertion sort. Larger ranges take the middle element as
 * pivot, refined by a median of three above 7 and by a median of three medians above 40. Elements
 * equal to the pivot are gathered at both ends, then swapped into the middle and left out of
 * further sorting. The left part is sorted by a recursive call and the right part by the next loop
 * pass.
 */
public final class IntArraySorter {

    private static void swap(int[] x, int a, int b) {
        int t = x[a];
        x[a] = x[b];
        x[b] = t;
    }

    /**
     * Returns the index of the median of three values; for 3, 9, 5 it returns c.
     */
    private static int  medianIndex(int[] x, int a, int b, int c) {
        if (x[a] < x[b]) {
            if (x[b] < x[c]) {
                return b;
            } else if (x[a] < x[c]) {
                return c;
            } else {
                return a;
            }
        } else {
            if (x[b] > x[c]) {
                return b;
            } else if (x[a] > x[c]) {
                return c;
            } else {
                return a;
            }
        }
    }

    private static void swapRanges(int[] x, int a, int b, int n) {
        for (int i = 0; i < n; i++, a++, b++) {
            swap(x, a, b);
        }
    }

    /**
     * Sorting a range of an integer array using quick sort
     *
     * @param offset the offset of the range
     * @param length the length of the range
     */
    static void sort(int[] x, int offset, int length) {
        while (true) {
            if (length < 7) {
                for (int i = offset; i < length + offset; i++) {
                    for (int j = i; j > offset && (x[j - 1] > x[j]); j--) {
                        swap(x, j, j - 1);
                    }
                }
                return;
            }

            int m = offset + (length >> 1);
            if (length > 7) {
                int i = offset;
                int n = offset + length - 1;
                if (length > 40) {
                    int k = length / 8;
                    i = medianIndex(x, i, i + k, i + (k << 1));
                    m = medianIndex(x, m - k, m, m + k);
                    n = medianIndex(x, n - (k << 1), n - k, n);
                }
                  m = medianIndex(x, i, m, n);
            }

            int v = x[m];
            int a = offset, b = a, c = offset + length - 1, d = c;
            // While this runs, [offset,a) and (d,end] hold pivot copies, [a,b) holds values below
            // the pivot and (c,d] values above it.
            while (true) {
                while (b <= c && x[b] <= v) {
                    if (x[b] == v) {
                        swap(x, a++, b);
                    }
                    b++;
                }
                while (c >= b && x[c] >= v) {
                    if (x[c] == v) {
                        swap(x, c, d--);
                    }
                    c--;
                }
                if (b > c) {
                    break;
                }
                swap(x, b++, c--);
            }

            // Swapping only the smaller of the two block lengths is enough to move each pivot
            // block beside the middle.
            int s, n = offset + length;
            s = Math.min(a - offset, b - a );
            swapRanges(x, offset, b - s, s);
            s = Math.min(d - c, n - d - 1);
            swapRanges(x, b, n - s, s);

            if ((s = b - a) > 1) {
                sort(x, offset, s);
            }
            // The right part continues in the loop instead of in another call.
            if ((s = d - c) > 1) {
                offset = n - s;
                length = s;
            } else {
                return;
            }
        }
    }
}
