/*
 * Routes a pending push payload into shell navigation once bootstrap is ready; two effects call
 * one helper, so whichever of readiness or a new payload comes last triggers it.
 */
package com.renmetor.bczh.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renmetor.bczh.analytics.PushLaunchNavigation
import com.renmetor.bczh.shell.ShellBootstrapState
import com.renmetor.bczh.shell.ShellViewModel

@Composable
fun LaunchNavigationEffect(shellViewModel: ShellViewModel) {
    val bootstrap by shellViewModel.bootstrap.collectAsStateWithLifecycle()
    // Restarts on each bootstrap change, catching payloads that arrived before Ready.
    LaunchedEffect(bootstrap) {
        if (bootstrap is ShellBootstrapState.Ready) {
            tryNavigateFromPush(shellViewModel)
        }
    }
    LaunchedEffect(Unit) {
        PushLaunchNavigation.pendingUpdates.collect {
            tryNavigateFromPush(shellViewModel)
        }
    }
}

// Consumes a pending push payload and navigates, but only once bootstrap is ready.
private suspend fun tryNavigateFromPush(model: ShellViewModel) {
    val ready = model.bootstrap.value as? ShellBootstrapState.Ready ?: return
    // Consumed only after the readiness check, so an early payload stays pending.
    val payload = PushLaunchNavigation.consume() ?: return
    model.navigateFromPushPayload(ready.config, payload)
}
