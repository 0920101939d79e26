/*
 * Lists the device's private IPv4 addresses, with Wi-Fi, hotspot and ethernet interfaces first. It
 * also offers the checks it uses and a strict dotted-quad parser. getIpAddresses filters
 * interfaces by state and by isAllowedInterface, then keeps only addresses that pass
 * isPrivateAddress.
 */
package com.lorridor

import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.UnknownHostException

internal object LocalIpAddresses {
    /**
     * A prefix is matched anywhere in the name, so "v4-wlan0" is rejected even though it contains
     * "wlan".
     */
    private val ignoredInterfacePrefixes = listOf(
        "rmnet",
        "ccmni",
        "pdp",
        "ppp",
        "tun",
        "tap",
        "ipsec",
        "clat",
        "v4-",
        "dummy",
        "radio",
        "wwan",
        "seth",
    )

    private val preferredInterfacePrefixes = listOf(
        "wlan",
        "swlan",
        "ap",
        "softap",
        "eth",
    )

    fun getIpAddresses(): List<String> {
        // A failed or null enumeration gives an empty list instead of an error.
        val interfaces = try {
            NetworkInterface.getNetworkInterfaces()
                ?.toList()
                .orEmpty()
        } catch (_: IOException) {
            emptyList<NetworkInterface>()
        }

        return interfaces
            .asSequence()
            .filter { networkInterface ->
                try {
                    networkInterface.isUp &&
                        !networkInterface.isLoopback &&
                        isAllowedInterface(networkInterface.name)
                } catch (_: IOException) {
                    false
                }
            }
            // Preferred interfaces (Wi-Fi, hotspot, ethernet) come first
            .sortedWith(compareBy<NetworkInterface> { networkInterface ->
                if (preferredInterfacePrefixes.any { networkInterface.name.contains(it) }) 0 else 1
            })
            .flatMap { networkInterface ->
                networkInterface.inetAddresses
                    .toList()
                    .asSequence()
            }
            .filter(::isPrivateAddress)
            .mapNotNull { it.hostAddress }
            .distinct()
            .take(8)
            .toList()
    }

    fun isPrivateAddress(address: InetAddress): Boolean {
        if (address !is Inet4Address) return false

        // Bytes are signed, so masking turns -64 into 192.
        val octets = address.address.map { it.toInt() and 0xff }
        // Accepts 10/8, 172.16/12, 192.168/16 and link-local 169.254/16.
        return octets[0] == 10 ||
            (octets[0] == 172 && octets[1] in 16..31) ||
            (octets[0] == 192 && octets[1] == 168) ||
            (octets[0] == 169 && octets[1] == 254)
    }

    fun isAllowedInterface(name: String): Boolean {
        return ignoredInterfacePrefixes.none { prefix -> name.contains(prefix) }
    }

    @Throws(UnknownHostException::class)
    fun parseIpv4Address(value: String): InetAddress? {
        val parts = value.split(".")
        if (parts.size != 4) return null

        val address = ByteArray(4)
        parts.forEachIndexed { index, part ->
            if (part.isEmpty() || part.length > 3 || part.any { it !in '0'..'9' }) return null
            val octet = part.toInt()
            if (octet !in 0..255) return null
            address[index] = octet.toByte()
        }

        return InetAddress.getByAddress(address)
    }
}
