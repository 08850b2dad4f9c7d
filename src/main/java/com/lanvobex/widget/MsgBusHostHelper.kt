/*
 * Looks up a MsgBusHost for a context through AUtils.findContextByClass. fromContextOrThrow throws
 * NullPointerException when none is found, while fromContext returns null.
 */
package com.lanvobex.widget

import android.content.Context
import com.lanvobex.utils.AUtils

object MsgBusHostHelper{ 
  
  @JvmStatic
  fun fromContextOrThrow(context: Context): MsgBusHost {
    return AUtils.findContextByClass(context, MsgBusHost::class.java)!! as MsgBusHost
  }

  fun fromContext(context: Context): MsgBusHost? {
    return AUtils.findContextByClass(context, MsgBusHost::class.java) as MsgBusHost?
  }
}
