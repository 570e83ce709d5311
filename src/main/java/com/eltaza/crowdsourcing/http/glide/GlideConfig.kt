package com.eltaza.crowdsourcing.http.glide

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Glide 的应用模块，编译时据此生成 GlideApp。
 */
@GlideModule
class GlideConfig : AppGlideModule()
