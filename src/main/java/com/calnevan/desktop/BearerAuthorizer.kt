/*
 * Fails with IllegalStateException unless the header starts with "Bearer " and the service state
 * reports the session as authenticated.
 */
package com.calnevan.desktop

private class BearerAuthorizer(
    private val bearer: String,
    private val service: PairingService,
    private val session: String
) : () -> Unit {
    override fun invoke() {
        check(bearer.startsWith("Bearer ") && service.state.authenticated(session))
    }
}
