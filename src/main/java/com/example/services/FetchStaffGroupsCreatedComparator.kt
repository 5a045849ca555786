/*
 * Orders StaffGroupRoom entries by createdAt descending, newest first, because the compared
 * arguments are swapped.
 */
package com.example.services

import com.example.models.StaffGroupRoom
import java.util.Comparator

class FetchStaffGroupsCreatedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as StaffGroupRoom).createdAt, (a as StaffGroupRoom).createdAt)
}
