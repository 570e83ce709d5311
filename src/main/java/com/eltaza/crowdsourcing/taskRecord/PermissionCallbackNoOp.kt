/*
 * Permission callback whose grant and denial handlers both do nothing, so the request's result is
 * ignored.
 */
package com.eltaza.crowdsourcing.taskRecord

import com.hjq.permissions.OnPermissionCallback

internal class PermissionCallbackNoOp : OnPermissionCallback {
    override fun onGranted(permissions: MutableList<String?>?, all: Boolean) {
    }

    override fun onDenied(permissions: List<String?>?, never: Boolean) {

    }
}
