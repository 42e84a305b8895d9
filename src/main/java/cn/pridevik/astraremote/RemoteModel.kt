/*
 * Describes a selectable model, with effort options and fast-mode details defaulting to empty or
 * null.
 */
package cn.pridevik.astraremote

data class RemoteModel(
    val id: String,
    val name: String,
    val supportedEfforts: List<String> = emptyList(),
    val defaultEffort: String? = null,
    val isDefault: Boolean = false,
    val fastModeAvailable: Boolean? = null,
    val fastServiceTier: String? = null,
)
