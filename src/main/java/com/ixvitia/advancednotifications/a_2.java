/*
 * Declares an abstract class in this package that has no members.
 */
package com.ixvitia.advancednotifications;

public abstract class a_2 {

}
