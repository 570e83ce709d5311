package com.eltaza.crowdsourcing.other

import java.io.File

/**
 * 带出插入相册时选定的文件
 */
class OutputFileTaker(var file: File? = null)
