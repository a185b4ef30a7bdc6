// Stand-in for the support SDK (Helpshift): Core.install's refusal of incomplete credentials.
package com.helpshift.exceptions;

public class InstallException extends Exception {
    public InstallException(String message) {
        super(message);
    }
}
