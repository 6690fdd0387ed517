/*
 * Common contract for WebSocket server messages, exposing only their tag.
 */
package network

/**
 * A message the server sends over the WebSocket; [type] is its "type" tag.
 */
interface ServerMessage {
    val type: String
}
