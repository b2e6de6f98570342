// Stand-in for the session lobby server: a small HTTP server on loopback with all its state in memory.
// A session closes when it is not refreshed within its time to live.
package lobby

import com.google.gson.Gson
import com.jetbrains.codeWithMe.model.ClientQuery
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.codeWithMe.model.ClientResponse
import com.jetbrains.codeWithMe.model.ConnectPayload
import com.jetbrains.codeWithMe.model.DisconnectPayload
import com.jetbrains.codeWithMe.model.FallbackConnectPayload
import com.jetbrains.codeWithMe.model.FallbackDisconnectPayload
import com.jetbrains.codeWithMe.model.OneTimeTokenResponse
import com.jetbrains.codeWithMe.model.QueryResponse
import com.jetbrains.codeWithMe.model.SessionRefreshPayload
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class LobbyServer(port: Int, private val sessionTtlMs: Long = 600_000) {
  private class LobbySession(var oneTimeToken: String?) {
    val id = UUID.randomUUID().toString()
    val accessToken = UUID.randomUUID().toString()
    var closesAt = 0L
    val connectedClients = LinkedHashSet<String>()
  }

  /** An answer other than 200, with its message. */
  private class Refusal(val code: Int, message: String) : Exception(message)

  private val gson = Gson()
  private val sessions = HashMap<String, LobbySession>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  val events = ArrayList<String>()
  val url get() = "http://127.0.0.1:${server.address.port}/"

  init {
    route("token/exchange", Map::class.java) { payload ->
      val session = sessions.values.find { it.oneTimeToken != null && it.oneTimeToken == payload["oneTimeToken"] }
        ?: throw Refusal(403, "Unknown or used one-time token")
      session.oneTimeToken = null
      refresh(session)
      record("exchange session=${session.id}")
      OneTimeTokenResponse(session.id, session.accessToken)
    }
    route("session/connect", ConnectPayload::class.java) {
      authorized(it.sessionId, it.accessToken).connectedClients.add(it.connectionClientId)
      record("connect session=${it.sessionId} client=${it.connectionClientId} transport=${it.transport} " +
             "moniker=${it.connectedClientMoniker?.value} subject=${it.connectedUserSubject?.value}")
    }
    route("session/disconnect", DisconnectPayload::class.java) {
      authorized(it.sessionId, it.accessToken).connectedClients.remove(it.connectionClientId)
      record("disconnect session=${it.sessionId} client=${it.connectionClientId} transport=${it.transport} " +
             "moniker=${it.disconnectedClientMoniker?.value} subject=${it.disconnectedUserSubject?.value} " +
             "reason=${it.disconnectReason} duration=${it.connectionTimeMs}ms")
    }
    route("session/refresh", SessionRefreshPayload::class.java) {
      refresh(authorized(it.sessionId, it.accessToken))
      record("refresh session=${it.sessionId}")
    }
    route("session/request", ClientRequest::class.java) { ClientResponse(it.clientId in open(it.sessionId).connectedClients) }
    route("session/query", ClientQuery::class.java) { QueryResponse(open(it.sessionId).connectedClients.toList()) }
    route("fallback/connect", FallbackConnectPayload::class.java) {
      record("fallback connect client=${it.connectionClientId} transport=${it.transport}")
    }
    route("fallback/disconnect", FallbackDisconnectPayload::class.java) {
      record("fallback disconnect client=${it.connectionClientId} transport=${it.transport} " +
             "reason=${it.disconnectReason} duration=${it.connectionTimeMs}ms")
    }
    server.start()
  }

  /** Opens a session and gives its one-time token. */
  @Synchronized
  fun openSession(): String = UUID.randomUUID().toString().also { token ->
    LobbySession(token).let { sessions[it.id] = it; refresh(it) }
  }

  fun stop() = server.stop(0)

  private fun <T> route(path: String, payloadClass: Class<T>, answer: (T) -> Any?) {
    server.createContext("/$path") { exchange ->
      val (code, body) = try {
        synchronized(this) {
          val result = answer(gson.fromJson(exchange.requestBody.reader().readText(), payloadClass))
          200 to if (result is Unit) "" else gson.toJson(result)
        }
      }
      catch (e: Refusal) {
        e.code to e.message.orEmpty()
      }
      val bytes = body.toByteArray()
      exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
  }

  private fun record(event: String) {
    events.add(event)
    println(event)
  }

  private fun refresh(session: LobbySession) {
    session.closesAt = System.currentTimeMillis() + sessionTtlMs
  }

  private fun open(sessionId: String) = sessions[sessionId]?.takeIf { it.closesAt > System.currentTimeMillis() }
    ?: throw Refusal(404, "Session $sessionId is closed or unknown")

  private fun authorized(sessionId: String, accessToken: String) =
    open(sessionId).also { if (it.accessToken != accessToken) throw Refusal(403, "Wrong access token") }
}

/** Serves on the port given first, on loopback; a session's time to live in seconds may follow. */
fun main(args: Array<String>) {
  val lobby = LobbyServer(args[0].toInt(), (args.getOrNull(1)?.toLong() ?: 600) * 1000)
  println("Lobby at ${lobby.url}, one-time token: ${lobby.openSession()}")
}
