/*
 * Sends one lobby call over HTTP and turns its JSON answer into an object. Each call opens a new
 * connection and posts the request's payload, serialized by one shared Gson, as the body. Any
 * status outside 200..299 becomes an ErrorHttpResponseException carrying the code and the server's
 * error text. Callers usually use the reified form, which takes the answer type from the call
 * site.
 */
package com.intellij.cwm.plugin.common.client

import com.google.gson.Gson
import com.intellij.cwm.plugin.common.client.requests.ServerRequest
import com.intellij.openapi.diagnostic.Logger
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import java.net.HttpURLConnection

abstract class BaseHttpClient(session: Session) {
  /** Sends the request and reads its JSON answer; gives the answer and its response code. */
  inline fun <reified T> performRequest(request: ServerRequest): Pair<T, Int> = performRequest(request, T::class.java)

  fun <T> performRequest(request: ServerRequest, responseClass: Class<T>): Pair<T, Int> {
    val connection = request.url().toURL().openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json")
    // The body is written and closed before responseCode is read, because reading the code is what
    // sends the request and waits for the answer.
    connection.outputStream.use { it.write(gson.toJson(request.payload).toByteArray()) }
    val code = connection.responseCode
    if (code !in 200..299) {
      // The error body is used if there is one; otherwise the status line's reason phrase is used,
      // e.g. a 403 with no error stream gives that status's message.
      throw ErrorHttpResponseException(code, connection.errorStream?.reader()?.readText() ?: connection.responseMessage)
    }
    val body = connection.inputStream.reader().readText()
    // A blank body is read as {}, so calls whose answer type is EmptyResponse still parse. The
    // status code is returned next to the object, e.g. (QueryResponse, 200).
    return gson.fromJson(body.ifBlank { "{}" }, responseClass) to code
  }

  companion object {
    val logger = Logger.getInstance(BaseHttpClient::class.java)
    private val gson = Gson()
  }
}
