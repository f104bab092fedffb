/*
 * Builds BackupJobs from the shared workspace and the service's incoming tracker; the string
 * argument is ignored.
 */
package com.calnevan.desktop

private class BackupJobsFactory(
    private val files: FileWorkspace,
    private val service: PairingService
) : (String) -> BackupJobs {
    override fun invoke(it: String): BackupJobs = BackupJobs(files, service.incoming)
}
