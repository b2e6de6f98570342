/*
 * Keeps the reactive view of session users for one project: registered remote users flow into a
 * list, the local user goes to a separate property, and derived views (connectable users, guests
 * flag) update from list events. Follow, stop-following and jump operations are left to
 * subclasses, and this class combines them into higher-level steps such as stopping a full sync.
 * User-facing and log text is read from a string pool in the companion. The pool is unpacked once
 * when the companion loads and decoded per slot on first use.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.cwm.plugin.common.control.following.CodeWithMeEditorMarkService
import com.intellij.cwm.plugin.common.toolbar.createFollowAction
import com.intellij.cwm.plugin.common.toolbar.createFullSyncAction
import com.intellij.cwm.plugin.common.toolbar.createJumpToAction
import com.intellij.cwm.plugin.common.toolbar.createStopFollowingAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.setValue

abstract class UserManager(val project: Project) : LifetimedService() {

  /**
   * Only registerUser adds to this list, and it routes the local user to meProperty, so the list
   * holds remote users only.
   */
  private val usersList = ViewableList<RdUserModel>()
  private val myConnectableUsersList = ViewableList<ConnectableUser>()
  private val meProperty = Property<RdUserModel?>(null)
  protected val followersList = ViewableList<RdUserModel>()
  protected val leadProperty = Property<RdUserModel?>(null)
  protected val sessionEnabledProperty = Property(false)
  private val hasGuestsProperty = Property(false)

  val users: IViewableList<RdUserModel> = usersList
  val connectableUsers: IViewableList<ConnectableUser> = myConnectableUsersList
  val me: IPropertyView<RdUserModel?> = meProperty
  val followers: IViewableList<RdUserModel> = followersList
  val lead: IPropertyView<RdUserModel?> = leadProperty
  var recentLead: IPropertyView<RdUserModel?> = Property(null)
  val sessionEnabled: IPropertyView<Boolean> = sessionEnabledProperty
  val hasGuests: IPropertyView<Boolean> = hasGuestsProperty
  /**
   * Defaults to true; subclasses may override it to disallow CWM actions.
   */
  open val cwmActionsAllowed: Boolean = true

  init {
    // Guests are users that are neither the owner nor the local user
    usersList.advise(serviceLifetime) {
      // Recomputed over the whole list on every change, so the flag reflects the list after each
      // add or remove.
      hasGuestsProperty.value = usersList.any { !it.isOwner && !it.isMe }
    }

    // Mirrors usersList for the service lifetime; each mirrored entry starts with connected set to
    // true.
    usersList.flowInto(serviceLifetime, myConnectableUsersList) { user ->
      ConnectableUser(user, Property(true))
    }

    if (!ApplicationManager.getApplication().isHeadlessEnvironment) {
      // Only the first change triggers the lookup, and its result is discarded, so the call
      // matters only for its effect.
      usersList.adviseOnce(serviceLifetime) {
        CodeWithMeEditorMarkService.getInstance(project)
      }
    }
  }

  /**
   * Routes the local user to meProperty and every other user into usersList, both scoped to the
   * given lifetime rather than removed here.
   */
  protected fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    val seed = 118286358087017L
    if (user.isMe) {
      // The lambda form builds the message, including the decoded fragments, only when debug
      // logging is enabled.
      logger.debug {
        decryptString(-1336258650 - -(-9121).toChar().code, -1336127580 + -(-6187).toChar().code, seed.toInt()) +
        user.userId.clientIdValue +
        decryptString(-1336258650 - -(-9124).toChar().code, -1336258650 - -(-10534).toChar().code, seed.toInt()) +
        user.name
      }

      meProperty.setValue(lifetime, user)
      return
    }

    logger.debug {
      decryptString(-1336258650 - -(-9123).toChar().code, -1336258650 - -(-7364).toChar().code, seed.toInt()) +
      user.userId.clientIdValue +
      decryptString(-1336258650 - -(-9126).toChar().code, -1336258650 - -(-9646).toChar().code, seed.toInt()) +
      user.name
    }

    usersList.addUnique(lifetime, user)
  }

  /**
   * A convenience method for obtaining the name of CWM-related action based on the user's role.
   */
  fun getCWMActionName(): String {
    val seed = 53592991282298L
    // A missing local user counts as not host, so the non-host name is returned.
    val isHost = me.value?.isHost ?: false
    return if (isHost) {
      decryptString(389408970 - (-13397).toChar().code, -389408970 - -(-29496).toChar().code, seed.toInt())
    }
    else {
      decryptString(389408970 - (-13396).toChar().code, 389408970 - (-26159).toChar().code, seed.toInt())
    }
  }

  /**
   * Copies the list with toList before filtering, so the result is a snapshot that later list
   * changes do not affect.
   */
  val connectedUsers: List<RdUserModel>
    get() = myConnectableUsersList
      .toList()
      .filter { it.connected.value }
      .map { it.user }

  // Leaves a full sync with the current lead, then stops following
  fun stopFollowingOrSync() {
    // Lead is read once before stopFollowing runs, so the full-sync check and the stop request use
    // the same lead.
    val currentLead = lead.value

    if (currentLead != null && isFullSyncWith(currentLead)) {
      requestStopFollowing(currentLead)
    }

    stopFollowing()
  }

  fun requestOtherToFollow() {
    stopFollowing()
    // Since usersList excludes the local user, only remote users are asked, each with force set to
    // true.
    usersList.forEach { requestFollowing(it, true) }
  }

  /**
   * True only when the user is both the one being followed and one of the followers, meaning the
   * two follow each other.
   */
  fun isFullSyncWith(user: RdUserModel): Boolean = lead.value == user && followers.contains(user)

  abstract fun jumpTo(user: RdUserModel)

  abstract fun startFollowing(user: RdUserModel)

  abstract fun stopFollowing()

  abstract fun requestFollowing(user: RdUserModel, force: Boolean)

  abstract fun requestStopFollowing(user: RdUserModel)


  abstract fun getUserById(id: RdUserId): RdUserModel?

  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?
  open fun createUserActions(user: RdUserModel): List<AnAction> {
    return listOf(
      createJumpToAction(this, user),
      createFollowAction(this, user),
      createStopFollowingAction(this, user),
      createFullSyncAction(this, user)
    )
  }

  fun hasRecentLead(users: IViewableList<RdUserModel>): Boolean {
    // Matching uses clientIdValue rather than object identity, so an equal id in a different model
    // instance still counts.
    if (recentLead.value == null) return false
    val recentLeadId = recentLead.value?.userId?.clientIdValue
    return users.stream().anyMatch { it.userId.clientIdValue == recentLeadId }
  }

  companion object {
    /**
     * Seven entries, used cyclically as chunk[i] xor (key xor POOL_MASK[i % 7]).
     */
    private val POOL_MASK = intArrayOf(6, 92, 51, 80, 36, 31, 23)

    /**
     * Contains 256 entries, indexed by the low byte of a slot's first character to get the shift
     * used in decryptString.
     */
    private val DECODE_KEYS = intArrayOf(
      246, 196, 183, 101, 36, 2, 254, 203, 50, 95,
      218, 118, 247, 149, 0, 19, 171, 99, 106, 26,
      81, 48, 156, 98, 164, 236, 24, 9, 197, 41,
      4, 88, 33, 79, 231, 208, 44, 109, 202, 193,
      255, 126, 56, 222, 100, 200, 198, 233, 21, 128,
      116, 165, 249, 76, 160, 122, 25, 115, 131, 210,
      180, 182, 51, 234, 155, 134, 159, 119, 190, 45,
      178, 46, 32, 63, 52, 240, 150, 60, 215, 212,
      181, 107, 235, 125, 243, 31, 138, 175, 54, 161,
      238, 114, 143, 28, 14, 148, 10, 20, 66, 201,
      42, 129, 78, 102, 241, 141, 73, 82, 16, 86,
      90, 53, 144, 110, 195, 61, 120, 121, 11, 37,
      112, 69, 153, 248, 92, 96, 252, 137, 163, 158,
      179, 18, 220, 204, 59, 35, 217, 108, 216, 17,
      174, 228, 205, 209, 127, 43, 89, 38, 105, 191,
      226, 57, 140, 83, 47, 229, 85, 55, 199, 77,
      70, 230, 111, 7, 12, 130, 147, 225, 135, 227,
      75, 58, 223, 87, 29, 93, 168, 219, 157, 177,
      167, 251, 186, 172, 133, 184, 3, 139, 103, 15,
      242, 34, 123, 49, 40, 27, 253, 39, 185, 84,
      132, 74, 245, 206, 142, 214, 211, 244, 146, 232,
      72, 1, 170, 67, 104, 187, 8, 124, 154, 65,
      30, 97, 5, 173, 188, 221, 94, 166, 22, 71,
      189, 145, 224, 117, 13, 136, 176, 192, 113, 250,
      237, 91, 64, 239, 68, 162, 151, 80, 169, 152,
      6, 23, 194, 213, 207, 62
    )

    // Encrypted string pool, decoded lazily by decryptString
    private val stringTable: Array<String?> = buildStringTable()
    /**
     * Holds decoded strings by slot, so each slot is decoded at most once and then served from
     * here.
     */
    private val stringCache = arrayOfNulls<String>(15)

    private val logger = Logger.getInstance(UserManager::class.java)

    fun getInstance(project: Project): UserManager = project.service()

    private fun buildStringTable(): Array<String?> {
      // Both blobs write into this one 15-slot table. The second starts at the index the first
      // returns, so the slots stay contiguous.
      val table = arrayOfNulls<String>(15)
      val next = unpackBlob("_\u0005j\u0009}FN\u0001_\u0001_\u001fc²\u001a×\u0003%q3Ê=[\u009c{¶ï×Q\u0090\u0010\u001e\u0008±Ñh¥Ú¨.\u001eÁ³\u0006PzF\u00a0X\u0006\u0017\u0019¨U\u0094êML>m\u009c¯¨ðx9\u001c\u0090ÍYJV\u0016÷\u0006Cê\u0024²\u0014D", 7, 116, table, 0)
      unpackBlob("\u0018B\u0001\u0018\u0001\u0018\u000bÿ£Ðy¶.ZÏÔ->\u000aÿ\u0083æÙ¹\u001a\u001d5\u0088½\u0001\u0018\u0001\u0018\u0001\u0018", 2, 51, table, next)
      return table
    }

    // Splits a blob of length-prefixed chunks into the table, unmasking each chunk
    private fun unpackBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var index = start
      var offset = 0
      var length = firstLength
      while (true) {
        val chars = blob.substring(offset, offset + length).toCharArray()
        var i = 0
        // The do-while reads chars[0] before testing the size, so every chunk must hold at least
        // one character.
        do {
          chars[i] = (chars[i].code xor (key xor POOL_MASK[i % 7])).toChar()
          i++
        } while (i < chars.size)
        table[index++] = String(chars).intern()
        offset += length
        if (offset >= blob.length) return index
        length = blob[offset].code
        offset++
      }
    }

    private fun decryptString(id: Int, seed: Int, salt: Int): String {
      // The slot must land in 0 to 14 to index the 15-entry table and cache; a null table entry
      // throws at the !! below.
      val slot = (id xor salt xor 0x296f) and 0xffff
      if (stringCache[slot] == null) {
        val chars = stringTable[slot]!!.toCharArray()
        val shift = DECODE_KEYS[chars[0].code and 0xff]
        val mixed = seed xor salt
        // Keys wrap into 0 to 255. With a low byte of 10 and a shift of 30, the result is -20, and
        // adding 256 gives 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The rotate-right-by-3 of an 8-bit key is mixed with the decoded character, so each
            // key depends on all earlier output at that parity. For example, a key of 9 rotates to
            // 33 before the xor.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        stringCache[slot] = String(chars).intern()
      }
      return stringCache[slot]!!
    }
  }
}
