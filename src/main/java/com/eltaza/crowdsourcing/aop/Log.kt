package com.eltaza.crowdsourcing.aop

/**
 * 方法日志标记（不做切面织入）
 */
@Target(AnnotationTarget.FUNCTION)
annotation class Log
