/*
 * Adapts the view model's saveCommunityPost to a function type taking a post and a completion
 * callback, both passed through unchanged.
 */
package com.example

import com.example.models.CommunityPostItem
import com.example.viewmodel.StreamViewModel

class SaveCommunityPost(private val viewModel: StreamViewModel) : (CommunityPostItem, () -> Unit) -> Unit {
    override fun invoke(post: CommunityPostItem, onDone: () -> Unit) {
        viewModel.saveCommunityPost(post, onDone)
    }
}
