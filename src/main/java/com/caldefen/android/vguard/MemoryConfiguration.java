package com.caldefen.android.vguard;

import com.caldefen.android.internal.vguard.util.Constant;

/**
 * Memory given to V-OS at start. {@link #HIGH} starts it with
 * {@link Constant#MEMORY_HIGH_CONFIG_VOS} for the VM and {@link Constant#MEMORY_HIGH_CONFIG_TA}
 * for the trusted apps; {@link #DEFAULT} leaves both to V-OS.
 */
public enum MemoryConfiguration {
    DEFAULT,
    HIGH
}
