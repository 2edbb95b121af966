// Stand-in for the Facebook SDK's game requests (com.facebook.share.model): only the members that
// the app calls.
package com.facebook.share.model

class GameRequestContent private constructor(val message: String?, val recipients: List<String>, val filters: Filters?) {
    enum class Filters { APP_NON_USERS }

    class Builder {
        private var message: String? = null
        private var recipients = emptyList<String>()
        private var filters: Filters? = null

        fun setMessage(message: String) = apply { this.message = message }

        fun setRecipients(recipients: List<String>) = apply { this.recipients = recipients }

        fun setFilters(filters: Filters) = apply { this.filters = filters }

        fun build() = GameRequestContent(message, recipients, filters)
    }
}
