/*
 * Maps each lobby call to an endpoint path and a payload. BaseHttpClient posts that payload as the
 * JSON body. Connect and disconnect also have fallback variants whose payloads carry no session id
 * or token. OneTimeTokenRequest sends a one-entry map, which serializes as an object with the
 * single field oneTimeToken.
 */
package com.intellij.cwm.plugin.common.client.requests

import com.jetbrains.codeWithMe.model.ClientQuery
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.codeWithMe.model.ConnectPayload
import com.jetbrains.codeWithMe.model.DisconnectPayload
import com.jetbrains.codeWithMe.model.FallbackConnectPayload
import com.jetbrains.codeWithMe.model.FallbackDisconnectPayload
import com.jetbrains.codeWithMe.model.SessionRefreshPayload
import java.net.URI

/** A call of the lobby: its endpoint under the server's URL and the payload sent as its JSON body. */
abstract class ServerRequest(private val serverUri: URI, private val endpoint: String, val payload: Any) {
  /**
   * All trailing slashes of the server URI are dropped before joining, so exactly one slash
   * separates base and endpoint. For example, a base ending in "lobby//" and one ending in "lobby"
   * both give ".../lobby/session/query".
   */
  fun url() = URI(serverUri.toString().trimEnd('/') + "/" + endpoint)
}

class ConnectRequest(uri: URI, payload: ConnectPayload) : ServerRequest(uri, "session/connect", payload)

class DisconnectRequest(uri: URI, payload: DisconnectPayload) : ServerRequest(uri, "session/disconnect", payload)

class FallbackConnectRequest(uri: URI, payload: FallbackConnectPayload) : ServerRequest(uri, "fallback/connect", payload)

class FallbackDisconnectRequest(uri: URI, payload: FallbackDisconnectPayload) : ServerRequest(uri, "fallback/disconnect", payload)

class SendClientRequest(uri: URI, payload: ClientRequest) : ServerRequest(uri, "session/request", payload)

class ClientQueryRequest(uri: URI, payload: ClientQuery) : ServerRequest(uri, "session/query", payload)

class RefreshSessionRequest(uri: URI, payload: SessionRefreshPayload) : ServerRequest(uri, "session/refresh", payload)

class OneTimeTokenRequest(uri: URI, oneTimeToken: String) : ServerRequest(uri, "token/exchange", mapOf("oneTimeToken" to oneTimeToken))
