// Stand-in for the doc store library's Mutation.
package mutation;

import model.DocumentKey;

public final class Mutation {
    public final DocumentKey key;

    public Mutation(DocumentKey key) {
        this.key = key;
    }
}
