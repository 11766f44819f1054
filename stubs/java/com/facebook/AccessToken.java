package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's AccessToken (the vendor SDK can't be had here): LoginManager
 * makes one per login and it stays the current token until logout or setCurrentAccessToken.
 */
public final class AccessToken
{
    /**
     * Held in memory only, so a restart begins with no current token; the Facebook SDK keeps the
     * current token in its cache across restarts.
     */
    private static volatile AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final Date expires;
    private final Date lastRefresh;

    public AccessToken(String token, String applicationId, String userId, Collection<String> permissions,
                       Collection<String> declinedPermissions, Date expires, Date lastRefresh) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
        this.declinedPermissions = Collections.unmodifiableSet(new LinkedHashSet<>(declinedPermissions));
        this.expires = expires;
        this.lastRefresh = lastRefresh;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public Date getExpires() {
        return expires;
    }

    public Date getLastRefresh() {
        return lastRefresh;
    }
}
