/*
 * Accounts expose a settable description and email, plus a read-only UUID.
 */
package com.soldaro.tmpush;

public interface BaseAccount {
    String getDescription();

    void setDescription(String description);

    String getEmail();

    void setEmail(String email);

    String getUuid();

}
