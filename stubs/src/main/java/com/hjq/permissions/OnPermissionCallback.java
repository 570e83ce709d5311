// Stands in for XXPermissions' OnPermissionCallback (com.hjq.permissions).
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** all: every asked permission is granted. */
    void onGranted(List<String> permissions, boolean all);

    /** never: some are denied for good (only the settings page can grant them). */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
