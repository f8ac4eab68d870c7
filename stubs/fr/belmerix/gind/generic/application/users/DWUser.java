package fr.belmerix.gind.generic.application.users;

import java.security.Principal;

/**
 * Stand-in for the platform's authenticated user: a name only.
 */
public class DWUser implements Principal {
    private final String name;

    public DWUser(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
