package com.zalnoren.mgui.utils.filechooser.impl;

import com.zalnoren.mgui.utils.filechooser.FileInfo;
import com.zalnoren.mgui.utils.filechooser.FileObject;
import com.zalnoren.mgui.utils.filechooser.FileSorter;

/**
 * Default file sorter.
 */
public class FileSorterImpl implements FileSorter {
    /** Sort direction. */
    boolean sortAscending = true;

    /** Internal storage for passing data to the comparator. */
    int[] indexes;

    /** Sort column. */
    int column = 0;

    /**
     * Sets the ascending or descending order of sorting
     * @param asc sort ascending
     */
    public void setSortingAscending(final boolean asc) {
        this.sortAscending = asc;
    }

    /**
     * Checks wheteher the sorting is ascending
     * @return the state
     */
    public boolean isSortingAscending() {
        return sortAscending;
    }

    /**
     * Sorts the directory info.
     * @param info - the description of all files
     * @param col - the name column
     */
    public void sort(final FileInfo[] info, final int col) {
        this.column = col;

        // info is rewritten in place below, so the original order is kept in clone for reading.
        FileInfo[] clone = new FileInfo[info.length];
        System.arraycopy(info, 0, clone, 0, info.length);

        reallocateIndexes(info);
        // Only indexes is permuted, and info stays untouched until the sort is done, so indexes[k]
        // always names a row of the original array. An empty array gives last = -1 and returns at
        // once.
        quickSortData(0, indexes.length - 1, info);

        // now get the sorted result
        for (int i = 0; i < info.length; i++) {
            // This applies the permutation. With indexes {2, 0, 1}, info becomes {clone[2],
            // clone[0], clone[1]}.
            info[i] = clone[indexes[i]];
        }
    }

    /**
     * Sorts the directory info by the name as column.
     * @param info - the description of all files
     */
    public void sort(final FileInfo[] info) {
        sort(info, 0);
    }

    /**
     * Quick sort for a set of data, represented as array of rows.
     * The data is available through this array.
     * @param first index of the first row to compare
     * @param last index of the last row to compare
     * @param info - the description of all files
     */
    protected void quickSortData(final int first, final int last, final FileInfo[] info) {
        int lo = first;
        int hi = last;

        if (first >= last) {
            return;
        }

        // mid holds a row number, not a position, so later swaps in indexes cannot change the
        // pivot value compared against.
        int mid = indexes[(first + last) / 2];

        // Partition step: the lo < last and hi > first guards keep both scans inside the range
        // even when no element stops them. The loop ends with hi < lo.
        while (lo <= hi) {
            // search the leftmost element that is not lesser than the midpoint
            while ((lo < last) && (compare(indexes[lo], mid, info) < 0)) {
                lo++;
            }

            // search the rightmost element that is not greater than the midpoint
            while ((hi > first) && (compare(indexes[hi], mid, info) > 0)) {
                hi--;
            }

            // Rows equal to the pivot are swapped too, which keeps both scans moving through runs
            // of equal names.
            if (lo <= hi) {
                swapElements(lo, hi);
                lo++;
                hi--;
            }
        }

        // leftmost sublist
        if (first < hi) {
            quickSortData(first, hi, info);
        }

        // rightmost sublist
        if (lo < last) {
            quickSortData(lo, last, info);
        }
    }

    /**
     * Swaps two rows in the current sort order.
     * @param index1 row 1 to swap
     * @param index2 row 2 to swap
     */
    private void swapElements(final int index1, final int index2) {
        // swap both rows
        int temp = indexes[index1];

        indexes[index1] = indexes[index2];
        indexes[index2] = temp;
    }

    /**
     * Compares the contents of the specified files.
     * In ascending order the directories are sorted at top.
     * @param row1 row index of first element
     * @param row2 row index of second element
     * @param info - all the files
     * @return a negative, zero or positive value if the first file is lesser, equal or greater than the second
     */
    public int compareFiles(final int row1, final int row2, final FileInfo[] info) {
        // The kind of entry ranks first, and names only break ties within the same kind. The
        // result is built for descending order and negated for ascending. Ascending therefore puts
        // directories first with names A to Z, and descending reverses both.
        final boolean dir1 = info[row1].isDirectory;
        final boolean dir2 = info[row2].isDirectory;
        int result;

        if (dir1 && !dir2) {
            result = 1;
        } else if (!dir1 && dir2) {
            result = -1;
        } else {
            result = -compareIgnoreCase(info[row1].name, info[row2].name);
        }

        return sortAscending ? -result : result;
    }

    /**
     * Compares the contents of the specified files.
     * In ascending order the directories are sorted at top.
     * @param file1 index of first element
     * @param file2 index of second element
     * @param info - all the files
     * @return a negative, zero or positive value if the first file is lesser, equal or greater than the second
     */
    public int compare(final int file1, final int file2, final FileInfo[] info) {
        return compareFiles(file1, file2, info);
    }

    /**
     * Compare two strings ignoring the case distinction
     * @param one - first string
     * @param two - second string
     * @return a negative integer, zero, or a positive integer as this string
     *         is less than, equal to, or greater than the specified string
     */
    public int compareIgnoreCase(final String one, final String two) {
        int n = one.length();
        int m = two.length();
        int i;
        int j;

        for (i = 0, j = 0; (i < n) && (j < m); i++, j++) {
            char c1 = one.charAt(i);
            char c2 = two.charAt(j);

            // Characters match if they are equal directly, after upper-casing, or after upper-
            // then lower-casing. The last step covers letters whose upper-case forms differ but
            // whose lower-case forms agree.
            if ((c1 != c2) && (Character.toUpperCase(c1) != Character.toUpperCase(c2)) &&
                    (Character.toLowerCase(Character.toUpperCase(c1)) !=
                         Character.toLowerCase(Character.toUpperCase(c2)))) {
                // The difference of the folded characters decides the order. i and j always
                // advance together.
                return Character.toLowerCase(Character.toUpperCase(c1)) -
                    Character.toLowerCase(Character.toUpperCase(c2));
            }
        }

        // When one string is a prefix of the other, the shorter sorts first: "ab" against "ABC"
        // gives -1. Strings matching over equal length give 0.
        return n - m;
    }

    /**
     * Allocates the storage array for indexing
     * @param info - name array for the files
     */
    public void reallocateIndexes(final FileInfo[] info) {
        int size = info.length;

        // A fresh identity permutation is built for every sort, sized to the array. sort must call
        // this before quickSortData.
        indexes = new int[size];

        for (int i = 0; i < size; i++) {
            indexes[i] = i;
        }
    }

    /**
     * @see com.zalnoren.mgui.utils.filechooser.FileSorter#sort(com.zalnoren.mgui.utils.filechooser.FileObject[])
     */
    public void sort(final FileObject[] info) {
    }

    /**
     * @see com.zalnoren.mgui.utils.filechooser.FileSorter#sort(com.zalnoren.mgui.utils.filechooser.FileObject[],
     *      int)
     */
    public void sort(final FileObject[] info, final int col) {
    }
}
