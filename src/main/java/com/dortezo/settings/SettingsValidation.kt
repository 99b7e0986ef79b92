/*
 * Checks AppSettings against fixed limits, returning it unchanged or throwing
 * IllegalArgumentException at the first failed rule.
 */
package com.dortezo.settings

import com.dortezo.model.AppSettings

object SettingsValidation {
    fun validate(value: AppSettings): AppSettings {
        require(value.port in 1024..65_535) { "Choose a port between 1024 and 65535." }
        require(value.autoStopMinutes in setOf(0, 5, 15, 30, 60)) { "Choose a supported auto-stop timer." }
        require(value.maxUploadMb in 1L..1_048_576L) { "Upload limit must be between 1 and 1048576 MiB." }
        // Rejects only the case where connection approval and the session PIN are both off.
        require(value.connectionApproval || value.pinEnabled) { "Enable connection approval or a session PIN." }
        return value
    }
}
