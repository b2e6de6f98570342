/*
 * Runs CwmClient against a LobbyServer started for each test and stopped after it. Credentials are
 * obtained the way a real client gets them: the lobby opens a session and returns a one-time
 * token. A TokenSession client exchanges that token for a session id and access token, which then
 * build a RegisteredSession client. The tests cover single use of tokens, the round trip of
 * connect, request, query and disconnect, falling back when credentials are refused, and the
 * closing of a session that is not refreshed.
 */
package com.intellij.cwm.plugin.common

import com.intellij.cwm.plugin.common.client.CwmClient
import com.intellij.cwm.plugin.common.client.RegisteredSession
import com.intellij.cwm.plugin.common.client.RemoteConnectionClosedException
import com.intellij.cwm.plugin.common.client.TokenSession
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.ClientQuery
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.codeWithMe.model.Transport
import lobby.LobbyServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CwmClientTest {
  private val lobby = LobbyServer(0, 1000)

  @AfterEach
  fun stop() = lobby.stop()

  private fun exchange() = CwmClient(TokenSession(lobby.url)).exchangeOneTimeToken(lobby.openSession())

  /**
   * Returns the session id along with the client, because ClientRequest and ClientQuery need the
   * id too.
   */
  private fun registered() = exchange().let { CwmClient(RegisteredSession(lobby.url, it.sessionId, it.accessToken)) to it.sessionId }

  @Test
  fun `exchange gives the session once and needs a token session`() {
    val token = lobby.openSession()
    val session = CwmClient(TokenSession(lobby.url)).exchangeOneTimeToken(token)
    // Using the same token a second time is refused with HTTP 403.
    assertEquals(403, assertThrows<ErrorHttpResponseException> { CwmClient(TokenSession(lobby.url)).exchangeOneTimeToken(token) }.responseCode)
    assertThrows<IllegalArgumentException> {
      // A registered session cannot exchange tokens; the call fails with IllegalArgumentException.
      CwmClient(RegisteredSession(lobby.url, session.sessionId, session.accessToken)).exchangeOneTimeToken(lobby.openSession())
    }
  }

  @Test
  fun `connect, request, query and disconnect`() {
    val (client, id) = registered()
    client.connect(Transport.Direct, "c1", "machine", "user")
    assertTrue(client.sendRequest(ClientRequest(id, "c1")).connected)
    assertEquals(listOf("c1"), client.sendQuery(ClientQuery(id)).connectedClients)
    client.disconnect(Transport.Direct, 42, "done", "c1", "machine", null)
    // The 42 passed as connection time appears as duration=42ms, and the null subject appears as
    // subject=null.
    assertTrue(lobby.events.last().endsWith("subject=null reason=done duration=42ms"))
    // After the disconnect, the client is no longer listed as connected.
    assertEquals(listOf<String>(), client.sendQuery(ClientQuery(id)).connectedClients)
  }

  @Test
  fun `connect and disconnect fall back when refused and need a registered session`() {
    // The session id is real but the token is wrong. Connect and disconnect are refused and sent
    // to the fallback endpoints, whose events carry only client, transport and, for disconnect,
    // reason and duration.
    val client = CwmClient(RegisteredSession(lobby.url, exchange().sessionId, "wrong token"))
    client.connect(Transport.Relay, "c2", null, null)
    assertEquals("fallback connect client=c2 transport=Relay", lobby.events.last())
    client.disconnect(Transport.Relay, 7, "lost", "c2", null, null)
    assertEquals("fallback disconnect client=c2 transport=Relay reason=lost duration=7ms", lobby.events.last())
    val unregistered = CwmClient(TokenSession(lobby.url))
    val messages = listOf(
      assertThrows<IllegalArgumentException> { unregistered.connect(Transport.Relay, "c3", null, null) },
      assertThrows<IllegalArgumentException> { unregistered.disconnect(Transport.Relay, 1, "", "c3", null, null) }
    ).map { it.message }
    // Connect and disconnect fail with different messages, so the message tells which call was
    // refused.
    assertTrue(messages[0] != messages[1])
  }

  @Test
  fun `refresh keeps the session open and a closed or unknown one is closed`() {
    val (client, id) = registered()
    // Two refreshes 600 ms apart keep the session open for more than 1.2 seconds, which the query
    // right after them confirms.
    repeat(2) {
      Thread.sleep(600)
      client.refreshSession()
    }
    client.sendQuery(ClientQuery(id))
    // After 1100 ms with no call the session is gone, and every kind of call then fails with
    // RemoteConnectionClosedException.
    Thread.sleep(1100)
    assertThrows<RemoteConnectionClosedException> { client.sendQuery(ClientQuery(id)) }
    assertThrows<RemoteConnectionClosedException> { client.sendRequest(ClientRequest(id, "c1")) }
    assertThrows<RemoteConnectionClosedException> { client.refreshSession() }
    // An id the lobby never issued fails the same way.
    assertThrows<RemoteConnectionClosedException> { client.sendQuery(ClientQuery("unknown")) }
  }
}
