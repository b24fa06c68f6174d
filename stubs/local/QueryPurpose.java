// Stand-in for the doc store library's QueryPurpose.
package local;

public enum QueryPurpose {
    LISTEN, LIMBO_RESOLUTION
}
