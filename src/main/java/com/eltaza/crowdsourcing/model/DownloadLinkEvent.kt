/*
 * Immutable value holding a nullable taskId; data-class equality compares that id.
 */
package com.eltaza.crowdsourcing.model

data class DownloadLinkEvent(val taskId: String?)
