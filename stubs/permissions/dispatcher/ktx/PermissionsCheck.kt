// Stand-in: the one-call permission checks that the app calls come from an older ktx release that
// the registry no longer serves; these hand on to the served ktx 1.1.4 requesters.
package permissions.dispatcher.ktx

import androidx.fragment.app.Fragment
import permissions.dispatcher.PermissionRequest

fun Fragment.withPermissionsCheck(
    vararg permissions: String,
    onShowRationale: ((PermissionRequest) -> Unit)? = null,
    onPermissionDenied: (() -> Unit)? = null,
    onNeverAskAgain: (() -> Unit)? = null,
    requiresPermission: () -> Unit
) = constructPermissionsRequest(
    *permissions,
    onShowRationale = onShowRationale,
    onPermissionDenied = onPermissionDenied,
    onNeverAskAgain = onNeverAskAgain,
    requiresPermission = requiresPermission
).launch()

fun Fragment.withWriteSettingsPermissionCheck(
    onShowRationale: ((PermissionRequest) -> Unit)? = null,
    onPermissionDenied: (() -> Unit)? = null,
    requiresPermission: () -> Unit
) = constructWriteSettingsPermissionRequest(
    onShowRationale = onShowRationale,
    onPermissionDenied = onPermissionDenied,
    requiresPermission = requiresPermission
).launch()
