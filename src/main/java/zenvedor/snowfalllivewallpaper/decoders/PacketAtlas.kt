/*
 * Pairs nullable PNG bytes with a nullable atlas string in one Serializable value.
 */
package zenvedor.snowfalllivewallpaper.decoders

import java.io.Serializable

class PacketAtlas(
    val png: ByteArray?,
    val atlas: String?
) : Serializable
