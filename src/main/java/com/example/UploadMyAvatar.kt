/*
 * Forwards a Context and a Uri to uploadMyAvatar, with the caller supplying the Context on each
 * call rather than at construction.
 */
package com.example

import android.content.Context
import android.net.Uri
import com.example.viewmodel.StreamViewModel

class UploadMyAvatar(private val viewModel: StreamViewModel) : (Context, Uri) -> Unit {
    override fun invoke(ctx: Context, uri: Uri) {
        viewModel.uploadMyAvatar(ctx, uri)
    }
}
