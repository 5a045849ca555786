/*
 * Orders TeamDirectSummary entries by updatedAt descending, so the most recently updated summary
 * comes first, via swapped arguments.
 */
package com.example.services

import com.example.models.TeamDirectSummary
import java.util.Comparator

class FetchTeamDirectSummariesUpdatedComparator : Comparator<TeamDirectSummary> {
    override fun compare(a: TeamDirectSummary, b: TeamDirectSummary): Int = compareValues(b.updatedAt, a.updatedAt)
}
