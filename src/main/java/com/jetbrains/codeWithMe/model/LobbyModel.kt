/*
 * Plain classes that Gson maps to and from the lobby's JSON, with field names used as the JSON
 * keys.
 */
package com.jetbrains.codeWithMe.model

// What the lobby client sends and receives, as JSON

class Identity(val value: String)

enum class Transport { Direct, Relay }

/**
 * Sent to session/connect along with the registered session's id and access token.
 */
class ConnectPayload(
  val sessionId: String,
  val accessToken: String,
  val transport: Transport,
  val connectionClientId: String,
  val connectedClientMoniker: Identity?,
  val connectedUserSubject: Identity?
)

/**
 * A null moniker or subject reaches the lobby as null, e.g. a disconnect without a subject is
 * logged with subject=null.
 */
class DisconnectPayload(
  val sessionId: String,
  val accessToken: String,
  val transport: Transport,
  val connectionTimeMs: Long,
  val disconnectReason: String,
  val connectionClientId: String,
  val disconnectedClientMoniker: Identity?,
  val disconnectedUserSubject: Identity?
)

/**
 * The fallback payloads carry no session id or token. They are what goes out when the lobby
 * refuses the registered credentials, and the lobby logs only client, transport and, for
 * disconnect, reason and duration.
 */
class FallbackConnectPayload(val transport: Transport, val connectionClientId: String)

class FallbackDisconnectPayload(
  val transport: Transport,
  val connectionTimeMs: Long,
  val disconnectReason: String,
  val connectionClientId: String
)

class SessionRefreshPayload(val sessionId: String, val accessToken: String)

/** Asks whether a client is connected to the session. */
class ClientRequest(val sessionId: String, val clientId: String)

class ClientResponse(val connected: Boolean)

/** Asks which clients are connected to the session. */
class ClientQuery(val sessionId: String)

class QueryResponse(val connectedClients: List<String>)

/**
 * Both values go straight into a RegisteredSession.
 */
class OneTimeTokenResponse(val sessionId: String, val accessToken: String)
