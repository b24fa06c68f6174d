// Stand-in for the doc store library's HeaderWhitelist.
package remote;

import java.util.Set;

public final class HeaderWhitelist {
    public static final Set<String> NAMES = Set.of("date", "server", "via", "x-request-id");
}
