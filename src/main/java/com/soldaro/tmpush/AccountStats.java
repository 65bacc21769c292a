package com.soldaro.tmpush;

import java.io.Serializable;

/**
 * AccountStats is a simple container class for account statistics.
 */
public class AccountStats implements Serializable {
    private static final long serialVersionUID = -5706839923710842234L;

    /**
     * Starts at -1, keeping an unset size distinct from a zero size.
     */
    public long size = -1;
    public int unreadMessageCount = 0;
    public int flaggedMessageCount = 0;
    public boolean available = true;
}
