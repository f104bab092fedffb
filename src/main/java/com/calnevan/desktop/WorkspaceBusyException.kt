/*
 * IllegalStateException subclass with a fixed Italian retry-later message.
 */
package com.calnevan.desktop

class WorkspaceBusyException : IllegalStateException("Operazioni occupate: riprova tra poco")
