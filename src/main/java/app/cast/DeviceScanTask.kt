/*
 * Runs one of four jobs chosen by index: 0 searches for UPnP renderers over SSDP, 1 and 2 send
 * play or pause, and any other value searches for Cast devices over mDNS. Found devices go to the
 * owner's addDevice. SSDP replies are resolved on the owner's executor, while mDNS replies are
 * built into devices on this thread. Play and pause go to castController and to dlnaController
 * independently, and each is skipped when its controller is null. runCatching swallows any
 * exception from either scan.
 */
package app.cast

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketAddress
import java.net.SocketTimeoutException

class DeviceScanTask(
		val owner: CastDiscoveryManager,
		val index: Int,
	): Runnable {
		
		override
		fun run(): Unit {
			when(this.index) {
				// SSDP discovery of UPnP media renderers.
				0 -> runCatching {
					val group = InetAddress.getByName("239.255.255.250");
					val targets = listOf(
						"urn:schemas-upnp-org:device:MediaRenderer:1",
						"urn:schemas-upnp-org:service:AVTransport:1",
						"ssdp:all"
					);
					DatagramSocket().use {
						// Each receive waits at most 1.5 s, and a timeout ends the loop. So the
						// scan stops at the first 1.5 s of silence or at the 4 s deadline.
						it.soTimeout = 1500;
						it.broadcast = true;
						
						for(target in targets) {
							val payload = (
								"M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n" +
								"ST: $target\r\n\r\n"
							).toByteArray(Charsets.US_ASCII);
							// All three M-SEARCH requests go out before listening starts, so
							// replies to any of them are gathered by one loop.
							it.send(DatagramPacket(payload, payload.size, group, 1900));
						}
						
						// One device can answer several search targets with the same location, and
						// this set lets each location be fetched only once.
						val discovered = hashSetOf<String>();
						val packetBuffer = ByteArray(4096);
						val deadline = System.currentTimeMillis() + 4000;
						
						// The deadline is checked only between receives, so the loop can overrun
						// it by up to one socket timeout.
						while(System.currentTimeMillis() < deadline) {
							val packet = DatagramPacket(packetBuffer, packetBuffer.size);
							try {
								it.receive(packet);
								val response = String(packet.data, 0, packet.length, Charsets.UTF_8);
								// Replies without a location header are dropped without ending the
								// loop.
								val location = CastDiscoveryManager.parseLocationHeader(response) ?: continue;
								if(!discovered.add(location)) {
									continue;
								}
								
								// Fetching runs on the executor so slow device lookups do not hold
								// up the receive loop. A device is added only when fetchDlnaDevice
								// returns non-null.
								this.owner.executor.execute {
									this.owner.fetchDlnaDevice(location)?.let { device ->
										this.owner.addDevice(device);
									};
								};
							} catch(ignored: SocketTimeoutException) {
								break;
							}
						}
					};
				}
				
				1 -> {
					val dlna = this.owner.castController;
					val transportId = dlna?.transportId;
					if(dlna != null && transportId != null) {
						val sessionId = dlna.mediaSessionId;
						// PLAY is sent only once a positive media session id exists. Each message
						// takes the next request id from requestIds.
						if(sessionId > 0) {
							dlna.send(
								destination = transportId,
								namespace = "urn:x-cast:com.google.cast.media",
								payloadUtf8 = "{\"type\":\"PLAY\",\"mediaSessionId\":${sessionId},\"requestId\":${dlna.requestIds.getAndIncrement()}}"
							);
						}
					}
					
					// The local state becomes PLAYING and listeners are notified right after
					// invokeAction returns, and no result is read from the call.
					this.owner.dlnaController?.let {
						// With no AVTransport control URL the whole DLNA branch is skipped.
						val url = it.device.avTransportControlUrl ?: return@let;
						it.invokeAction(url, "urn:schemas-upnp-org:service:AVTransport:1", "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
						it.state = it.state.copy(playerState = "PLAYING");
						it.stateListener(it.state);
					}
				}
				
				2 -> {
					val dlna = this.owner.castController;
					val transportId = dlna?.transportId;
					if(dlna != null && transportId != null) {
						val sessionId = dlna.mediaSessionId;
						if(sessionId > 0) {
							dlna.send(
								destination = transportId,
								namespace = "urn:x-cast:com.google.cast.media",
								payloadUtf8 = "{\"type\":\"PAUSE\",\"mediaSessionId\":${sessionId},\"requestId\":${dlna.requestIds.getAndIncrement()}}"
							);
						}
					}
					
					this.owner.dlnaController?.let {
						val url = it.device.avTransportControlUrl ?: return@let;
						it.invokeAction(url, "urn:schemas-upnp-org:service:AVTransport:1", "Pause", "<InstanceID>0</InstanceID>");
						it.state = it.state.copy(playerState = "PAUSED");
						it.stateListener(it.state);
					}
				}
				
				// mDNS discovery of Google Cast devices.
				else -> runCatching {
					val group = InetAddress.getByName("224.0.0.251");
					val query = CastDiscoveryManager.buildDnsQuery();
					// The socket is created unbound so reuseAddress can be set before binding to
					// an ephemeral port.
					MulticastSocket(null as SocketAddress?).use {
						it.reuseAddress = true;
						it.soTimeout = 1800;
						it.bind(InetSocketAddress(0));
						repeat(2) { _ ->
							it.send(DatagramPacket(query, query.size, group, 5353));
						}
						
						val buffer = ByteArray(4096);
						val deadline = System.currentTimeMillis() + 3500;
						
						while(System.currentTimeMillis() < deadline) {
							val packet = DatagramPacket(buffer, buffer.size);
							try {
								it.receive(packet);
								val host = packet.address?.hostAddress ?: continue;
								// Loopback senders and IPv6 senders, whose addresses contain a
								// colon, are ignored.
								if(host.startsWith("127.") || host.contains(':')) {
									continue;
								}
								
								val payload = String(packet.data, 0, packet.length, Charsets.ISO_8859_1);
								if(!payload.contains("_googlecast")) {
									continue;
								}
								
								// The name comes from the packet's fn= value, then the owner's
								// fetchEurekaName lookup, then a label built from the host.
								val name =
									CastDiscoveryManager.findNameInPacket("fn=", packet.length, packet.data) ?:
									this.owner.fetchEurekaName(host) ?:
									"Cast Device ($host)";
								val model = CastDiscoveryManager.findNameInPacket("md=", packet.length, packet.data).orEmpty();
								// Without an id= value the identifier falls back to host:8009, and
								// the device id always gets the cast: prefix.
								val identifier = CastDiscoveryManager.findNameInPacket("id=", packet.length, packet.data) ?: "$host:8009";
								this.owner.addDevice(
									CastDevice(
										id = "cast:$identifier",
										name = name,
										modelName = model,
										port = 8009,
										host = host
									)
								);
							} catch(ignored: SocketTimeoutException) {
								break;
							}
						}
					};
				}
			}
		}
	}
