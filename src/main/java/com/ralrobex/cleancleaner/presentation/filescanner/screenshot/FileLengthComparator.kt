/*
 * Orders files by byte length, smallest first. Elements must be File, or the cast throws.
 */
package com.ralrobex.cleancleaner.presentation.filescanner.screenshot

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

class FileLengthComparator<T>: Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as File).length(), (o2 as File).length())
    }
}
