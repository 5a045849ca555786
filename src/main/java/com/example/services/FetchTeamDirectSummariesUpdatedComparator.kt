/*
 * Orders TeamDirectSummary entries by updatedAt descending, so the most recently updated summary
 * comes first, via swapped arguments.
 */
package com.example.services

import com.example.models.TeamDirectSummary
import java.util.Comparator

class FetchTeamDirectSummariesUpdatedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as TeamDirectSummary).updatedAt, (a as TeamDirectSummary).updatedAt)
}
