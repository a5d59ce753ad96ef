// Stand-in for IntelliJ IDEA: a typed key of user data.
package com.intellij.openapi.util;

/**
 * Empty here. IntelliJ's Key holds a name and is made with Key.create.
 */
public class Key<T> {
}
