/*
 * Supplies the helpers behind a row of user circles in a shared session: choosing which users fill
 * the three visible slots, counting users, building tooltip and overflow texts, toggling follow
 * mode on a click, and opening the per-user action popup or the follow-me tip. Message keys and
 * fixed texts are stored in a packed, masked table. unpackStrings fills that table once at class
 * load, and decodeString unmasks one entry on first use and caches it. Top-level initializers run
 * in textual order, so encodedStrings is filled before decodedStrings is created and before any
 * decodeString call.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CodeWithMeUsersGroup
import com.intellij.cwm.plugin.common.toolbar.createActionGroup
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.getHost
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.ide.DataManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsActions
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.GotItComponentBuilder
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector

// Packed string table, unpacked once when the file class is loaded
private val encodedStrings: Array<String?> = unpackStrings()
/**
 * Lazy cache indexed by the same slot as encodedStrings and sized like the table that
 * unpackStrings allocates.
 */
private val decodedStrings = arrayOfNulls<String>(19)

/**
 * Previously shown users keep their first three positions if they are still connected or are the
 * local user. Priority users are then written from slot 0 upward, each skipped if already shown,
 * and each write replaces whatever sat in that slot.
 */
fun getUsersForCirclePanel(prevVisibleUsers: List<RdUserModel>, userManager: UserManager): List<RdUserModel> {
  val allUsers = userManager.connectedUsers
  val stillVisibleUsers = prevVisibleUsers.filter { it.isMe() || allUsers.contains(it) }
  // Example: surviving users A and B give [A, B, null]. Positions past the surviving list start as
  // null.
  val majorUsers = MutableList(3) { if (it < stillVisibleUsers.size) stillVisibleUsers[it] else null }

  var freeSlot = 0

  // Only in the new UI does the local user claim slot 0 ahead of the host.
  if (ExperimentalUI.isNewUI()) {
    userManager.me.value?.let { me ->
      majorUsers[freeSlot++] = me
    }
  }

  userManager.getHost()?.let { host ->
    if (!majorUsers.contains(host)) {
      majorUsers[freeSlot++] = host
    }
  }

  // Unlike the host, the lead is placed only while it is among the connected users.
  userManager.lead.value?.let { lead ->
    if (!majorUsers.contains(lead) && allUsers.contains(lead)) {
      majorUsers[freeSlot++] = lead
    }
  }

  // Fills the remaining slots from connectedUsers in their order: a filled slot is stepped over,
  // and an empty one takes the next connected user not already shown. Example: slots [H, null,
  // null] and connected [H, X, Y] skip H, put X in slot 1 and Y in slot 2. The loop ends when
  // slots or users run out.
  var userIndex = 0
  while (freeSlot in majorUsers.indices && userIndex in allUsers.indices) {
    if (majorUsers[freeSlot] != null) {
      freeSlot += 1
    }
    else {
      val user = allUsers[userIndex]
      if (!majorUsers.contains(user)) {
        majorUsers[freeSlot++] = user
      }
      userIndex++
    }
  }

  // Dropping the unfilled slots yields zero to three users.
  return majorUsers.filterNotNull()
}

fun showMakeEveryoneFollowYouPopup(project: Project, point: RelativePoint) {
  val userManager = UserManager.getInstance(project)
  // Without a known local user no tip is shown.
  val me = userManager.me.value?:return
  // A got-it balloon whose single link asks the other users to follow the local user, headed by
  // that user's name with extra text.
  GotItComponentBuilder {
    link(CodeWithMeCommonBundle.message(decodeString(2100003540 - 36089, 2100003540 - 43125, 17302323287037L.toInt()))) {
      userManager.requestOtherToFollow()
    }
  }.withHeader(CodeWithMeUsersGroup.getNameWithInfo(me, CodeWithMeUsersGroup.getAdditionText(me, CodeWithMeCommonBundle.message(
    decodeString(-1486989150 - 29533, -1486989150 - 27281, 24070483755895L.toInt()))), false))
    .showButton(false).build(project) {
      // The balloon closes on an outside click or on the link, has no callout and opens below the
      // given point.
      setHideOnClickOutside(true)
      setShowCallout(false)
      setHideOnLinkClick(true)
    }.show(point, Balloon.Position.below)
}

fun toggleCircleFollowState(project: Project, user: RdUserModel) {
  val userManager = UserManager.getInstance(project)
  // A click on the current lead stops following; a click on anyone else jumps to that user and
  // then follows them, so repeated clicks on one circle toggle the state. Each branch logs its own
  // lifecycle event first.
  if (userManager.lead.value != user) {
    CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCircleLeftClickStart(user)
    userManager.jumpTo(user)
    userManager.startFollowing(user)
  } else {
    CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCircleLeftClickStop(user)
    userManager.stopFollowingOrSync()
  }
}

/**
 * Right-click handler: logs the click, then shows that user's action group in a popup titled with
 * the user's name. The data context is taken from the component the point refers to.
 */
fun circleShowUserGroupPopup(project: Project, user: RdUserModel, point: RelativePoint) {
  CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCircleRightClick(user)
  val userManager = UserManager.getInstance(project)
  val actionGroup = createActionGroup(userManager, user)
  val popupTitle = CodeWithMeUsersGroup.getName(user)
  val popup = JBPopupFactory.getInstance().createActionGroupPopup(popupTitle, actionGroup, DataManager.getInstance().getDataContext(
    point.originalComponent), null, false)
  popup.show(point)
}

fun getCircleTooltipText(lead: RdUserModel?, user: RdUserModel): String {
  // The cases are checked in order, so a local user who is also the lead gets the first text.
  return when {
    user.isMe() -> CodeWithMeCommonBundle.message(decodeString(-853527840 + 58352, 853396770 + 59535, 102405758693615L.toInt()))
    lead == user -> CodeWithMeCommonBundle.message(decodeString(-853527840 + 58355, -853396770 - 48894, 102405758693615L.toInt()))
    else -> CodeWithMeCommonBundle.message(decodeString(-853527840 + 58354, -853396770 - 51501, 102405758693615L.toInt()))
  }
}

/**
 * Old UI or a disabled session reports the connected count as is; the new UI with the session
 * enabled adds one, so 4 connected users give 5.
 */
@Suppress("DuplicatedCode")
fun getUserCountForUserPane(userManager: UserManager): Int {
  return if (!ExperimentalUI.isNewUI()) {
    userManager.connectedUsers.size
  }
  else if (!userManager.sessionEnabled.value) {
    userManager.connectedUsers.size
  }
  else {
    userManager.connectedUsers.size + 1
  }
}

@NlsActions.ActionText
fun createMoreUsersIconText(moreUsers: Int): String {
  // The assertion only runs when JVM assertions are enabled; otherwise a zero or negative count is
  // returned as its digits.
  assert(moreUsers > 0) { decodeString(-1559208720 + 4266, -1559208720 - 14410, 1281459473313L.toInt()) }
  // Counts 1 to 9 become their digit, and 10 or more map to a single fixed text from the table.
  return if (moreUsers > 9) decodeString(-1559208720 + 4265, -1559208720 - 12420, 1281459473313L.toInt()) else "$moreUsers"
}

// Splits the packed segments into length-prefixed chunks; the first chunk's length of each segment is given separately
private fun unpackStrings(): Array<String?> {
  // Each triple holds packed data, the first chunk's length and a key. The count carries across
  // triples, so all chunks land in one array in order.
  val strings = arrayOfNulls<String>(19)
  var count = 0
  for ((data, firstLength, key) in listOf(Triple("iUmV\u0016djiUmV\u0016djiU\u0001i\u0001i\u0001i\u000a¦ÙahOA\u0006õÔU\u0001i\u0001i\u0001i\u0001i", 16, 37), Triple("\u0014[dk¼r+Ê(³\u008d\u000bq\u008bÈq)1\u0099½~¬E\u000b\u0014¯dõ¼¡+¶>ó\u008f\u00011)\u0093\u008bR\u0013\u008dF\u000cOç.2öq\u000f×iÓí\u0006tä\u000e0à=\u000c\u0083AáÖ?¼\u0089[\u0009X\u0009ù+Ó1\u0003M\u0097÷\u00011\u0013¿î\u0011Ý\u0012¤þ\u0002\u0084ý\u0084¼xHûz·Pq\u00011\u00011", 11, 125))) {
    var length = firstLength
    var pos = -1
    // pos starts at -1 so that pos++ lands on 0 for the first chunk and, later, steps past the
    // length character. Example: with firstLength 16, chars 0–15 form the first chunk, char 16
    // gives the next length, and the next chunk starts at 17.
    while (true) {
      pos++
      strings[count++] = unmaskChunk(data.substring(pos, pos + length), key)
      pos += length
      if (pos >= data.length) break
      length = data[pos].code
    }
  }
  return strings
}

/**
 * Each character is XORed with the key combined with one of seven masks chosen by position mod 7;
 * for example, position 8 uses the mask for 1.
 */
private fun unmaskChunk(chunk: String, key: Int): String {
  val chars = chunk.toCharArray()
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 97
      1 -> 93
      2 -> 101
      3 -> 94
      4 -> 30
      5 -> 108
      else -> 98
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}

// Decodes and caches the table entry selected by the given values
private fun decodeString(index: Int, key: Int, seed: Int): String {
  // Only the low 16 bits of the combined value are used as the table slot.
  val slot = (index xor seed xor 0xffffa636.toInt()) and 0xffff
  if (decodedStrings[slot] == null) {
    val chars = encodedStrings[slot]!!.toCharArray()
    // A 256-entry substitution on the low byte of the entry's first character gives the offset
    // subtracted from both running keys.
    val offset = when (chars[0].code and 0xff) {
      0 -> 177; 1 -> 175; 2 -> 127; 3 -> 235; 4 -> 58; 5 -> 22; 6 -> 123; 7 -> 230
      8 -> 243; 9 -> 7; 10 -> 181; 11 -> 130; 12 -> 76; 13 -> 169; 14 -> 4; 15 -> 212
      16 -> 241; 17 -> 157; 18 -> 105; 19 -> 141; 20 -> 80; 21 -> 200; 22 -> 71; 23 -> 172
      24 -> 89; 25 -> 122; 26 -> 14; 27 -> 25; 28 -> 24; 29 -> 152; 30 -> 220; 31 -> 112
      32 -> 11; 33 -> 21; 34 -> 114; 35 -> 129; 36 -> 6; 37 -> 5; 38 -> 36; 39 -> 192
      40 -> 56; 41 -> 131; 42 -> 91; 43 -> 196; 44 -> 142; 45 -> 239; 46 -> 210; 47 -> 77
      48 -> 103; 49 -> 73; 50 -> 222; 51 -> 147; 52 -> 70; 53 -> 144; 54 -> 206; 55 -> 3
      56 -> 34; 57 -> 40; 58 -> 140; 59 -> 216; 60 -> 64; 61 -> 161; 62 -> 28; 63 -> 32
      64 -> 166; 65 -> 99; 66 -> 186; 67 -> 198; 68 -> 132; 69 -> 154; 70 -> 205; 71 -> 47
      72 -> 134; 73 -> 65; 74 -> 213; 75 -> 201; 76 -> 16; 77 -> 247; 78 -> 35; 79 -> 84
      80 -> 148; 81 -> 78; 82 -> 75; 83 -> 231; 84 -> 209; 85 -> 232; 86 -> 182; 87 -> 219
      88 -> 52; 89 -> 13; 90 -> 126; 91 -> 102; 92 -> 146; 93 -> 57; 94 -> 160; 95 -> 150
      96 -> 8; 97 -> 246; 98 -> 234; 99 -> 238; 100 -> 86; 101 -> 176; 102 -> 190; 103 -> 69
      104 -> 12; 105 -> 31; 106 -> 38; 107 -> 251; 108 -> 138; 109 -> 1; 110 -> 215; 111 -> 252
      112 -> 119; 113 -> 63; 114 -> 110; 115 -> 30; 116 -> 27; 117 -> 120; 118 -> 211; 119 -> 118
      120 -> 245; 121 -> 225; 122 -> 151; 123 -> 95; 124 -> 202; 125 -> 137; 126 -> 242; 127 -> 97
      128 -> 121; 129 -> 113; 130 -> 187; 131 -> 66; 132 -> 48; 133 -> 94; 134 -> 248; 135 -> 111
      136 -> 143; 137 -> 115; 138 -> 165; 139 -> 254; 140 -> 85; 141 -> 184; 142 -> 26; 143 -> 44
      144 -> 79; 145 -> 227; 146 -> 88; 147 -> 155; 148 -> 218; 149 -> 156; 150 -> 249; 151 -> 51
      152 -> 109; 153 -> 149; 154 -> 107; 155 -> 39; 156 -> 145; 157 -> 168; 158 -> 96; 159 -> 17
      160 -> 41; 161 -> 133; 162 -> 10; 163 -> 226; 164 -> 93; 165 -> 18; 166 -> 124; 167 -> 23
      168 -> 125; 169 -> 92; 170 -> 179; 171 -> 162; 172 -> 233; 173 -> 60; 174 -> 164; 175 -> 87
      176 -> 50; 177 -> 174; 178 -> 117; 179 -> 46; 180 -> 61; 181 -> 208; 182 -> 255; 183 -> 45
      184 -> 54; 185 -> 228; 186 -> 20; 187 -> 116; 188 -> 153; 189 -> 159; 190 -> 55; 191 -> 185
      192 -> 68; 193 -> 2; 194 -> 217; 195 -> 163; 196 -> 191; 197 -> 253; 198 -> 67; 199 -> 98
      200 -> 199; 201 -> 223; 202 -> 224; 203 -> 72; 204 -> 178; 205 -> 170; 206 -> 136; 207 -> 195
      208 -> 43; 209 -> 81; 210 -> 236; 211 -> 83; 212 -> 167; 213 -> 173; 214 -> 104; 215 -> 0
      216 -> 158; 217 -> 180; 218 -> 37; 219 -> 101; 220 -> 108; 221 -> 207; 222 -> 189; 223 -> 33
      224 -> 250; 225 -> 42; 226 -> 229; 227 -> 74; 228 -> 240; 229 -> 90; 230 -> 128; 231 -> 188
      232 -> 106; 233 -> 214; 234 -> 204; 235 -> 100; 236 -> 15; 237 -> 171; 238 -> 135; 239 -> 29
      240 -> 183; 241 -> 19; 242 -> 194; 243 -> 221; 244 -> 197; 245 -> 62; 246 -> 9; 247 -> 193
      248 -> 53; 249 -> 244; 250 -> 237; 251 -> 139; 252 -> 203; 253 -> 49; 254 -> 59
      else -> 82
    }
    // The even key comes from the low byte of key xor seed and the odd key from its second byte.
    // Each is reduced by the offset and wrapped into 0–255; for example, a byte of 10 with offset
    // 20 gives 246.
    val mixed = key xor seed
    var evenKey = (mixed and 0xff) - offset
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - offset
    if (oddKey < 0) {
      oddKey += 256
    }
    // Even and odd positions are unmasked with separate running keys. After each character its key
    // is rotated right by three within a byte and XORed with the decoded character, so every
    // character depends on the earlier ones of the same parity.
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    // Interned and cached, so later calls for this slot skip decoding and return the same
    // instance.
    decodedStrings[slot] = String(chars).intern()
  }
  return decodedStrings[slot]!!
}
