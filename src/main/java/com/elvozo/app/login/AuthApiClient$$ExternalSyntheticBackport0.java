/*
 * Declares an empty public final class with no members or behaviour.
 */
package com.elvozo.app.login;

public final class AuthApiClient$$ExternalSyntheticBackport0 {

}
