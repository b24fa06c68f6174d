// Stand-in for the doc store library's SnapshotVersion.
package model;

public record SnapshotVersion(long micros) {
}
