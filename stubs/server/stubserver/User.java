/* Part of the stand-in server (see StubServer): an account and what the areas keep about it. */
package stubserver;

import java.util.LinkedHashSet;
import java.util.Set;

final class User {
    final String name;
    String password;
    /** ADMIN, BROADCASTER, GUEST, or USER for a regular account. */
    String role;
    /** Confirmed e-mail address ("" when none), and an address waiting for its code. */
    String email = "", pendingEmail = "", code = "";
    String notice = "";
    /** The channel this account holds: claimed from the pool, or a BROADCASTER's fixed one ("" = none). */
    String channel = "";
    /** The current stream key of that channel and when the claim ends (0 = no end). */
    String streamKey = "";
    long claimEnds;
    String stageName = "", firstName = "", lastName = "", country = "", color = "";
    /** Lower-case usernames. */
    final Set<String> friends = new LinkedHashSet<>();
    final Set<String> blocked = new LinkedHashSet<>();
    final long created;

    User(String name, String password, String role, long created) {
        this.name = name;
        this.password = password;
        this.role = role;
        this.created = created;
    }

    String key() { return name.toLowerCase(java.util.Locale.ROOT); }
}
