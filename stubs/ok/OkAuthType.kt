// Stand-in for the OK SDK's authorization types (ru.ok.android.sdk.util): only what the app names.
package ru.ok.android.sdk.util

enum class OkAuthType { WEBVIEW_OAUTH }
