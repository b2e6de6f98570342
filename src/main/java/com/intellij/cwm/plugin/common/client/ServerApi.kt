/*
 * Declares the lobby calls and the two kinds of session a client can hold. A TokenSession knows
 * only the server URL and is used to exchange a one-time token. The OneTimeTokenResponse from that
 * exchange supplies the id and access token for a RegisteredSession, which connect, disconnect,
 * the queries and refresh use. CwmClient rejects a call made with the wrong kind of session with
 * IllegalArgumentException. A session the lobby no longer knows surfaces as
 * RemoteConnectionClosedException.
 */
package com.intellij.cwm.plugin.common.client

import com.jetbrains.codeWithMe.model.ClientQuery
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.codeWithMe.model.ClientResponse
import com.jetbrains.codeWithMe.model.OneTimeTokenResponse
import com.jetbrains.codeWithMe.model.QueryResponse
import com.jetbrains.codeWithMe.model.Transport
import java.io.IOException
import java.net.URI

/** The session lobby's calls. */
interface ServerApi {
  fun getUri(): URI

  fun connect(transport: Transport, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?)

  /**
   * connectionTimeMs reaches the lobby as the reported duration, e.g. 42 gives duration=42ms.
   */
  fun disconnect(transport: Transport, connectionTimeMs: Long, disconnectReason: String, connectionClientId: String,
                 disconnectedClientMoniker: String?, disconnectedUserSubject: String?)

  fun sendRequest(request: ClientRequest): ClientResponse

  fun sendQuery(request: ClientQuery): QueryResponse

  /**
   * Keeps the session alive. A session left without calls long enough closes, and every later call
   * then fails with RemoteConnectionClosedException.
   */
  fun refreshSession()

  /**
   * Each token works once: a second exchange of the same token is refused with HTTP 403.
   */
  fun exchangeOneTimeToken(oneTimeToken: String): OneTimeTokenResponse
}

interface Session {
  fun serverUrl(): String
}

/** A session known only by its server, before its one-time token is exchanged. */
class TokenSession(private val serverUrl: String) : Session {
  override fun serverUrl() = serverUrl
}

/**
 * Carries the credentials that connect, disconnect, refresh and the session queries send along.
 */
class RegisteredSession(private val serverUrl: String, private val sessionId: String, private val accessToken: String) : Session {
  override fun serverUrl() = serverUrl

  fun sessionId() = sessionId

  fun accessToken() = accessToken
}

/** The answer of a call that has none. */
class EmptyResponse

/** The lobby no longer knows the session. */
class RemoteConnectionClosedException(message: String, cause: Throwable?) : IOException(message, cause)
