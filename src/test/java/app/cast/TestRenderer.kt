/*
 * Stands in for a media renderer on loopback so that discovery and control code can be tested
 * against it. A daemon thread answers every UDP datagram on 1900 with a reply whose LOCATION
 * points at the HTTP server's description page. That page lists two services, and their control
 * paths fall to the catch-all context, which records each call in actions before it answers. Tests
 * read actions or names() after driving the code; close() ends both servers and so the listener
 * thread.
 */
package app.cast

import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Test double of a DLNA renderer on loopback: answers a unicast M-SEARCH on UDP 1900, serves its
 * description and records the SOAP actions it gets (with their bodies).
 */
class TestRenderer : AutoCloseable {
    /**
     * Pairs of action name and raw request body in arrival order; a copy-on-write list, so handler
     * threads can add while the test thread reads.
     */
    val actions = CopyOnWriteArrayList<Pair<String, String>>()
    /**
     * Port 0 lets the system pick a free port, read back through port.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * A fixed port: the constructor throws if 1900 on loopback is already bound.
     */
    private val udp = DatagramSocket(1900, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = http.address.port

    init {
        http.createContext("/description.xml") { exchange ->
            val xml = "<root><device><friendlyName>Bedroom TV</friendlyName><modelName>Renderer X</modelName>" +
                "<UDN>uuid:bedroom</UDN><serviceList>" +
                "<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>/av</controlURL></service>" +
                "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><controlURL>/rc</controlURL></service>" +
                "</serviceList></device></root>"
            val bytes = xml.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            // A header ending in "#Play" gives Play; without '#' the whole value, minus quotes, is
            // kept, and a missing header gives "".
            val action = exchange.requestHeaders.getFirst("SOAPACTION").orEmpty().substringAfter('#').trim('"')
            actions.add(action to body)
            val answer = when (action) {
                "GetTransportInfo" -> "<CurrentTransportState>PLAYING</CurrentTransportState>"
                "GetPositionInfo" -> "<RelTime>0:00:05</RelTime><TrackDuration>0:00:00</TrackDuration>"
                else -> ""
            }
            // The reply element is named after the action, so Play answers PlayResponse.
            val bytes = "<s:Envelope><s:Body><u:${action}Response>$answer</u:${action}Response></s:Body></s:Envelope>".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        // The buffer is reused for each packet and its content is never checked, so any datagram
        // gets the same reply.
        Thread {
            val buffer = ByteArray(2048)
            while (!udp.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                // close() makes the blocking receive throw, and that ends the thread.
                runCatching { udp.receive(packet) }.onFailure { return@Thread }
                val reply = "HTTP/1.1 200 OK\r\nLOCATION: http://127.0.0.1:$port/description.xml\r\n" +
                    "ST: urn:schemas-upnp-org:service:AVTransport:1\r\n\r\n"
                val bytes = reply.toByteArray()
                // Send failures are dropped so the listener keeps running.
                runCatching { udp.send(DatagramPacket(bytes, bytes.size, packet.address, packet.port)) }
            }
        }.apply { isDaemon = true }.start()
    }

    fun names(): List<String> = actions.map { it.first }

    override fun close() {
        http.stop(0)
        udp.close()
    }
}
