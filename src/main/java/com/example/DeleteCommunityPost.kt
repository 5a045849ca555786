/*
 * Exposes deleteCommunityPost as a (String) -> Unit that forwards the post id unchanged.
 */
package com.example

import com.example.viewmodel.StreamViewModel

class DeleteCommunityPost(private val viewModel: StreamViewModel) : (String) -> Unit {
    override fun invoke(postId: String) {
        viewModel.deleteCommunityPost(postId)
    }
}
