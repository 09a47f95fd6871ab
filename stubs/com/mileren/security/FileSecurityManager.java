// Stand-in for the sign-in service that secures the REST manager, which can't be had here. Users
// come from a file, one a line: name=password,PRIVILEGE,... with names of Privilege.
package com.mileren.security;

import com.mileren.security.authorities.Privilege;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileSecurityManager {

    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    private final Map<String, Set<Privilege>> privileges = new ConcurrentHashMap<String, Set<Privilege>>();

    public FileSecurityManager(String usersFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(usersFile))) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String[] values = line.substring(eq + 1).trim().split("\\s*,\\s*");
            Set<Privilege> userPrivileges = EnumSet.noneOf(Privilege.class);
            for (int i = 1; i < values.length; i++) {
                userPrivileges.add(Privilege.valueOf(values[i]));
            }
            String name = line.substring(0, eq).trim();
            passwords.put(name, values[0]);
            privileges.put(name, userPrivileges);
        }
    }

    /**
     * The user's privileges when the name and password match, else null.
     */
    public Set<Privilege> authenticate(String name, String password) {
        return password.equals(passwords.get(name)) ? privileges.get(name) : null;
    }

    public void close() {
        passwords.clear();
        privileges.clear();
    }
}
