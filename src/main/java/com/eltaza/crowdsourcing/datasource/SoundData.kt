package com.eltaza.crowdsourcing.datasource

/**
 * 表示一条录音记录
 */
data class SoundData(
    val recordingName: String,
    val filePath: String?,
    val length: Int?,
    val time: Long,
    val loc: String,
    val content: String?,
)
