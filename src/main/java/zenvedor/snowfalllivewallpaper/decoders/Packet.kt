/*
 * Holds byte arrays and two strings together as one Serializable value.
 */
package zenvedor.snowfalllivewallpaper.decoders

import java.io.Serializable
import java.util.ArrayList

class Packet(
    val p: ByteArray?,
    val l: ByteArray?,
    val lights: ArrayList<ByteArray?>?,
    val pInst: String,
    val lInst: String
) : Serializable
