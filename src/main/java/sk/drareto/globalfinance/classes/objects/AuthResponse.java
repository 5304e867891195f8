/*
 * Holds the reply of a login call and turns it into either a ready user or a first-login signal.
 * Callers check isSuccessful and getError, then call getUser. When the server marks the login as
 * first, getUser throws FirstLoginCaseException with the setup token and step. Otherwise it
 * returns the nested data as a UserObject, with the top-level token copied onto it and the result
 * cached for later calls.
 */
package sk.drareto.globalfinance.classes.objects;

import sk.drareto.commons.compat.KamoskesqueRestObject;
import sk.drareto.globalfinance.activity.firstlogin.AccountSetupStep;

public class AuthResponse implements KamoskesqueRestObject {
    private boolean result;
    private String token;
    private String error;
    private AuthResponseObject data;

    /**
     * Set by getUser on the non-first-login path, and refers to the same object as data from then
     * on.
     */
    private UserObject transformedData;

    @Override
    public boolean isSuccessful() {
        return result;
    }

    @Override
    public String getError() {
        return error;
    }


    public boolean isComplete() {
        return data.LoginSuccessful;
    }

    public boolean isFirstLogin() {
        return  data.FirstLogin;
    }

    public UserObject getUser() throws FirstLoginCaseException {
        if (isFirstLogin()) {
            // A first login without a token is rejected with NullPointerException, because the
            // setup flow cannot go on without it.
            if (token == null || token.isEmpty()) {
                throw new NullPointerException("Token is missing! First login case cannot be invoked!");
            }

            AccountSetupStep step = AccountSetupStep.byKey(data.ClientStatus);

            throw new FirstLoginCaseException(token, step);
        } else {
            // Only the first call writes the token into data; later calls return the cached object
            // unchanged.
            if (transformedData == null) {
                transformedData = data;
                transformedData.token = token;
            }

            return transformedData;
        }
    }


    public static class FirstLoginCaseException extends Exception {
        private final String accountSetupToken;

        private final AccountSetupStep step;


        public FirstLoginCaseException(String accountSetupToken, AccountSetupStep step) {
            super("First login");
            this.accountSetupToken = accountSetupToken;
            this.step = step;
        }


        public String getAccountSetupToken() {
            return accountSetupToken;
        }

        public AccountSetupStep getStep() {
            return step;
        }
    }


    public static class AuthResponseObject extends UserObject {
        private boolean FirstLogin;
        private String ClientStatus;

        private boolean LoginSuccessful;
    }
}
