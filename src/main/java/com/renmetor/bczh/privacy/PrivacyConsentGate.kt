/*
 * Gates the app's content behind a consent dialog that the user cannot close by pressing back or
 * tapping outside it. PrivacyConsentGate reads the stored agreement once, shows the dialog until
 * the user agrees, and then composes the wrapped content and reports the grant.
 * PrivacyConsentDialogContent draws the agreement text with links and the agree and decline
 * buttons, and shows a second notice dialog when the user declines. LegalAgreementHintText builds
 * the link sentence from tagged spans and maps a tap offset back to the matching handler.
 */
package com.renmetor.bczh.privacy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renmetor.bczh.web.ExternalBrowser

/**
 * Composes `content` only after consent, either stored earlier or given in this dialog, and runs
 * `onGranted` once the gated content is first reached.
 */
@Composable
fun PrivacyConsentGate(
    onGranted: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // `remember` reads the stored answer once per composition instance. Later changes are tracked
    // only through this flag, which `onAgree` sets to true.
    var consented by remember { mutableStateOf(PrivacyConsentStore.hasAgreed(context)) }
    // Controls the notice dialog. It is set by declining or by a dismiss request, and cleared by
    // that dialog's own dismiss handlers.
    var showExitHint by remember { mutableStateOf(false) }
    if (!consented) {
        // Back press and outside taps are turned off, so the dialog can only be left through its
        // buttons. Any dismiss request that still arrives shows the notice instead of closing the
        // dialog.
        Dialog(
            onDismissRequest = { showExitHint = true },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
        ) {
            PrivacyConsentDialogContent(
                showExitHint = showExitHint,
                onDismissExitHint = { showExitHint = false },
                onAgree = {
                    PrivacyConsent.grant(context)
                    consented = true
                },
                onDecline = { showExitHint = true },
            )
        }
        // Returning here means neither `content` nor the `LaunchedEffect` below is composed while
        // consent is missing. The caller's UI therefore never appears behind the dialog.
        return
    }
    // Keyed on `consented`, so the effect starts when the gate first composes past the early
    // return. If a recomposition keeps the same key, it does not run again.
    LaunchedEffect(consented) {
        if (!consented) return@LaunchedEffect
        // Consent stored in an earlier session is granted again before notifying the caller.
        if (PrivacyConsentStore.hasAgreed(context)) {
            PrivacyConsent.grant(context)
        }
        // Called once per effect start, after any re-grant, so the caller sees the grant before
        // doing anything that depends on it.
        onGranted()
    }
    // Reached only when `consented` is true, because of the early return above.
    content()
}

/**
 * Stateless dialog body: every choice goes back through the callbacks, and the owner decides
 * whether it shows or closes.
 */
@Composable
private fun PrivacyConsentDialogContent(
    showExitHint: Boolean,
    onDismissExitHint: () -> Unit,
    onAgree: () -> Unit,
    onDecline: () -> Unit,
) {
    val context = LocalContext.current
    val colorScheme = MaterialTheme.colorScheme
    val userAgreementUrl = "https://static.example/legal/user-agreement.html".trim()
    val privacyPolicyUrl = "https://static.example/legal/privacy.html".trim()
    // Each flag decides whether its document appears as a link and a button or only as plain text.
    // An empty URL therefore never reaches the browser call.
    val hasUserAgreementUrl = userAgreementUrl.isNotEmpty()
    val hasPrivacyUrl = privacyPolicyUrl.isNotEmpty()
    // Picks between the linked sentence and the plain fallback sentence further down.
    val hasAnyUrl = hasUserAgreementUrl || hasPrivacyUrl

    // Guarded again so the link span and the extra button share one handler that does nothing
    // without a URL.
    val openUserAgreement: () -> Unit = {
        if (hasUserAgreementUrl) ExternalBrowser.open(context, userAgreementUrl)
    }
    val openPrivacy: () -> Unit = {
        if (hasPrivacyUrl) ExternalBrowser.open(context, privacyPolicyUrl)
    }

    // The 0.88 width fraction applies because `usePlatformDefaultWidth` is false in the calling
    // dialog. Without it, the platform width would win.
    Surface(
        modifier = Modifier
            .fillMaxWidth(0.88f)
            .padding(horizontal = 24.dp),
        shape = RoundedCornerShape(20.dp),
        color = colorScheme.surface,
        tonalElevation = 6.dp,
        shadowElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "服务协议与隐私政策",
                color = colorScheme.onSurface,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )

            Spacer(modifier = Modifier.height(16.dp))

            // The fixed 160dp height with its own scroll keeps long legal text from pushing the
            // agree and decline buttons off screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "欢迎使用本应用。我们非常重视您的个人信息与隐私保护。",
                    color = colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                )

                // With at least one URL, the sentence has tappable spans and gets a separate
                // button for each available document. Otherwise the same sentence is shown as
                // plain text.
                if (hasAnyUrl) {
                    LegalAgreementHintText(
                        userAgreementUrl = userAgreementUrl,
                        privacyPolicyUrl = privacyPolicyUrl,
                        hasUserAgreementUrl = hasUserAgreementUrl,
                        hasPrivacyUrl = hasPrivacyUrl,
                        onOpenUserAgreement = openUserAgreement,
                        onOpenPrivacy = openPrivacy,
                        bodyColor = colorScheme.onSurface,
                        linkColor = colorScheme.primary,
                    )

                    // Calls the same handler as the underlined span in the sentence above.
                    if (hasUserAgreementUrl) {
                        TextButton(
                            onClick = openUserAgreement,
                            content = { Text(text = "《用户协议》") },
                        )
                    }
                    if (hasPrivacyUrl) {
                        TextButton(
                            onClick = openPrivacy,
                            content = { Text(text = "《隐私政策》") },
                        )
                    }
                } else {
                    Text(
                        text = "在使用前，请您仔细阅读并充分理解《用户协议》和《隐私政策》。其中说明了我们如何收集、使用与保护您的相关信息。",
                        color = colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                Text(
                    text = "点击「同意并继续」即表示您已阅读并同意上述协议与政策。",
                    color = colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Agreeing is the only path that leads to `PrivacyConsent.grant` and closes the gate.
            Button(
                onClick = onAgree,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorScheme.primary,
                    contentColor = colorScheme.onPrimary,
                ),
                content = { Text(text = "同意并继续") },
            )

            Spacer(modifier = Modifier.height(10.dp))

            // Declining does not record anything. It only raises the notice, and the consent
            // dialog stays open underneath.
            OutlinedButton(
                onClick = onDecline,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = colorScheme.onSurfaceVariant,
                ),
                content = { Text(text = "不同意") },
            )
        }
    }

    // The notice is a separate dialog on top of the consent dialog. Its default properties allow
    // back and outside taps, which go to `onDismissExitHint` and return the user to the consent
    // dialog.
    if (showExitHint) {
        Dialog(
            onDismissRequest = onDismissExitHint,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth(0.78f)
                    .padding(horizontal = 24.dp),
                shape = RoundedCornerShape(16.dp),
                color = colorScheme.surface,
                tonalElevation = 4.dp,
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "温馨提示",
                        color = colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "需同意相关协议与政策后方可使用本应用。",
                        color = colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // Clears `showExitHint` in the same way as a dismiss request, so both ways
                    // back behave identically.
                    Button(
                        onClick = onDismissExitHint,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        content = { Text(text = "知道了") },
                    )
                }
            }
        }
    }
}

/**
 * Builds the sentence so that each linked phrase carries a string annotation. The tap handler can
 * then find which phrase a character offset falls in.
 */
@Composable
private fun LegalAgreementHintText(
    userAgreementUrl: String,
    privacyPolicyUrl: String,
    hasUserAgreementUrl: Boolean,
    hasPrivacyUrl: Boolean,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacy: () -> Unit,
    bodyColor: Color,
    linkColor: Color,
) {
    val annotatedText = buildAnnotatedString {
        append("在使用前，请您仔细阅读并充分理解")
        if (hasUserAgreementUrl) {
            // The annotation covers everything appended until the matching `pop`. Here that is
            // only the bracketed title.
            pushStringAnnotation(tag = "user_agreement", annotation = userAgreementUrl)
            withStyle(
                SpanStyle(
                    color = linkColor,
                    textDecoration = TextDecoration.Underline,
                ),
            ) {
                append("《用户协议》")
            }
            // Without this `pop`, the user-agreement tag would extend over the rest of the
            // sentence, including the privacy link.
            pop()
        } else {
            append("《用户协议》")
        }
        append("和")
        if (hasPrivacyUrl) {
            pushStringAnnotation(tag = "privacy_policy", annotation = privacyPolicyUrl)
            withStyle(
                SpanStyle(
                    color = linkColor,
                    textDecoration = TextDecoration.Underline,
                ),
            ) {
                append("《隐私政策》")
            }
            pop()
        } else {
            append("《隐私政策》")
        }
        append("。其中说明了我们如何收集、使用与保护您的相关信息。")
    }

    // `onClick` receives the character offset of the tap. Querying with start equal to end returns
    // the annotations whose range contains that character.
    ClickableText(
        text = annotatedText,
        style = MaterialTheme.typography.bodyMedium.copy(color = bodyColor),
        onClick = { offset ->
            val userAgreementHit = annotatedText
                .getStringAnnotations(tag = "user_agreement", start = offset, end = offset)
                .isNotEmpty()
            if (userAgreementHit) {
                onOpenUserAgreement()
                // Returns early so a tap is handled as at most one link. The two tagged ranges are
                // separated by the connecting character and do not overlap.
                return@ClickableText
            }

            val privacyHit = annotatedText
                .getStringAnnotations(tag = "privacy_policy", start = offset, end = offset)
                .isNotEmpty()
            if (privacyHit) {
                // Taps on untagged text match neither tag and do nothing.
                onOpenPrivacy()
            }
        },
    )
}
