// Talks to a lobby with CwmClient: arguments are the lobby's URL and a one-time token it printed.
import com.intellij.cwm.plugin.common.client.CwmClient
import com.intellij.cwm.plugin.common.client.RegisteredSession
import com.intellij.cwm.plugin.common.client.TokenSession
import com.jetbrains.codeWithMe.model.ClientQuery
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.codeWithMe.model.Transport

fun main(args: Array<String>) {
  // Needs at least two arguments: with fewer, the destructuring throws, and any extra arguments
  // are ignored.
  val (url, oneTimeToken) = args
  // The token session is used only for this exchange. The session id and access token it returns
  // build the registered session below.
  val token = CwmClient(TokenSession(url)).exchangeOneTimeToken(oneTimeToken)
  println("exchange: session ${token.sessionId}")
  val client = CwmClient(RegisteredSession(url, token.sessionId, token.accessToken))
  // Connect, request, query, refresh and disconnect all run on the registered session.
  client.connect(Transport.Direct, "example-client", "example-machine", "example-user")
  println("connect: sent")
  println("query: connected ${client.sendQuery(ClientQuery(token.sessionId)).connectedClients}")
  println("request: example-client connected = ${client.sendRequest(ClientRequest(token.sessionId, "example-client")).connected}")
  client.refreshSession()
  println("refresh: sent")
  // 1500 is the connection time in milliseconds, which the lobby reports as the duration.
  client.disconnect(Transport.Direct, 1500, "example done", "example-client", "example-machine", "example-user")
  println("disconnect: sent")
  // Because this query comes after the disconnect, example-client is no longer in the list.
  println("query: connected ${client.sendQuery(ClientQuery(token.sessionId)).connectedClients}")
}
