package com.valvidex.game.auth;

public final class RememberLogin {
    private String account;
    private String password;

    public void submit(String account, String password, boolean remember) {
        // Any earlier submission is dropped first, so declining remember or an empty password
        // leaves nothing held.
        clear();
        if (remember && password != null && !password.isEmpty()) {
            this.account = account;
            this.password = password;
        }
    }

    /** Returns the held password only if it was submitted for the same account, then clears it. */
    public String takeConfirmed(String account) {
        // A mismatched or null account also clears.
        String result = account != null && account.equals(this.account) ? password : null;
        clear();
        return result;
    }

    /** Discards the submitted credentials. */
    public void reject() {
        clear();
    }

    public void clear() {
        account = null;
        password = null;
    }
}
