package com.eltaza.crowdsourcing.aop

/**
 * 防重复点击标记（不做切面织入）
 */
@Target(AnnotationTarget.FUNCTION)
annotation class SingleClick
