package de.dfki.tecs.util;

import de.dfki.tecs.basetypes.Version;

public class VersionHelper {
    /**
     * Checks if a user of an interface is compatible with the provider of an interface.
     *
     * The major version of the user and provider need to be equal and the minor version
     * of the user must be smaller or equal to the provider version.
     *
     * Compatible: User 0.2.3, Provider 0.3.0
     * Not compatible: User 0.3.0, Provider 0.2.3
     * Not compatible: User 0.2.3, Provider 1.2.3
     */
    public static boolean compatible(Version user, Version provider) {
        // Patch versions are ignored, so user 0.2.9 with provider 0.2.0 is compatible.
        return user.major == provider.major && user.minor <= provider.minor;
    }
}
