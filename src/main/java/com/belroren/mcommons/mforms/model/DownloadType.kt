/*
 * Maps download-type text to a constant without regard to case, so "always" gives ALWAYS;
 * unmatched text gives UNKNOWN.
 */
package com.belroren.mcommons.mforms.model;

enum class DownloadType(@JvmField val code: String) {
    ON_DEMAND("On Demand"),
    ALWAYS("Always"),
    UNKNOWN("");

    companion object {
        fun fromCode(code: String): DownloadType =
                values().firstOrNull{it.code?.equals(code, true) ?: false} ?: UNKNOWN
    }
}
