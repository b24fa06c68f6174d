// Stand-in for the doc store library's User.
package auth;

public final class User {
    public final String uid;

    public User(String uid) {
        this.uid = uid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User u && uid.equals(u.uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }
}
