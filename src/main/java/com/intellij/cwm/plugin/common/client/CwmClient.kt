/*
 * Sends session events and client requests to the server URL held by a Session, one request object
 * per call. Connect and disconnect first try a full payload carrying the registered session's id
 * and access token. On an IOException they retry once with a reduced fallback payload. Other calls
 * go through executeRequest, which turns an HTTP 404 into RemoteConnectionClosedException. Log and
 * precondition texts come from a companion table that is filled once when the class loads and
 * decoded lazily per slot.
 */
package com.intellij.cwm.plugin.common.client

import com.intellij.cwm.plugin.common.client.requests.ClientQueryRequest
import com.intellij.cwm.plugin.common.client.requests.ConnectRequest
import com.intellij.cwm.plugin.common.client.requests.DisconnectRequest
import com.intellij.cwm.plugin.common.client.requests.FallbackConnectRequest
import com.intellij.cwm.plugin.common.client.requests.FallbackDisconnectRequest
import com.intellij.cwm.plugin.common.client.requests.OneTimeTokenRequest
import com.intellij.cwm.plugin.common.client.requests.RefreshSessionRequest
import com.intellij.cwm.plugin.common.client.requests.SendClientRequest
import com.intellij.cwm.plugin.common.client.requests.ServerRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.ClientQuery
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.codeWithMe.model.ClientResponse
import com.jetbrains.codeWithMe.model.ConnectPayload
import com.jetbrains.codeWithMe.model.DisconnectPayload
import com.jetbrains.codeWithMe.model.FallbackConnectPayload
import com.jetbrains.codeWithMe.model.FallbackDisconnectPayload
import com.jetbrains.codeWithMe.model.Identity
import com.jetbrains.codeWithMe.model.OneTimeTokenResponse
import com.jetbrains.codeWithMe.model.QueryResponse
import com.jetbrains.codeWithMe.model.SessionRefreshPayload
import com.jetbrains.codeWithMe.model.Transport
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException

/**
 * The same Session drives both the base HTTP client and the server URL and credentials used here.
 */
class CwmClient(private val session: Session) : BaseHttpClient(session), ServerApi {
    @Throws(URISyntaxException::class)
    override fun getUri(): URI {
        // The URI is built again on every call, so each request follows the current serverUrl(); a
        // malformed URL surfaces as URISyntaxException.
        return URI(session.serverUrl())
    }

    override fun connect(transport: Transport, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?) {
        // The require sits outside the try, so a session of the wrong kind throws
        // IllegalArgumentException to the caller. After it, session is smart-cast so sessionId()
        // and accessToken() are reachable.
        require(session is RegisteredSession) { decodeMessage(-33231000, -33258176, 21182745468808L.toInt()) }
        try {
            // A null moniker or subject is sent as a null Identity rather than being omitted.
            executeRequest<EmptyResponse>(
                ConnectRequest(getUri(),
                    ConnectPayload(session.sessionId(), session.accessToken(), transport, connectionClientId, connectedClientMoniker?.let { Identity(it) }, connectedUserSubject?.let { Identity(it) })))
        } catch (e: IOException) {
            logger.info(decodeMessage(-33230993, -33244702, 21182745468808L.toInt()), e)
            // The fallback runs inside the catch block and calls performRequest directly. If it
            // fails, that exception leaves connect, and a 404 here is not turned into
            // RemoteConnectionClosedException.
            performRequest<EmptyResponse>(
                FallbackConnectRequest(getUri(),
                    FallbackConnectPayload(
                    transport,
                    connectionClientId
                )))
        } catch (e: Throwable) {
            // Any other failure from the first attempt, including a URISyntaxException from
            // getUri, is logged and swallowed, so connect then returns normally.
            logger.warn(decodeMessage(-33230994, -33226787, 21182745468808L.toInt()), e)
        }
    }

    /**
     * Uses the same two-stage pattern as connect, adding connection time and reason to both
     * payloads.
     */
    override fun disconnect(transport: Transport, connectionTimeMs: Long, disconnectReason: String, connectionClientId: String, disconnectedClientMoniker: String?, disconnectedUserSubject: String?) {
        require(session is RegisteredSession) { decodeMessage(-1948345781, -1948342150, 8712540301985L.toInt()) }
        try {
            executeRequest<EmptyResponse>(
                DisconnectRequest(getUri(),
                    DisconnectPayload(session.sessionId(), session.accessToken(), transport, connectionTimeMs, disconnectReason, connectionClientId, disconnectedClientMoniker?.let { Identity(it) }, disconnectedUserSubject?.let { Identity(it) })))
        } catch (e: IOException) {
            logger.info(decodeMessage(-1948345784, 1948341966, 8712540301985L.toInt()), e)
            // The fallback payload drops the session id, token and identities; only transport,
            // timing, reason and client id remain.
            performRequest<EmptyResponse>(
                FallbackDisconnectRequest(getUri(),
                    FallbackDisconnectPayload(
                    transport,
                    connectionTimeMs,
                    disconnectReason,
                    connectionClientId
                )))
        } catch (e: Throwable) {
            logger.warn(decodeMessage(-1948345783, 1948320580, 8712540301985L.toInt()), e)
        }
    }

    /**
     * Unlike connect, nothing is caught here. A 404 reaches the caller as
     * RemoteConnectionClosedException, and other errors pass through as thrown.
     */
    override fun sendRequest(request: ClientRequest): ClientResponse {
        return executeRequest(SendClientRequest(getUri(), request))
    }

    override fun sendQuery(request: ClientQuery): QueryResponse {
        return executeRequest(ClientQueryRequest(getUri(), request))
    }

    override fun refreshSession() {
        // Needs a registered session for its id and token; errors are not caught.
        require(session is RegisteredSession) { decodeMessage(1988164369, 1988151584, 52005452172283L.toInt()) }
        executeRequest<EmptyResponse>(
            RefreshSessionRequest(getUri(),
                SessionRefreshPayload(session.sessionId(), session.accessToken())))
    }

    override fun exchangeOneTimeToken(oneTimeToken: String): OneTimeTokenResponse {
        // Only a TokenSession may exchange a one-time token.
        require(session is TokenSession) { decodeMessage(-328713929, 328719007, 44826244942299L.toInt()) }

        // Calls performRequest directly, so a 404 stays an ErrorHttpResponseException instead of
        // being mapped.
        return performRequest<OneTimeTokenResponse>(OneTimeTokenRequest(getUri(), oneTimeToken)).first
    }

    /**
     * Reified so the response type can be passed on to performRequest; only the first element of
     * its result is returned.
     */
    private inline fun <reified TResp> executeRequest(request: ServerRequest): TResp {
        try {
            return performRequest<TResp>(request).first
        } catch (err: ErrorHttpResponseException) {
            // A 404 is read as the remote session being gone. The original exception is kept as
            // the cause.
            if (err.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw RemoteConnectionClosedException(err.presentableMessage, err)
            }
            throw err
        }
    }

    // Message texts are kept encoded and decoded on first use.
    companion object {
        /**
         * Seven per-position masks. Each character's mask is chosen by its index within its chunk,
         * modulo 7.
         */
        private val CHUNK_MASK = intArrayOf(72, 122, 87, 16, 99, 84, 124)

        /**
         * 256-entry lookup. The low byte of a message's first character selects the shift
         * subtracted from both decode keys.
         */
        private val SUBSTITUTION = intArrayOf(
            161, 150, 103, 94, 127, 80, 233, 162, 156, 116,
            35, 208, 21, 211, 182, 189, 27, 231, 141, 114,
            148, 95, 236, 139, 238, 64, 13, 190, 174, 120,
            78, 149, 117, 45, 146, 30, 169, 157, 177, 197,
            130, 184, 226, 194, 90, 209, 85, 12, 183, 241,
            49, 191, 164, 232, 111, 88, 202, 119, 132, 91,
            32, 165, 135, 96, 23, 19, 223, 145, 195, 246,
            221, 82, 63, 181, 192, 75, 40, 84, 87, 250,
            15, 200, 113, 205, 104, 176, 207, 99, 159, 39,
            166, 46, 72, 52, 65, 18, 167, 25, 147, 122,
            51, 175, 109, 153, 101, 134, 193, 203, 124, 89,
            196, 178, 168, 255, 54, 142, 137, 57, 22, 26,
            222, 29, 218, 216, 3, 180, 215, 50, 59, 43,
            237, 44, 79, 227, 140, 163, 60, 214, 8, 136,
            170, 252, 217, 71, 20, 11, 81, 16, 228, 253,
            186, 210, 224, 110, 2, 219, 5, 14, 144, 172,
            143, 199, 254, 245, 201, 61, 1, 151, 58, 128,
            41, 115, 68, 76, 74, 160, 247, 66, 83, 187,
            185, 77, 37, 53, 17, 100, 234, 36, 212, 70,
            173, 129, 240, 204, 28, 112, 242, 118, 220, 93,
            152, 102, 123, 106, 133, 125, 9, 244, 239, 0,
            7, 251, 34, 55, 105, 229, 213, 38, 198, 67,
            73, 33, 171, 69, 155, 206, 138, 97, 249, 126,
            42, 6, 235, 47, 62, 48, 158, 225, 243, 131,
            248, 179, 10, 154, 107, 31, 24, 121, 92, 230,
            86, 56, 4, 98, 188, 108
        )

        /**
         * Both arrays have 17 slots indexed alike; the second caches decoded strings so each slot
         * is decoded at most once.
         */
        private val encodedMessages: Array<String?>
        private val decodedMessages: Array<String?>

        init {
            val table = arrayOfNulls<String>(17)
            // The first blob fills slots from 0 and returns the next free index, so the second
            // call continues where it ended.
            val next = unpack("\u001e,\u0001F5\u0002*\u001e,\u0001F5\u0002\u0001\u001e\u0001\u001e:w¶®Ö)tç\u0098\u00a0?ÊP¹Î¤Y³¬¡9ê0\u0088\u000dT\u0087\u0089¸Aú\u0094M\u0091\u0002¸Ý.SÓó\u0007;m&\u001f¿\u0006=h)\u0005ôªm\u00adÝ\u0011p7\u009a\u0088\u005c¶ÐT£s\u0009a©\u0090V\u0093ù[®a\u0004È\u00889¥ùÜ!&l\u009afPb\u0024¥\u0091.LÊm\u0081)\u0015pÃ\u0009\u0015\u0093\u0083<\u000bµ¬êä/\u001fW\u008dGÛT¼gÝF+s¹`\u0095Ö¥\u008cq@óI\u0002\u0083k×6x\u007f¿\u009b\u0097\u0001\u001e\u0001\u001e\u0001\u001e", 13, 123, table, 0)
            unpack("Û¯|©\u001f\u0081I\u0080æ\u0084m\u0003P©ËìßôB\u00a0¸@íù\u008c.\u0089×ÕÄì¬Õ\u001d£²\u0024\u0022pEM\u009eZ%\u0091\u0014U\u001a\u0011CÔc+µ:Zðè\u0024¤ñ*x2®t\u0082ßÁZ®Ò-Yj8\u0081\u0016 )\u009a¥\u0022·\u000c¦\u0014\u0015ß\u0015È¾\u0014\u0086Ö\u0081'õ\u0095\u0083,;Ü\u00134¶Ðf\u0002_\u0005\u0087' \u0008Û¢Aí]\u0003í\u0017\u001cÐÑE\u0012ÆJ\u0005Ò \u0099ô+hw«d-x)N`J\u0001g\u0001g\u0001g2Ós¬©\u009f\u0016¥{Hâóÿ\u0083}±v\u0090§«Ê\u0085\u0019B^8ÆO vÝÙ\u008c6.<A\u0012~¸\u008a¾âÀÊäù\u001cº6¿\u0001g", 54, 2, table, next)
            encodedMessages = table
            decodedMessages = arrayOfNulls(17)
        }

        // Splits a blob of length-prefixed chunks into the table, unmasking each chunk.
        private fun unpack(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var pos = 0
            var length = firstLength
            while (true) {
                // Chunk lengths are counted in UTF-16 chars, not bytes.
                val chars = blob.substring(pos, pos + length).toCharArray()
                var i = 0
                do {
                    // Each char is XORed with the call's key combined with a mask picked by its
                    // position in the chunk.
                    chars[i] = (chars[i].code xor (key xor CHUNK_MASK[i % 7])).toChar()
                    i++
                } while (i < chars.size)
                // Interning makes equal texts share one instance.
                target[index++] = String(chars).intern()
                pos += length
                if (pos >= blob.length) {
                    return index
                }
                // The char right after a chunk is not content: its code is the length of the next
                // chunk, and pos then skips past it.
                length = blob[pos].code
                pos++
            }
        }

        private fun decodeMessage(slot: Int, seed: Int, salt: Int): String {
            // All three parts of the index come from the caller's first and third arguments, so
            // each call site names a fixed slot.
            val index = (slot xor salt xor 0x30e3) and 0xffff
            // The cache check comes first, so repeated calls return the stored string.
            decodedMessages[index]?.let { return it }
            val chars = encodedMessages[index]!!.toCharArray()
            val shift = SUBSTITUTION[chars[0].code and 0xff]
            val key = seed xor salt
            // Wraps into 0..255; for example, a key low byte of 10 with a shift of 30 gives -20,
            // then 236.
            var evenKey = (key and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd-position key starts from the second byte of the combined key.
            var oddKey = ((key and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (pos in chars.indices) {
                if (pos % 2 == 0) {
                    chars[pos] = (chars[pos].code xor evenKey).toChar()
                    // Rotates the key byte right by 3, then XORs in the just-decoded char. Each
                    // later char therefore depends on every earlier char at the same parity.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
                } else {
                    chars[pos] = (chars[pos].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            decodedMessages[index] = decoded
            return decoded
        }
    }
}
