/*
 * Names three theme modes, whose ordinal order is SYSTEM, LIGHT, DARK.
 */
package com.dortezo.model

enum class ThemeMode { SYSTEM, LIGHT, DARK }
