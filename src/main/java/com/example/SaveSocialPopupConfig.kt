/*
 * Adapts saveSocialPopupConfig to a function type taking a config and a completion callback, both
 * forwarded unchanged to the view model.
 */
package com.example

import com.example.models.SocialPopupConfig
import com.example.viewmodel.StreamViewModel

class SaveSocialPopupConfig(private val viewModel: StreamViewModel) : (SocialPopupConfig, () -> Unit) -> Unit {
    override fun invoke(config: SocialPopupConfig, onDone: () -> Unit) {
        viewModel.saveSocialPopupConfig(config, onDone)
    }
}
