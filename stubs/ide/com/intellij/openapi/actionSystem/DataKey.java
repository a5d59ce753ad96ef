// Stand-in for IntelliJ IDEA: a typed key of the data an action event carries.
package com.intellij.openapi.actionSystem;

public final class DataKey<T> {
}
