package com.intellij.cwm.plugin.common.control

import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.Color

/** A colour of the user's own, the same each time. */
fun RdUserModel.getBackgroundColor(): Color = Color.getHSBColor(Math.floorMod(userId.clientIdValue.hashCode(), 360) / 360f, 0.7f, 0.9f)
