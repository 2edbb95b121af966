// Stand-in for the myTarget SDK's loading error (com.my.target.common.models): only what the app reads.
package com.my.target.common.models

interface IAdLoadingError {
    val message: String
}
