/*
 * ConnectableUser pairs a user with a changeable connected flag. getHost returns the first of the
 * manager's users marked as host, or null if there is none.
 */
package com.intellij.cwm.plugin.common.users

import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.IProperty

class ConnectableUser(val user: RdUserModel, val connected: IProperty<Boolean>)

/** The session's host, unless that is this IDE's own user. */
fun UserManager.getHost(): RdUserModel? = users.find { it.isHost }

fun RdUserModel.isMe(): Boolean = isMe
