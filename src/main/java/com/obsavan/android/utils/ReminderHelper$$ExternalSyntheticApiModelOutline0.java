/*
 * Final class with no fields, methods or behavior of its own.
 */
package com.obsavan.android.utils;

public final class ReminderHelper$$ExternalSyntheticApiModelOutline0 {
}
