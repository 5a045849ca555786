/*
 * Orders StaffGroupRoom entries by createdAt descending, newest first, because the compared
 * arguments are swapped.
 */
package com.example.services

import com.example.models.StaffGroupRoom
import java.util.Comparator

class FetchStaffGroupsCreatedComparator : Comparator<StaffGroupRoom> {
    override fun compare(a: StaffGroupRoom, b: StaffGroupRoom): Int = compareValues(b.createdAt, a.createdAt)
}
