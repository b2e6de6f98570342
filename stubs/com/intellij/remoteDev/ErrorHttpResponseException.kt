// Stand-in for the host IDE's HTTP error (com.intellij.remoteDev.downloader.exceptions).
package com.intellij.remoteDev.downloader.exceptions

import java.io.IOException

class ErrorHttpResponseException(val responseCode: Int, val presentableMessage: String) :
  IOException("HTTP $responseCode: $presentableMessage")
