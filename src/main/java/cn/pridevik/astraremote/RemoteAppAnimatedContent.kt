/*
 * Shows or hides the composer with an animation driven by displayComposer, passing every argument
 * unchanged to RemoteAppDisplayContent. On show it fades in and expands upward from the bottom
 * edge, both with AppMotion.tween(220). On hide it fades out with tween(140) while shrinking
 * toward the bottom with tween(220).
 */
package cn.pridevik.astraremote

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment

@Composable
internal fun RemoteAppAnimatedContent(
    displayComposer: Boolean,
    input: String,
    images: List<ComposerImage>,
    imageLoading: Boolean,
    drafts: MutableState<ComposerDrafts>,
    draftKey: String,
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    submit: () -> Unit,
    state: State<RemoteState>,
    repo: RemoteRepository,
    imagePickerTarget: MutableState<String>,
    modelMenu: MutableState<Boolean>
) {
    // The exit fade is shorter (140) than the shrink (220), so the content has faded before the
    // space it held finishes collapsing.
    AnimatedVisibility(
        visible = displayComposer,
        enter = fadeIn(
            animationSpec = AppMotion.tween(
                220
            )
        ).plus(
            expandVertically(
                animationSpec = AppMotion.tween(
                    220
                ),
                expandFrom = Alignment.Bottom
            )
        ),
        exit = fadeOut(
            animationSpec = AppMotion.tween(
                140
            )
        ).plus(
            shrinkVertically(
                animationSpec = AppMotion.tween(
                    220
                ),
                shrinkTowards = Alignment.Bottom
            )
        )
    ) {
        // displayComposer is forwarded as well, so the inner content still receives false while
        // the exit animation keeps it on screen.
        RemoteAppDisplayContent(
            displayComposer = displayComposer,
            input = input,
            images = images,
            imageLoading = imageLoading,
            drafts = drafts,
            draftKey = draftKey,
            imagePicker = imagePicker,
            submit = submit,
            state = state,
            repo = repo,
            imagePickerTarget = imagePickerTarget,
            modelMenu = modelMenu
        )
    }
}
