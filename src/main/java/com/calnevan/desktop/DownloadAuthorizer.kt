/*
 * Runs the given authorization first. For a photo request, it then throws WorkspaceBusyException
 * when the scheduler refuses the original for the "device:photo" key.
 */
package com.calnevan.desktop

private class DownloadAuthorizer(
    private val authorize: () -> Unit,
    private val photoId: String?,
    private val deviceId: String
) : () -> Unit {
    override fun invoke() {
        authorize()
        if (photoId != null && !ImageWorkScheduler.originalAllowed("$deviceId:$photoId")) throw WorkspaceBusyException()
    }
}
