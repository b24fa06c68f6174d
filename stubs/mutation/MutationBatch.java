// Stand-in for the doc store library's MutationBatch.
package mutation;

import java.util.List;

public final class MutationBatch {
    public final List<Mutation> mutations;

    public MutationBatch(Mutation... mutations) {
        this.mutations = List.of(mutations);
    }
}
