/*
 * Lists the subscription levels that a task, job result or style finding may require.
 */
package com.codegym.plugin.dto.task;

public enum PremiumStatus {
    UNKNOWN, PREMIUM, PREMIUM_PRO
}
