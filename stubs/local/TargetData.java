// Stand-in for the doc store library's TargetData.
package local;

import core.Target;
import model.SnapshotVersion;
import proto.Bytes;

public final class TargetData {
    public final Target target;
    public final int targetId;
    public final long sequenceNumber;
    public final QueryPurpose purpose;
    public final SnapshotVersion snapshotVersion, lastLimboFreeSnapshotVersion;
    public final Bytes resumeToken;

    public TargetData(Target target, int targetId, long sequenceNumber, QueryPurpose purpose,
            SnapshotVersion snapshotVersion, SnapshotVersion lastLimboFreeSnapshotVersion, Bytes resumeToken) {
        this.target = target;
        this.targetId = targetId;
        this.sequenceNumber = sequenceNumber;
        this.purpose = purpose;
        this.snapshotVersion = snapshotVersion;
        this.lastLimboFreeSnapshotVersion = lastLimboFreeSnapshotVersion;
        this.resumeToken = resumeToken;
    }
}
