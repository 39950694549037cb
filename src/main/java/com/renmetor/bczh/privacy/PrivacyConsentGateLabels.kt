package com.renmetor.bczh.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Button label contents used by [PrivacyConsentGate]. */
internal object PrivacyConsentGateLabels {
  /** Label of the button that opens the full user agreement. */
  internal val userAgreementButtonLabel: @Composable RowScope.() -> Unit = { Text("查看《用户协议》全文") }

  /** Label of the agree button. */
  internal val agreeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
      "同意并继续",
      style = MaterialTheme.typography.labelLarge,
    )
  }

  /** Label of the acknowledge button. */
  internal val acknowledgeButtonLabel: @Composable RowScope.() -> Unit = { Text("我知道了") }

  /** Label of the button that opens the full privacy policy. */
  internal val privacyPolicyButtonLabel: @Composable RowScope.() -> Unit = { Text("查看《隐私政策》全文") }

  /** Label of the disagree button. */
  internal val disagreeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
      "不同意",
      style = MaterialTheme.typography.labelLarge,
    )
  }
}
