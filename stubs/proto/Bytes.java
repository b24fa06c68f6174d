// Stand-in for the doc store library's Bytes.
package proto;

public record Bytes(byte[] data) {
}
